/*
 * Lazily builds one PhoneNumberUtil from the application context and shares it across the process.
 * The volatile field is first read without locking, then checked again inside a synchronized block
 * before building.
 */
package app.util

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import android.content.Context

object PhoneNumberUtilHolder {
    @Volatile
    private var phoneNumberUtil: PhoneNumberUtil? = null

    fun getPhoneNumberUtil(someContext: Context): PhoneNumberUtil {
        val phoneNumberUtil = phoneNumberUtil
        if (phoneNumberUtil != null) {
            return phoneNumberUtil
        }

        val context = someContext.applicationContext ?: someContext

        synchronized(this) {
            return this.phoneNumberUtil
                ?: PhoneNumberUtil.createInstance(context).also {
                    this.phoneNumberUtil = it
                }
        }
    }
}
