package app.agent;

import javax.annotation.Nonnull;

/**
 * Represents one, simple product token
 */
public abstract class ProductToken {

  @Nonnull
  public abstract String getName();

  @Nonnull
  public abstract String getVersion();

}
