/*
 * Turns the IABTCF_ values held in PreferenceUtil's preferences into consent answers.
 * hasAdsConsent and readConsentStatus test single '0'/'1' positions of the purpose and vendor
 * strings, where position n is character n-1. clearExpiredTcString reads the creation time encoded
 * in the TC string and removes the string once it is more than 365 days old.
 */
package app.ads

import android.content.Context
import com.lb.contacts_sync.R
import app.system.PreferenceUtil

object TcfConsentReader {

    enum class ConsentStatus {
        All, // Have user's consent
        NonPersonalized,
        Limited,
        Unclear,
        None,
    }

    /**
     * Positions are 1-based, and a string shorter than bitNumber counts as not set, so an empty
     * preference gives false. For example, "1011" at bitNumber 2 reads '0' and gives false.
     */
    private fun isConsentBitSet(
        consentString: String,
        bitNumber: Int,
    ): Boolean =
        consentString.length >= bitNumber &&
            consentString[bitNumber - 1] == '1'

    /**
     * @param requiredPurposes list of purpose IDs that must be consented(Need to be checked only on IABTCF_PurposeConsents)
     * @param consentStringPurposes the IABTCF_PurposeConsents string
     * @param hasVendorConsent whether the vendor has consent
     * @return true if all required purposes are consented and [hasVendorConsent] is true
     */
    private fun areRequiredPurposesConsented(
        requiredPurposes: List<Int>,
        consentStringPurposes: String,
        hasVendorConsent: Boolean,
    ): Boolean {
        // Stops at the first missing purpose; the flag is checked only after all listed purposes
        // pass.
        for (purpose in requiredPurposes) {
            if (!isConsentBitSet(consentStringPurposes, purpose)) return false
        }
        return hasVendorConsent
    }

    private fun areLegitimateInterestsMet(
        legitimateInterests: List<Int>,
        purposeConsents: String,
        purposeLegitimateInterests: String,
        hasVendorConsent: Boolean,
        hasVendorLegitimateInterest: Boolean,
    ): Boolean {
        // Each purpose passes by either route: the legitimate-interest bit when
        // hasVendorLegitimateInterest is true, or the consent bit when hasVendorConsent is true.
        // One purpose with neither makes the result false, while an empty list gives true.
        for (purpose in legitimateInterests) {
            if (hasVendorLegitimateInterest && isConsentBitSet(purposeLegitimateInterests, purpose)) {
                continue
            }
            if (hasVendorConsent && isConsentBitSet(purposeConsents, purpose)) continue

            return false
        }
        return true
    }

    /**
     * return true if already has the real user's consent
     */
    fun hasAdsConsent(context: Context): Boolean {
        val pref = PreferenceUtil.getPreferences(context)

        val consentOrigin = "IABTCF_"
        val purposeConsents = pref.getString("${consentOrigin}PurposeConsents", "") ?: ""
        val vendorsConsents = pref.getString("${consentOrigin}VendorConsents", "") ?: ""
        val vendorLegitimateInterests =
            pref.getString("${consentOrigin}VendorLegitimateInterests", "") ?: ""
        val purposeLegitimateInterests =
            pref.getString("${consentOrigin}PurposeLegitimateInterests", "") ?: ""

        // Both flags read position 755, so a vendor string shorter than 755 characters gives
        // false.
        val hasGoogleVendorConsent = isConsentBitSet(vendorsConsents, 755)
        val hasGoogleVendorLegitimateInterest = isConsentBitSet(vendorLegitimateInterests, 755)

        // Purposes 1, 3 and 4 must be consented first, and only then are 2, 7, 9 and 10 checked.
        var realUserConsent =
            areRequiredPurposesConsented(
                listOf(1, 3, 4),
                purposeConsents,
                hasGoogleVendorConsent,
            )
        if (realUserConsent) {
            realUserConsent =
                areLegitimateInterestsMet(
                    listOf(2, 7, 9, 10),
                    purposeConsents,
                    purposeLegitimateInterests,
                    hasGoogleVendorConsent,
                    hasGoogleVendorLegitimateInterest,
                )
        }

        return realUserConsent
    }

