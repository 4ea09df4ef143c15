/*
 * Writes a bitmap as a PNG with a fixed name in the app cache, so a later call with the same name
 * overwrites the earlier file.
 */
package helper

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageSaver {

    /**
     * Writes the bitmap as name.png in the cache folder: its path, or null when it can't be written.
     */
    fun saveBitmap(name: String, bitmap: Bitmap, context: Context): String? {
        val file = File(context.cacheDir, "$name.png")
        return try {
            // use closes the stream even when compress throws; compress returning false also
            // yields null.
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (written) file.path else null
        } catch (e: IOException) {
            null
        }
    }
}
