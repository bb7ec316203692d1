/*
 * What the device around the app holds, set up in Robolectric for the tests and the start command:
 * the contacts provider stand-in under com.android.contacts with contacts that carry WhatsApp's
 * profile rows, WhatsApp as an installed package with its profile-photo activity, whose data dir
 * is a real folder on this machine (next to the app's), holding the pictures put there, and the
 * network statistics service (which Robolectric lacks) with no traffic recorded.
 */
package com.lb.contacts_sync

import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.core.content.contentValuesOf
import app.util.WhatsAppPackages
import com.lb.contacts_sync.standin.ContactsProviderStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

object Device {
    const val WHATSAPP = "com.whatsapp"

    fun installContactsProvider(): ContactsProviderStandIn =
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, "com.android.contacts")

    /**
     * A contact with one raw contact, a phone row and WhatsApp's profile row ("<number>@s.whatsapp.net");
     * returns the contact id.
     */
    fun addContact(context: Context, name: String, phoneNumber: String, accountType: String? = null): Long {
        val resolver = context.contentResolver
        val contactId = ContentUris.parseId(
            resolver.insert(Contacts.CONTENT_URI, contentValuesOf(Contacts.DISPLAY_NAME to name, Contacts.LOOKUP_KEY to "0r$phoneNumber"))!!
        )
        val rawContactId = ContentUris.parseId(
            resolver.insert(RawContacts.CONTENT_URI, contentValuesOf(RawContacts.CONTACT_ID to contactId, RawContacts.ACCOUNT_TYPE to accountType))!!
        )
        resolver.insert(Data.CONTENT_URI, contentValuesOf(Data.RAW_CONTACT_ID to rawContactId, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Data.DATA1 to "+$phoneNumber"))
        resolver.insert(
            Data.CONTENT_URI,
            contentValuesOf(Data.RAW_CONTACT_ID to rawContactId, Data.MIMETYPE to "vnd.android.cursor.item/vnd.$WHATSAPP.profile", Data.DATA1 to "$phoneNumber@s.whatsapp.net")
        )
        return contactId
    }

    fun installNetworkStats() {
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, object : INetworkStatsService.Default() {
            override fun openSessionForUsageStats(flags: Int, callingPackage: String?) = INetworkStatsSession.Default()
        })
    }

    fun installWhatsApp(context: Context) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = WHATSAPP
            applicationInfo = ApplicationInfo().apply {
                packageName = WHATSAPP
                dataDir = File(context.dataDir.parentFile, WHATSAPP).path
            }
        })
        packageManager.addActivityIfNotPresent(ComponentName(WHATSAPP, "com.whatsapp.profile.ViewProfilePhoto"))
    }

    /**
     * WhatsApp's pictures of a number: the thumbnail in Avatars and the full-size JPEG in Profile Pictures
     * (the one WhatsApp's profile-photo activity brings); returns the full-size file.
     */
    fun putWhatsAppPicture(context: Context, phoneNumber: String, size: Int = 640): File {
        File(WhatsAppPackages.getAvatarsDir(context)).apply { mkdirs() }
            .resolve("$phoneNumber@s.whatsapp.net.j").writeBytes(jpeg(96))
        return File(WhatsAppPackages.getProfilePicturesDir(context)).apply { mkdirs() }
            .resolve("$phoneNumber.jpg").apply { writeBytes(jpeg(size)) }
    }

    fun jpeg(size: Int): ByteArray = ByteArrayOutputStream().also {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) image.setRGB(x, x, 0xff8800)
        ImageIO.write(image, "jpg", it)
    }.toByteArray()
}
