/*
 * Sends a click from a settings screen to one of three activities, chosen by the integer actionId
 * given at construction. host must be a SettingsFragment, and its context both builds the Intent
 * and starts the activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.banner.SettingsFragment;

import com.dordedex.snapcam.settings.AgreementActivity;
import com.dordedex.snapcam.settings.FeedbackActivity;
import com.dordedex.snapcam.settings.PolicyActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityLauncherClickListener implements View.OnClickListener {
  public final int actionId;
  public final Object host;

  public ActivityLauncherClickListener(int actionId, Object host) {
    this.actionId = actionId;
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    // Action 0 opens AgreementActivity, 1 opens PolicyActivity and 2 opens FeedbackActivity, and
    // each case returns right after startActivity.
    switch (actionId) {
      case 0:
         {
          Context selfContext = ((SettingsFragment) host).getContext();
          // getContext returns null when the fragment is not attached, and checkNotNull then
          // throws instead of building an Intent with no context.
          Intrinsics.checkNotNull(selfContext);
          Intent agreementPageIntent = new Intent(selfContext, AgreementActivity.class);
          selfContext.startActivity(agreementPageIntent);
          return;
        }
      case 1:
         {
          Context selfContext = ((SettingsFragment) host).getContext();
          Intrinsics.checkNotNull(selfContext);
          Intent privacyPageIntent = new Intent(selfContext, PolicyActivity.class);
          selfContext.startActivity(privacyPageIntent);
          return;
        }
      case 2:
         {
          Context selfContext = ((SettingsFragment) host).getContext();
          Intrinsics.checkNotNull(selfContext);
          Intent feedbackPageIntent = new Intent(selfContext, FeedbackActivity.class);
          selfContext.startActivity(feedbackPageIntent);
          return;
        }
    }
    // Any other actionId falls through to here, where throw null raises a NullPointerException.
    throw null;
  }
}
