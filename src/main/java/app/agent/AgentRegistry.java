/*
 * Holds one shared, lazily created registry whose product token set is appended to user agent
 * strings.
 */
package app.agent;

import java.util.HashSet;
import java.util.Set;

public class AgentRegistry {

  public static volatile AgentRegistry instance = null;

  public final Set<ProductToken> products = new HashSet<>();

}
