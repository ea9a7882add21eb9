package app.agent;

import javax.annotation.Nonnull;

/**
 * A product token with a fixed name and version.
 */
public class AgentHeader extends ProductToken {

  private final String name;
  private final String version;

  public AgentHeader(String name, String version) {
    this.name = name;
    this.version = version;
  }

  @Nonnull
  @Override
  public String getName() {
    return name;
  }

  @Nonnull
  @Override
  public String getVersion() {
    return version;
  }
}
