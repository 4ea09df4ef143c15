// Stand-in for the device's screen capture, which can't run on the host: the PNG that the system
// property screen.png names is the screen, else a blank white bitmap of the display's size.
package screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

object ScreenCapture {
    fun capture(context: Context): Bitmap {
        System.getProperty("screen.png")?.let { BitmapFactory.decodeFile(it) }?.let { return it }
        val metrics = context.resources.displayMetrics
        val blank = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        blank.eraseColor(Color.WHITE)
        return blank
    }
}
