/*
 * TcfConsentReader on IABTCF_ values written into the default preferences as UMP writes them, and
 * DiagnosticsReporter reporting to the Crashlytics client of the Firebase app that App starts from
 * the values in the app's resources.
 */
package app.ads

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ads.TcfConsentReader.ConsentStatus
import app.system.PreferenceUtil
import app.util.DiagnosticsReporter
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The reader looks up its IABTCF_ keys in these same default preferences, so each case writes them
 * here and then calls the reader.
 */
@RunWith(AndroidJUnit4::class)
class TcfAndDiagnosticsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = PreferenceUtil.getPreferences(context)

    /** Purpose n is character n; vendor 10 is the one vendorIds requires. */
    private fun status(purposes: String, vendors: String = "0000000001", li: String? = null): ConsentStatus {
        // clear() drops whatever an earlier case or test left behind. A null li leaves the
        // legitimate-interest key unset. Each grade therefore rests only on the strings given in
        // that call.
        prefs.edit().clear().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors)
            .putString("IABTCF_PurposeLegitimateInterests", li).commit()
        return TcfConsentReader.readConsentStatus(context)
    }

    @Test
    fun readConsentStatusGradesThePurposeAndVendorStrings() {
        // This is read before any case writes a key: with no purpose string, the grade is None.
        assertEquals(ConsentStatus.None, TcfConsentReader.readConsentStatus(context))
        assertEquals(ConsentStatus.All, status("1111111111"))
        // Here only purpose 4 is withheld and the grade is NonPersonalized. In the next case only
        // purpose 1 is withheld and the grade is Limited.
        assertEquals(ConsentStatus.NonPersonalized, status("1110111111"))
        assertEquals(ConsentStatus.Limited, status("0111111111"))
        // purposes 2, 7, 9 and 10 may rest on legitimate interest instead of consent
        assertEquals(ConsentStatus.All, status("1011110100", li = "0100001011"))
        // Vendor 10 is refused here. In the next case the vendor string has only six characters
        // and stops before vendor 10. Both give Unclear even though every purpose is granted.
        assertEquals(ConsentStatus.Unclear, status("1111111111", vendors = "0000000000"))
        assertEquals(ConsentStatus.Unclear, status("1111111111", vendors = "000001"))
        // Eight characters stop before purposes 9 and 10, and the grade falls to None.
        assertEquals(ConsentStatus.None, status("11111111"))
    }

    @Test
    fun hasAdsConsentNeedsPurposesAndGoogleVendor755() {
        // This is 754 zeros and then a 1, so the string is 755 long and only vendor 755 has
        // consented.
        val google = "0".repeat(754) + "1"
        fun consent(purposes: String, vendors: String): Boolean {
            prefs.edit().clear().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors).commit()
            return TcfConsentReader.hasAdsConsent(context)
        }
        assertTrue(consent("1111111111", google))
        // Dropping the last character leaves 754, so vendor 755 is absent. The next two cases
        // withhold purpose 3 and give only four purposes.
        assertFalse(consent("1111111111", google.dropLast(1)))
        assertFalse(consent("1101111111", google))
        assertFalse(consent("1111", google))
    }

    @Test
    fun clearExpiredTcStringRemovesOnlyAStringOlderThanAYear() {
        val digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-+/"
        // The six characters after the leading C hold the creation time in tenths of a second, six
        // bits each, from bits 30 to 35 down to bits 0 to 5, each used as an index into digits.
        // The A characters follow them.
        fun tcString(createdMillis: Long) = "C" + (5 downTo 0).map { digits[((createdMillis / 100) shr (6 * it) and 63).toInt()] }
            .joinToString("") + "AAAAA"
        val day = 24 * 60 * 60 * 1000L
        // The loop never clears prefs: each pass overwrites the TC string and rewrites
        // gdprApplies. An age of 365 days must keep the string and 367 days must remove it.
        for ((age, kept) in listOf(0L to true, 365 * day to true, 367 * day to false)) {
            prefs.edit().putString("IABTCF_TCString", tcString(System.currentTimeMillis() - age)).putString("IABTCF_gdprApplies", "1").commit()
            TcfConsentReader.clearExpiredTcString(context)
            assertEquals(kept, prefs.contains("IABTCF_TCString"))
            assertTrue(prefs.contains("IABTCF_gdprApplies"))
        }
    }

    @Test
    fun diagnosticsReportToTheCrashlyticsClient() {
        // a device signs every installed package; Robolectric's copy of this app has no signing info
        val signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        // Writing into the stored PackageInfo means that later lookups of this package return
        // these signatures.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
        assertEquals("contacts-sync-7f2a1", FirebaseApp.getInstance().options.projectId)
        assertNotNull(FirebaseCrashlytics.getInstance())
        // Nothing sent is checked. The test passes when these calls return without throwing, both
        // with and without a cause.
        DiagnosticsReporter.reportAppInfo()
        DiagnosticsReporter.recordError("test error", IllegalStateException("cause"))
        DiagnosticsReporter.recordError("test error without cause")
    }
}
