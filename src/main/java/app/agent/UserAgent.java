/*
 * Builds a user agent string from product tokens fixed at construction, with the shared registry's
 * products appended each time it is read.
 */
package app.agent;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class UserAgent implements AgentSource {

  public final String header;
  public final AgentRegistry registry;

  public UserAgent(Set<ProductToken> tokens,
      AgentRegistry registry) {
    this.header = joinProducts(tokens);
    this.registry = registry;
  }

  /**
   * Joins tokens as name/version pairs separated by single spaces, in the set's iteration order,
   * with no trailing space; {a/1, b/2} gives "a/1 b/2", and an empty set gives "".
   */
  public static String joinProducts(Set<ProductToken> tokens) {
    StringBuilder userAgent = new StringBuilder();
    Iterator<ProductToken> iterator = tokens.iterator();
    while (iterator.hasNext()) {
      ProductToken token = iterator.next();
      userAgent.append(token.getName())
          .append('/')
          .append(token.getVersion());
      if (iterator.hasNext()) {
        userAgent.append(' ');
      }
    }
    return userAgent.toString();
  }

  @Override
  public String getUserAgent() {
    AgentRegistry registry = this.registry;
    Set<ProductToken> products;
    // Only the wrapping is done under the set's lock; unmodifiableSet gives a read-only view of
    // the live set, not a copy.
    synchronized (registry.products) {
      products = Collections.unmodifiableSet(registry.products);
    }
    // With no registered products the fixed header is returned alone, so no trailing space is
    // added.
    if (products.isEmpty()) {
      return header;
    }
    StringBuilder userAgent = new StringBuilder().append(header).append(' ');
    AgentRegistry currentRegistry = this.registry;
    Set<ProductToken> currentProducts;
    synchronized (currentRegistry.products) {
      currentProducts = Collections.unmodifiableSet(currentRegistry.products);
    }
    return userAgent.append(joinProducts(currentProducts)).toString();
  }

}
