package app.codec;

/**
 * The HMAC algorithms MacHolder can key, by their JCE names.
 */
public enum MacAlgorithm {
  HMAC_SHA_256("HmacSHA256");

  private final String algorithm;

  MacAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }
}
