/*
 * Drags an overlay window: each move shifts its LayoutParams by the finger's raw screen delta and
 * pushes them to the WindowManager, while taps and long presses still go to the view.
 */
package touch

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Moves the touched window with the finger.
 */
class DragTouchListener(
    private val params: WindowManager.LayoutParams,
    private val windowManager: WindowManager
) : View.OnTouchListener {

    private var lastX = 0
    private var lastY = 0

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are measured on the screen, so they stay steady while the window
                // moves under the finger.
                lastX = event.rawX.toInt()
                lastY = event.rawY.toInt()
            }

            MotionEvent.ACTION_MOVE -> {
                // A finger moving from (10,10) to (110,60) shifts the window by x +100 and y +50.
                params.x += event.rawX.toInt() - lastX
                params.y += event.rawY.toInt() - lastY
                lastX = event.rawX.toInt()
                lastY = event.rawY.toInt()
                windowManager.updateViewLayout(v, params)
            }
        }
        // Not consumed, so the view still gets its clicks and long clicks.
        return false
    }
}
