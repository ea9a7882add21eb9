package app.agent;

import android.content.Context;

import g.e.c.k.D;
import g.e.c.k.n_2;
import g.e.c.k.o;

/**
 * Builds an AgentHeader from a fixed prefix and the transformer's result for the container's
 * Context; every call makes a new header.
 */
public final class PrefixedAgentFactory implements o {

  public final String prefix;
  public final Stringifier transformer;

  public PrefixedAgentFactory(String prefix,
      Stringifier transformer) {
    this.prefix = prefix;
    this.transformer = transformer;
  }

  @Override
  public final Object a(n_2 container) {
    return new AgentHeader(prefix, transformer.transform((Context) ((D) container)
        .a(Context.class)));
  }

}
