/*
 * Holds "sub_nkz" subscription settings and supplies a code that also tags the user's A/B type.
 */
package app.config.subscription;

import android.text.TextUtils;

import app.config.ConfigSource;
import app.http.AttributionTracker;
import attribution.user.UseType;

public class SubscriptionNkzConfig extends ConfigSource {

  public int closeBtnStyle;
  public int styleType;
  public int closeBtnShowTimer;

  public boolean backHijack;
  public String productId3;
  public String productId2;
  public String productId4;
  public int time1;
  public String cam;
  public int time2;
  public int coverToastTimes;
  public int secondBtnStyle;
  public int secondBtnShowTimer;
  public boolean verified;
  public String productId;
  public String code;


  public SubscriptionNkzConfig(String baseUrl, String appKey, String secret, String channel){
    super(baseUrl, appKey, secret, channel);
  }

  @Override
  public String getConfigName() {
    return "sub_nkz";
  }


  /**
   * A non-empty cached code is returned as is. Otherwise, for an unverified buying user, it sets
   * "C0" and records the A/B type "sub_C0"; in every other case it returns the current code
   * unchanged, which may be null or empty.
   */
  public String getOrCreateCode(){
    if (!TextUtils.isEmpty(code)){
      return code;
    }
    if (!verified){
      if (AttributionTracker.getInstance().getUseType() == UseType.Type_BuyingUser){
        code = "C0";
        AttributionTracker.getInstance().setAbType("sub_" + code);
      }
    }
    return code;
  }

}
