/*
 * Stand-in for com.google.android.ump.ConsentForm (UMP is not served here): only the listener the
 * app passes when a form is shown.
 */
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /**
         * formError is null when the form closed normally.
         */
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
