/*
 * Reads no text: it runs AndroidX Palette on the calling thread and calls back before analyze
 * returns, with null when no dominant swatch is found.
 */
package helper

import android.graphics.Bitmap
import androidx.palette.graphics.Palette

object OcrRecognizer {

    /**
     * Hands the bitmap's dominant swatch, or null, to the callback.
     */
    fun analyze(bitmap: Bitmap, callback: (Palette.Swatch?) -> Unit) {
        callback(Palette.from(bitmap).generate().dominantSwatch)
    }
}
