package app.config.subscription;

import android.text.TextUtils;

import app.config.ConfigSource;
import app.http.AttributionTracker;
import attribution.user.UseType;

public class SubscriptionNkzConfig extends ConfigSource {

  public int lastUpdated;
  public int sequence;
  public int retryCount;

  public boolean active;
  public String region;
  public String title;
  public String message;
  public int priority;
  public String language;
  public int height;
  public int width;
  public int minVersion;
  public int maxVersion;
  public boolean verified;
  public String token;
  public String code;


  public SubscriptionNkzConfig(String baseUrl, String appKey, String secret, String channel){
    super(baseUrl, appKey, secret, channel);
  }

  @Override
  public String getConfigName() {
    return "sub_nkz";
  }


  /**
   * A non-empty code is returned as is, so setAbType runs at most once per assigned code.
   */
  public String getOrCreateCode(){
    if (!TextUtils.isEmpty(code)){
      return code;
    }
    // Only unverified buying users get code "C0" and the "sub_C0" AB type; everyone else gets the
    // current value, possibly null.
    if (!verified){
      if (AttributionTracker.getInstance().getUseType() == UseType.Type_BuyingUser){
        code = "C0";
        AttributionTracker.getInstance().setAbType("sub_" + code);
      }
    }
    return code;
  }

}
