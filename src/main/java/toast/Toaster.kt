/*
 * Shows toasts with the application context, so callers need no Context of their own; the calling
 * thread must have a Looper, normally the main one.
 */
package toast

import android.widget.Toast
import com.alvolor.xiaoxin.free.App

object Toaster {
    fun showShort(text: String) = Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show()

    fun showLong(text: String) = Toast.makeText(App.getInstance(), text, Toast.LENGTH_LONG).show()
}
