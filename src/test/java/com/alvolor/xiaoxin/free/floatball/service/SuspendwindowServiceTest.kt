/*
 * Robolectric tests that drive SuspendwindowService from outside only. They flip the AppViewModel
 * switches, post EventBus messages and tap or touch the ball, then read results from the shadow
 * WindowManager's views, from toasts and from views. windows[0] is the ball, and windows[1] is the
 * result overlay once it exists. Recognition runs tesseract on io threads, so tests poll with
 * waitUntil. The system property screen.png chooses which image the capture returns.
 */
package com.alvolor.xiaoxin.free.floatball.service

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.alvolor.xiaoxin.free.Constants.Messages
import com.alvolor.xiaoxin.free.MainActivity
import com.alvolor.xiaoxin.free.R
import com.alvolor.xiaoxin.free.paddleocr.OcrLine
import com.alvolor.xiaoxin.free.utils.AppSettings
import event.EventBus
import event.EventMessage
import helper.GeometryUtils
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import viewmodel.AppViewModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SuspendwindowServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same preferences AppSettings reads, so edits here change the service's
     * behaviour at once.
     */
    @Suppress("DEPRECATION")
    private val settings = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Path of the test PNG whose two text lines and their positions are what the recognition tests
     * assert.
     */
    private val screen = javaClass.getResource("/screen.png")!!.path
    private var controller: ServiceController<SuspendwindowService>? = null

    private val windows
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private val ball get() = windows[0]
    private val spinner get() = ball.findViewById<View>(R.id.spin_kit)!!
    /**
     * The result overlay: a FrameLayout holding one TextView per recognised line.
     */
    private val overlay get() = windows[1] as FrameLayout
    private fun box(i: Int) = overlay.getChildAt(i) as TextView
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun post(message: EventMessage) = EventBus.getDefault().post(message)

    @Before
    fun reset() {
        // The LiveData objects are static and outlive each test, so both switches are reset before
        // every run.
        AppViewModel.floatEnabled.value = false
        AppViewModel.ballVisible.value = true
        System.clearProperty("screen.png")
    }

    @After
    fun destroy() {
        controller?.destroy()
    }

    private fun startService() {
        // floatEnabled is set after the service exists, then the looper runs so LiveData delivers
        // it and the ball window is added.
        controller = Robolectric.buildService(SuspendwindowService::class.java).create().startCommand(0, 0)
        AppViewModel.floatEnabled.value = true
        idle()
    }

    /**
     * Runs all work queued on the paused main looper, including EventBus deliveries and LiveData
     * dispatches.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        // Up to 400 polls 50 ms apart, about 20 seconds, for io-thread recognition to post back.
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    private fun touch(action: Int, x: Float, y: Float) =
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun launcherStartsServiceAndShowsBall() {
        // Robolectric records the activity's startService intent instead of running the service.
        Robolectric.buildActivity(MainActivity::class.java).create()
        val intent = shadowOf(app).nextStartedService
        assertEquals(SuspendwindowService::class.java.name, intent.component!!.className)
        // floatEnabled was already true before create, and LiveData replays its latest value to a
        // new observer, so the ball is there at once.
        controller = Robolectric.buildService(SuspendwindowService::class.java, intent).create().startCommand(0, 0)
        assertEquals(1, windows.size)
    }

    @Test
    fun ballSwitchAddsRemovesAndAddsAgain() {
        startService()
        // ballAttached is the same object as floatEnabled, so setting true again still leaves
        // exactly one window.
        AppViewModel.ballAttached.value = true
        assertEquals(1, windows.size)
        AppViewModel.ballAttached.value = false
        assertEquals(0, windows.size)
        AppViewModel.ballAttached.value = true
        assertEquals(1, windows.size)
    }

    @Test
    fun ballVisibleHidesAndShowsBall() {
        startService()
        AppViewModel.ballVisible.value = false
        assertEquals(View.GONE, ball.visibility)
        AppViewModel.ballVisible.value = true
        assertEquals(View.VISIBLE, ball.visibility)
    }

    @Test
    fun dragMovesBallAndTapStillClicks() {
        startService()
        // Moving from (10,10) to (110,60) should shift params from 0,0 to (100,50).
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 110f, 60f)
        touch(MotionEvent.ACTION_UP, 110f, 60f)
        idle()
        val params = ball.layoutParams as WindowManager.LayoutParams
        assertEquals(100, params.x)
        assertEquals(50, params.y)
        // The move went past the touch slop, which cancels the press, so the UP gives no click and
        // no toast.
        assertNull(toast())
        touch(MotionEvent.ACTION_DOWN, 110f, 60f)
        touch(MotionEvent.ACTION_UP, 110f, 60f)
        idle()
        // A tap without movement reaches the click handler, which shows TRANSLATING and starts
        // recognition.
        assertEquals(Messages.TRANSLATING, toast())
        waitUntil { spinner.visibility == View.GONE }
    }

    @Test
    fun longPressDismissesBall() {
        startService()
        ball.performLongClick()
        assertEquals(false, AppViewModel.floatEnabled.value)
        assertEquals(0, windows.size)
    }

    @Test
    fun tapRecognisesScreenLocallyAndDrawsItsLines() {
        startService()
        System.setProperty("screen.png", screen)
        ball.performClick()
        assertEquals(Messages.TRANSLATING, toast())
        // The spinner shows while recognition runs off the main thread.
        assertEquals(View.VISIBLE, spinner.visibility)
        // The overlay is added as a second window once the result event reaches the main thread.
        waitUntil { windows.size == 2 }
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(2, overlay.childCount)
        assertEquals("Hello floating world", box(0).text.toString())
        assertEquals("Second line here", box(1).text.toString())
        // Each box sits at its line's top-left and takes the line's bounding size, within a few
        // pixels of tesseract's output.
        assertEquals(23f, box(0).x, 3f)
        assertEquals(38f, box(0).y, 3f)
        assertEquals(268f, box(0).layoutParams.width.toFloat(), 6f)
        assertEquals(28f, box(0).layoutParams.height.toFloat(), 6f)
        overlay.performClick()
        assertEquals(1, windows.size)
        // A blank screen holds no text: no overlay.
        System.clearProperty("screen.png")
        ball.performClick()
        waitUntil { spinner.visibility == View.GONE }
        assertEquals(1, windows.size)
    }

    @Test
    fun autoColorTakesScreenColoursElseBlackOnWhite() {
        startService()
        System.setProperty("screen.png", screen)
        // commit writes synchronously, so the next click already reads auto_color.
        settings.edit().putBoolean("auto_color", true).commit()
        ball.performClick()
        waitUntil { windows.size == 2 }
        val background = (box(0).background as ColorDrawable).color
        // With auto_color on, the background comes from the screen (bluish here) and the text from
        // its contrast colour, white.
        assertTrue(Color.blue(background) > 100 && Color.red(background) < 60)
        assertEquals(Color.WHITE, box(0).currentTextColor)
        overlay.performClick()
        settings.edit().putBoolean("auto_color", false).commit()
        ball.performClick()
        waitUntil { windows.size == 2 }
        assertEquals(Color.WHITE, (box(0).background as ColorDrawable).color)
        assertEquals(Color.BLACK, box(0).currentTextColor)
        assertEquals(Color.BLACK, GeometryUtils.getContrastColor(Color.YELLOW))
    }

    @Test
    fun onlineEngineSendsCaptureInEachModeOnlyWhenReady() {
        startService()
        System.setProperty("screen.png", screen)
        // The online engine has no key yet, so the click must not write a capture to tmp.png.
        settings.edit().putString("ocr_engine", "BAIDUOCR_ONLINE").commit()
        ball.performClick()
        assertFalse(File(app.cacheDir, "tmp.png").exists())
        // Both modes reach recognition, and each success shows TRANSLATE_SUCCESS and draws both
        // lines.
        for (mode in 0..1) {
            settings.edit().putString("online_ocr_key", "key").putInt("online_ocr_mode", mode).commit()
            ball.performClick()
            waitUntil { windows.size == 2 }
            assertEquals(Messages.TRANSLATE_SUCCESS, toast())
            assertEquals("Second line here", box(1).text.toString())
            overlay.performClick()
        }
    }

    @Test
    fun failureEventsToastAndHideSpinner() {
        startService()
        spinner.visibility = View.VISIBLE
        post(EventMessage("key_trans_fail"))
        idle()
        assertEquals(Messages.TRANSLATE_FAILED, toast())
        assertEquals(View.GONE, spinner.visibility)
        spinner.visibility = View.VISIBLE
        // A missing file makes tesseract exit with a non-zero code, so AppSettings posts
        // key_trans_ocr_fail from an io thread.
        AppSettings.getInstance().recognizeBasic(File(app.cacheDir, "missing.png").path)
        waitUntil { toast() == Messages.OCR_FAILED }
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun settingsChangeIsHandledAndBusGoesOn() {
        startService()
        // key_settings_change must be handled quietly, and the subscription must survive it to
        // deliver the next message.
        post(EventMessage("key_settings_change"))
        idle()
        assertNull(toast())
        post(EventMessage("key_trans_fail"))
        idle()
        assertEquals(Messages.TRANSLATE_FAILED, toast())
    }

    @Test
    fun resultSkipsBlankLinesAndSizesBoxFromItsPoints() {
        startService()
        // The corners span x 40 to 70 and y 10 to 30, so the box should be 30 by 20 at x 40.
        val corners = listOf(Point(40, 10), Point(70, 10), Point(70, 30), Point(40, 30))
        // The whitespace-only line should be skipped, leaving a single box.
        val lines = arrayListOf(OcrLine(" ", corners), OcrLine("text", corners))
        // SDK 25 is below 26, where TYPE_APPLICATION_OVERLAY arrived, so the overlay is expected
        // to use TYPE_SYSTEM_ALERT.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        post(EventMessage("key_trans_success", lines))
        idle()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        @Suppress("DEPRECATION")
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, (overlay.layoutParams as WindowManager.LayoutParams).type)
        assertEquals(1, overlay.childCount)
        assertEquals(40f, box(0).x)
        assertEquals(30, box(0).layoutParams.width)
        assertEquals(20, box(0).layoutParams.height)
    }

    @Test
    fun innerServiceLeavesForegroundAndStopsItself() {
        // Started alone, InnerService is expected to call stopForeground with its notification
        // removed, then stopSelf.
        val inner = Robolectric.buildService(SuspendwindowService.InnerService::class.java).create().startCommand(0, 0).get()
        val shadow = shadowOf(inner)
        assertTrue(shadow.isForegroundStopped && shadow.notificationShouldRemoved && shadow.isStoppedBySelf)
    }

    @Test
    fun destroyEndsBusSubscriptionAndObservers() {
        startService()
        // Destroyed here instead of in @After, so the checks below run against a service that has
        // already ended.
        controller!!.destroy()
        controller = null
        assertEquals(0, windows.size)
        post(EventMessage("key_trans_fail"))
        // Neither the posted event nor floatEnabled may reach the destroyed service: no toast and
        // no window.
        AppViewModel.floatEnabled.value = true
        idle()
        assertNull(toast())
        assertEquals(0, windows.size)
    }
}
