/*
 * Builds a Mac ready for use by decoding a key string and initialising the algorithm's Mac with
 * it.
 */
package app.codec;

import app.crash.AppUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MacHolder {

  public final Mac mac;

  public MacHolder(MacAlgorithm algorithm, String key)
      throws InvalidKeyException, NoSuchAlgorithmException {
    String algoStr = algorithm.getAlgorithm();
    // A null result from decodeKey is rejected before any crypto call, so a SecretKeySpec is never
    // built from a null array.
    byte[] raw = AppUtils.decodeKey(key);
    if (raw == null) {
      throw new IllegalArgumentException("Null key");
    }
    Mac mac;
    try {
      SecretKeySpec skeySpec =
          new SecretKeySpec(raw, algoStr);
      mac = Mac.getInstance(algoStr);
      mac.init(skeySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    } catch (InvalidKeyException e) {
      throw new IllegalArgumentException(e);
    }
    this.mac = mac;
  }

}
