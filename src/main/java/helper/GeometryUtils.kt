/*
 * Pure helpers for sizing a text box and picking a readable text colour; getRectSize on corners
 * (40,10) to (70,30) gives [30, 20], and an empty list makes maxOf throw.
 */
package helper

import android.graphics.Color
import android.graphics.Point

object GeometryUtils {

    /**
     * Width and height of the points' bounding box.
     */
    fun getRectSize(points: List<Point>) =
        intArrayOf(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y })

    /**
     * Black on light colours, white on dark ones (perceived brightness, ITU-R BT.601 weights).
     */
    fun getContrastColor(color: Int): Int {
        // The weights are integers scaled by 1000: pure yellow gives (299*255 + 587*255)/1000 =
        // 225, which is at least 128, so the text is black.
        val brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000
        return if (brightness >= 128) Color.BLACK else Color.WHITE
    }
}
