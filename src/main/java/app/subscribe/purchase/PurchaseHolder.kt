package app.subscribe.purchase

import android.annotation.SuppressLint

class PurchaseHolder {

    /**
     * Lint's static-field-leak warning is suppressed for this dialog reference.
     */
    @SuppressLint("StaticFieldLeak")
    var activityRef: AccountRetentionDialog? = null
}
