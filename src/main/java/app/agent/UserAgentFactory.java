/*
 * Creates UserAgent components from every ProductToken in the container, sharing one AgentRegistry
 * across all the agents it creates.
 */
package app.agent;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import java.util.Set;

public final class UserAgentFactory implements ComponentFactory<Object> {
  public static final UserAgentFactory INSTANCE = new UserAgentFactory();

  @Override
  public final Object create(ComponentContainer container) {
    Set<ProductToken> tokens = container.setOf(ProductToken.class);
    // Lazily create the shared registry.
    AgentRegistry registry = AgentRegistry.instance;
    if (registry == null) {
      synchronized (AgentRegistry.class) {
        registry = AgentRegistry.instance;
        if (registry == null) {
          registry = new AgentRegistry();
          AgentRegistry.instance = registry;
        }
      }
    }
    return new UserAgent(tokens, registry);
  }
}
