/*
 * Decodes contact pictures at about the size they are shown: a thumbnail URI, the photo the
 * contacts provider keeps for a contact, or an image file. Each decode first reads only the
 * image's bounds and then decodes with the largest power-of-two subsampling that keeps both sides
 * at or above the requested size. Failures give null. Meant for a background thread.
 */
package imaging

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import java.io.FileInputStream
import java.io.InputStream

object ThumbnailDecoder {
    /**
     * Decodes the image at uri, usually a contact's PHOTO_THUMBNAIL_URI; null for a null uri.
     */
    fun decode(contentResolver: ContentResolver, uri: Uri?, sizePx: Int): Bitmap? =
        if (uri == null) null
        else decodeSampled(sizePx, sizePx) { contentResolver.openInputStream(uri) }

    /**
     * Decodes the photo the contacts provider keeps for the contact at contactUri (a contact or
     * lookup URI).
     */
    fun decodeFallback(contentResolver: ContentResolver?, contactUri: Uri, sizePx: Int): Bitmap? =
        if (contentResolver == null) null
        else decodeSampled(sizePx, sizePx) {
            ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri, false)
        }

    fun decodeScaled(path: String, width: Int, height: Int): Bitmap? =
        decodeSampled(width, height) { FileInputStream(path) }

    /**
     * openStream is called twice, once for the bounds and once for the pixels. A requested side
     * below 1 counts as 1.
     */
    private fun decodeSampled(width: Int, height: Int, openStream: () -> InputStream?): Bitmap? = runCatching {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (openStream() ?: return null).use { BitmapFactory.decodeStream(it, null, options) }
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= width.coerceAtLeast(1) &&
            options.outHeight / (sampleSize * 2) >= height.coerceAtLeast(1)
        ) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        openStream()?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
    }.getOrNull()
}
