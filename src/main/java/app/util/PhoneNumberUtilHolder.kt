/*
 * Lazily builds one e_2 instance from the application context and shares it across the process.
 * The volatile field is first read without locking, then checked again inside a synchronized block
 * before building.
 */
package app.util

import A2.e_2
import android.content.Context

object PhoneNumberUtilHolder {
    @Volatile
    private var phoneNumberUtil: e_2? = null

    fun getPhoneNumberUtil(someContext: Context): e_2 {
        val phoneNumberUtil = phoneNumberUtil
        if (phoneNumberUtil != null) {
            return phoneNumberUtil
        }

        val context = someContext.applicationContext ?: someContext

        synchronized(this) {
            return this.phoneNumberUtil
                ?: e_2.g(context).also {
                    this.phoneNumberUtil = it
                }
        }
    }
}