    fun clearExpiredTcString(context: Context) {
        val pref = PreferenceUtil.getPreferences(context)
        val tcString = pref.getString("IABTCF_TCString", null) ?: return
        // Characters 1 to 6 are read as six base-64 digits, most significant first, each digit
        // being the character's index in the alphabet below.
        val creationTime = tcString.subSequence(1, 7).toString()
        var creationTimeLong: Long = 0

        for (c in creationTime) {
            val bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-+/"
            // Example: digits with indices 0,0,0,0,1,2 give 1×64+2 = 66, which is 6,600 ms after
            // multiplying by 100.
            creationTimeLong = creationTimeLong * 64 + bits.indexOf(c)
        }
        val elapsedMillis =
            System.currentTimeMillis() - creationTimeLong * 100 // creation time is in deciseconds
        // Integer division gives whole days, so the string is removed only after more than 365
        // full days, and other IABTCF_ keys stay.
        val days = elapsedMillis / (1000 * 60 * 60 * 24)
        val expired = days > 365
        if (expired) {
            pref.edit().remove("IABTCF_TCString").apply()
        }
    }

    /**
     * The ten-'0' defaults make missing preferences fail the first check and return None. Each of
     * purposes 2, 7, 9 and 10 needs consent or legitimate interest.
     */
    fun readConsentStatus(context: Context): ConsentStatus {
        val pref = PreferenceUtil.getPreferences(context)
        val purposeConsents = pref.getString("IABTCF_PurposeConsents", "0000000000") ?: "0000000000"
        val purposeLegitimateInterest =
            pref.getString("IABTCF_PurposeLegitimateInterests", "0000000000") ?: "0000000000"
        if (purposeConsents.getOrNull(2 - 1) != '1' && purposeLegitimateInterest.getOrNull(2 - 1) != '1') {
            return ConsentStatus.None
        }

        if (purposeConsents.getOrNull(7 - 1) != '1' && purposeLegitimateInterest.getOrNull(7 - 1) != '1') {
            return ConsentStatus.None
        }

        if (purposeConsents.getOrNull(9 - 1) != '1' && purposeLegitimateInterest.getOrNull(9 - 1) != '1') {
            return ConsentStatus.None
        }

        if (purposeConsents.getOrNull(10 - 1) != '1' && purposeLegitimateInterest.getOrNull(10 - 1) != '1') {
            return ConsentStatus.None
        }

        // A vendor string shorter than the vendorIds pattern can't cover every position, so the
        // result is Unclear before any grading.
        val vendorConsents = pref.getString("IABTCF_VendorConsents", "0") ?: "0"
        val vendorIds = context.getString(R.string.vendorIds)
        if (vendorConsents.length < vendorIds.length) {
            return ConsentStatus.Unclear
        }

        // A missing purpose 1 gives Limited. With purpose 1, purposes 3 and 4 both set give All,
        // and anything less gives NonPersonalized.
        val consentStatus =
            if (purposeConsents.getOrNull(1 - 1) != '1') {
                ConsentStatus.Limited
            } else if (purposeConsents.getOrNull(3 - 1) == '1') {
                if (purposeConsents.getOrNull(4 - 1) == '1') {
                    ConsentStatus.All
                } else {
                    ConsentStatus.NonPersonalized
                }
            } else {
                ConsentStatus.NonPersonalized
            }

        // vendor positions marked '0' may hold any value
        val vendorToChar = vendorIds.replace("0", ".")
        val rVendor = Regex("$vendorToChar.*")

        return if (rVendor.matches(vendorConsents)) {
            consentStatus
        } else {
            ConsentStatus.Unclear
        }
    }
}
