/*
 * Supplies a user agent string to callers.
 */
package app.agent;

public interface AgentSource {

  String getUserAgent();

}
