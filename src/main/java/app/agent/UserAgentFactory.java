package app.agent;

import g.e.c.k.D;
import g.e.c.k.n_2;
import g.e.c.k.o;

import java.util.Set;

/**
 * Builds a UserAgent from the container's ProductToken set and the one process-wide AgentRegistry,
 * so every agent sees the same registry products.
 */
public final class UserAgentFactory implements o {
  public static final UserAgentFactory INSTANCE = new UserAgentFactory();

  @Override
  public final Object a(n_2 container) {
    Set<ProductToken> tokens = ((D) container).b(ProductToken.class);
    // Lazily create the shared registry.
    AgentRegistry registry = AgentRegistry.instance;
    // Double-checked creation; the volatile field makes the unlocked first read valid, and the
    // second read under the lock stops two registries being made.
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
