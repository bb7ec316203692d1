/*
 * Derives the device's country code from SIM or network data and formats phone numbers with the
 * shared PhoneNumberUtil instance, falling back to plain values whenever a lookup fails.
 */
package app.util

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.getSystemService
import java.util.Locale

object PhoneUtils {
    fun getCountryIso(context: Context): String {
        try {
            val tm = context.applicationContext.getSystemService<TelephonyManager>()!!

            val simCountry = tm.simCountryIso

            // Example: a SIM country of "de" returns "DE"; any value not two characters long falls
            // through to the network country.
            if (simCountry != null && simCountry.length == 2) {
                return simCountry.uppercase(Locale.US)
            }

            // The network country is skipped on CDMA phones, and any exception, including a
            // missing TelephonyManager, leads to the "US" default.
            if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = tm.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) {
                    return networkCountry.uppercase(Locale.US)
                }
            }
        } catch (e: Exception) {
        }

        return "US"
    }

    fun formatPhoneNumber(context: Context, phone: String?, countryCode: String?): String {
        if (phone.isNullOrBlank()) return ""

        try {
            var phoneNumber = phone
            // A leading plus is added when missing, so "4930123" is parsed as "+4930123".
            if (!phone.startsWith("+")) {
                phoneNumber = "+$phone"
            }

            val phoneUtil = PhoneNumberUtilHolder.getPhoneNumberUtil(context)
            val currentCountryCode = phoneUtil.getCountryCodeForRegion(countryCode)
            val phoneNumberProto = phoneUtil.parse(phoneNumber, countryCode)
            // Uses formatOutOfCountryCallingNumber when the number's country code is the region's,
            // otherwise format with INTERNATIONAL; any exception returns phone as passed, without
            // the added plus.
            return if (phoneNumberProto.countryCode == currentCountryCode) {
                phoneUtil.formatOutOfCountryCallingNumber(phoneNumberProto, countryCode)
            } else {
                phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            }
        } catch (e: Exception) {
            return phone
        }
    }

    fun isNumeric(input: String): Boolean {
        // An empty string counts as numeric, and isDigit also accepts non-ASCII Unicode digits.
        for (element in input) {
            if (!element.isDigit()) return false
        }

        return true
    }
}
