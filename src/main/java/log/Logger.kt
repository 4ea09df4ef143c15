/*
 * Writes debug logs under the fixed Logcat tag floatball.
 */
package log

import android.util.Log

object Logger {
    fun debug(message: String) {
        Log.d("floatball", message)
    }
}
