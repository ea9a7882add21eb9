/*
 * A component factory that builds an AgentHeader from a fixed prefix and a string produced by the
 * transformer from the container's Context.
 */
package app.agent;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class PrefixedAgentFactory implements ComponentFactory<Object> {

  public final String prefix;
  public final Stringifier transformer;

  public PrefixedAgentFactory(String prefix,
      Stringifier transformer) {
    this.prefix = prefix;
    this.transformer = transformer;
  }

  @Override
  public final Object create(ComponentContainer container) {
    // The Context is looked up on every create call, so each component gets a freshly transformed
    // string rather than a cached one.
    return new AgentHeader(prefix, transformer.transform(container
        .get(Context.class)));
  }

}
