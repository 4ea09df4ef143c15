/*
 * Shows a draggable floating ball in an overlay window and, when it is tapped, screenshots the
 * screen, picks text and background colours, and runs OCR either on-device through the predictor
 * or through the online engine. Recognised lines are drawn as coloured TextViews on a full-screen
 * transparent overlay, which a tap removes. The ball is attached and detached by observing
 * AppViewModel.ballAttached, shown or hidden through ballVisible, and long-press only clears
 * floatEnabled. Online results and failures arrive as event-bus messages. windowManager,
 * floatView, attached and the three colour fields are state shared between the capture path and
 * the drawing path.
 */
package com.alvolor.xiaoxin.free.floatball.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import com.github.ybq.android.spinkit.SpinKitView
import com.alvolor.xiaoxin.free.App
import com.alvolor.xiaoxin.free.Constants
import com.alvolor.xiaoxin.free.R
import com.alvolor.xiaoxin.free.paddleocr.OcrLine
import com.alvolor.xiaoxin.free.utils.AppSettings
import event.EventBus
import event.EventMessage
import helper.GeometryUtils
import helper.ImageSaver
import helper.NullChecker
import helper.OcrRecognizer
import log.Logger
import notification.NotificationIds
import toast.Toaster
import touch.DragTouchListener
import viewmodel.AppViewModel

/**
 * Service holding the floating ball and drawing OCR results over the screen.
 */
class SuspendwindowService : LifecycleService() {

    /**
     * Inflated ball view, null until showFloatBall runs; it also holds the spin_kit spinner that
     * setLoading toggles.
     */
    private var floatView: View? = null
    /**
     * Guards against adding the ball window twice; set after addView succeeds and cleared when the
     * ball is removed in onFloatToggle.
     */
    private var attached = false
    /**
     * Assigned before floatView is ever set, so any code that first checks floatView is non-null
     * finds this lateinit initialised.
     */
    private lateinit var windowManager: WindowManager
    /**
     * Event-bus subscription made in subscribeEvents and released in onDestroy.
     */
    private var subscription: Disposable? = null
    /**
     * Colour ints where -1 is opaque white (0xFFFFFFFF); dominantColor comes from the analysed
     * swatch and is reset to -1 after each drawing pass.
     */
    var dominantColor = -1
    /**
     * Read by showResultViews for every TextView it creates, so they hold whatever analyzeBitmap
     * last stored.
     */
    var backgroundColor = -1
    var textColor = -1

    /**
     * 点击显示区域
     */
    private fun onResultClick(
        service: SuspendwindowService,
        messageView: FrameLayout,
        v: View
    ) {
        // The overlay was added with MATCH_PARENT size, so a tap anywhere on it lands here and
        // removes every result view in one call.
        service.windowManager.removeView(messageView)
    }

    private fun showFloatBall() {
        // A second call while the ball is on screen does nothing.
        if (attached) return
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // Retrieve screen dimensions before creating overlays.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        val params = buildLayoutParams()
        floatView = LayoutInflater.from(this).inflate(R.layout.floating_ball_layout, null)
        // The drag listener receives the same params instance that is passed to addView below.
        floatView?.setOnTouchListener(DragTouchListener(params, windowManager))

        val service = this
        floatView?.setOnClickListener { onBallClick(service, it) }

        floatView?.setOnLongClickListener { onBallLongClick(service, it) }

        // attached only becomes true once the window manager has accepted the view.
        windowManager.addView(floatView, params)
        attached = true
    }

    private fun buildLayoutParams(): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            @Suppress("DEPRECATION")
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        // NOT_TOUCH_MODAL passes touches outside the window to apps beneath, and NOT_FOCUSABLE
        // keeps key input away from the overlay.
        params.flags =
            (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Lets the area around the ball's drawn content show the screen below.
        params.format = PixelFormat.TRANSPARENT
        return params
    }

    private fun onBallClick(service: SuspendwindowService, v: View) {
        // The same entry point as a tap on the ball.
        service.captureAndRecognize()
    }

    private fun onBallLongClick(service: SuspendwindowService, v: View): Boolean {
        service.dismissFloat()
        // Consumed: the ball's window is gone, so an unhandled long click would look for a parent
        // to show a context menu and fail.
        return true
    }

    private fun loadSettings() {
        getColor(R.color.white)
        getColor(R.color.white)
        AppSettings.getInstance().isAutoColorEnabled()
    }

    /**
     * 通过分析，计算文本信息和背景信息
     */
    private fun analyzeBitmap(bitmap: Bitmap) {
        // With auto colour on, background and text colours change only if the analysis yields a
        // non-null swatch; otherwise the previous values stay.
        if (AppSettings.getInstance().isAutoColorEnabled()) {
            val service = this
            OcrRecognizer.analyze(bitmap) { swatch ->
                if (swatch != null) {
                    service.dominantColor = swatch.rgb
                    service.backgroundColor = service.dominantColor
                    // The text colour is computed from the swatch so it stands out against a
                    // background of that same colour.
                    service.textColor = GeometryUtils.getContrastColor(service.dominantColor)
                }
            }

        } else {
            // With auto colour off, results are always black text on white.
            backgroundColor = getColor(R.color.white)
            textColor = getColor(R.color.black)
        }

    }

    /**
     * 检测并翻译屏幕文本
     */
    private fun captureAndRecognize() {
        Toaster.showShort(Constants.Messages.TRANSLATING)
        // The spinner stays visible until a result is drawn or a failure event or unloaded model
        // hides it.
        setLoading(true)
        // 截图
        val bitmap = App.getInstance().getScreenBitmap()
        analyzeBitmap(bitmap)
        // Colour analysis runs first for both engines; only PADDLE and BAIDUOCR_ONLINE start
        // recognition.
        if (AppSettings.getInstance().getOcrEngine() == AppSettings.OcrEngine.PADDLE) {
            translateBitmap(bitmap)
        } else if (AppSettings.getInstance().getOcrEngine() == AppSettings.OcrEngine.BAIDUOCR_ONLINE) {
            recognizeOnline(bitmap)
        }

    }

    /**
     * Shows nothing itself: for this path the overlay appears only when a "key_trans_success"
     * event reaches handleTranslateEvent.
     */
    private fun recognizeOnline(bitmap: Bitmap?) {

        // Requires the online engine to be ready and a non-null bitmap; otherwise no request is
        // made.
        if (AppSettings.getInstance().isOnlineOcrReady() && bitmap != null) {

            val currentTmpPath =
                ImageSaver.saveBitmap("tmp", bitmap, App.getInstance().applicationContext)
            val service = this
            OcrRecognizer.analyze(bitmap) { swatch ->
                if (swatch != null) {
                    // Only dominantColor is updated here; background and text colours keep what
                    // analyzeBitmap set.
                    service.dominantColor = swatch.rgb
                }
            }
            if (currentTmpPath != null) {
                // Mode 0 requests basic recognition and mode 1 accurate recognition; any other
                // mode, or a failed save, sends no request.
                if (AppSettings.getInstance().getOnlineOcrMode() == 0) {
                    AppSettings.getInstance().recognizeBasic(currentTmpPath)
                } else {
                    when {
                        AppSettings.getInstance().getOnlineOcrMode() == 1 ->
                            AppSettings.getInstance().recognizeAccurate(currentTmpPath)
                    }
                }
            }

        }

    }


    /**
     * @param bitmap 从屏幕截图
     */
    private fun translateBitmap(bitmap: Bitmap) {
        // Hides the spinner and returns when the model is not loaded.
        if (!AppSettings.getInstance().getPredictor().isLoaded) {
            setLoading(false)
            return
        }

        val service = this

        // Prediction runs on an IO thread and the result is delivered on the main thread, where
        // adding views is allowed.
        Observable.create<ArrayList<OcrLine>> { emitter -> recognizeWithPaddle(bitmap, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list -> showOcrResult(service, list) }

    }

    /**
     * 拿到结果
     */
    private fun recognizeWithPaddle(
        bitmap: Bitmap,
        emitter: ObservableEmitter<ArrayList<OcrLine>>
    ) {
        // The input image must be set before runModel; output is emitted only when runModel
        // returns true.
        AppSettings.getInstance().getPredictor().setInputImage(bitmap)
        if (AppSettings.getInstance().getPredictor().runModel()) {
            emitter.onNext(AppSettings.getInstance().getPredictor().getOutputResults())
        }
    }

    private fun showOcrResult(
        service: SuspendwindowService,
        list: ArrayList<OcrLine>
    ) {
        Logger.debug("drawResulOnScreen:" + list.size)
        service.showResultViews(list)
    }


    /**
     * @param isLoading 设置浮球显示状态
     */
    private fun setLoading(isLoading: Boolean) {
        // Both branches look up the spinner inside the ball view by id each time.
        if (isLoading) {
            floatView?.findViewById<SpinKitView>(R.id.spin_kit)?.visibility = View.VISIBLE
            (floatView?.findViewById<SpinKitView>(R.id.spin_kit) as ProgressBar).indeterminateDrawable =
                i3.d_2()
        } else {
            floatView?.findViewById<SpinKitView>(R.id.spin_kit)?.visibility = View.GONE
        }
    }

    private fun dismissFloat() {
        // Only clears the flag; the ball view is not removed here.
        AppViewModel.floatEnabled.value = false
    }

    private fun showResultViews(texts: ArrayList<OcrLine>?) {
        Logger.debug("drawResulOnScreen")

        setLoading(false)
        // Fetched again so drawing works even when the ball window was never shown.
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Retrieve screen dimensions for overlay placement.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val params = WindowManager.LayoutParams()


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            // As for the ball: the accessibility overlay type is refused to an ordinary service.
            @Suppress("DEPRECATION")
            params.type =
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }


        params.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        // Full-screen size makes line coordinates from the screenshot map directly onto the
        // overlay.
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT


        params.format = PixelFormat.TRANSPARENT

        val messageView = LayoutInflater.from(this)
            .inflate(R.layout.result_layout, null) as FrameLayout

        val service = this

        // A tap on the overlay background removes the whole overlay.
        messageView.setOnClickListener { v -> onResultClick(service, messageView, v) }

        if (texts != null) {
            // An empty list returns before addView, so no overlay is shown; the spinner was
            // already hidden above.
            if (texts.size == 0) {
                return
            }
            for (line in texts) {


                val text = line.text
                // Lines with null or blank text get no view.
                if (text.isNullOrBlank()) continue

                // Index 0 is used as width and 1 as height of the line's box.
                val boxSize = GeometryUtils.getRectSize(line.points)

                val tvParams = ViewGroup.LayoutParams(boxSize[0], boxSize[1])

                val tv = TextView(this)
                tv.layoutParams = tvParams
                tv.text = line.text

                tv.setBackgroundColor(backgroundColor)
                tv.setTextColor(textColor)
                // The first point places the view's top-left corner; a line whose first point is
                // (120, 340) is drawn at x=120, y=340.
                tv.x = line.points[0].x.toFloat()
                tv.y = line.points[0].y.toFloat()
                messageView.addView(tv, tvParams)
                // From API 26 the text is sized to fit the box, from 1 to 30 dip in 1-dip steps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    tv.setAutoSizeTextTypeUniformWithConfiguration(
                        1, 30, 1,
                        TypedValue.COMPLEX_UNIT_DIP
                    )
                }

            }
            // Only this field is reset; background and text colours carry over to the next
            // capture.
            dominantColor = -1
        }
        // A null list still adds an empty full-screen overlay that a tap removes.
        windowManager.addView(messageView, params)
    }

    /**
     * Handles translation results and settings changes from the event bus.
     */
    private fun handleTranslateEvent(service: SuspendwindowService, message: EventMessage) {
        when {
            message.key == "key_trans_success" -> {
                Toaster.showLong(Constants.Messages.TRANSLATE_SUCCESS)
                // The message data must be an ArrayList of OcrLine for this cast to succeed.
                val lines = message.data as ArrayList<OcrLine>
                service.showResultViews(lines)
            }

            message.key == "key_trans_fail" -> {
                Toaster.showLong(Constants.Messages.TRANSLATE_FAILED)
                // Failure keys only hide the spinner; no overlay is added.
                service.setLoading(false)
            }

            message.key == "key_trans_ocr_fail" -> {
                Toaster.showLong(Constants.Messages.OCR_FAILED)
                service.setLoading(false)
            }

            // Settings changes re-read values through loadSettings.
            message.key == "key_settings_change" -> service.loadSettings()
            else -> {
                // no-op
            }
        }
    }

    /**
     * Registers observers for visibility and event bus updates.
     */
    private fun subscribeEvents() {
        val service = this
        // Both observers are bound to this service's lifecycle, so they stop when it is destroyed.
        AppViewModel.ballVisible.observe(this) { visible ->
            service.floatView?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        AppViewModel.ballAttached.observe(this) { show ->
            onFloatToggle(service, show)
        }

        // Listen for translation results and settings changes.
        subscription = EventBus.getDefault().subscribe { event: EventMessage ->
            handleTranslateEvent(service, event)
        }

    }

    private fun onFloatToggle(service: SuspendwindowService, show: Boolean?) {
        // A null value throws on the non-null assertion.
        if (show!!) {
            service.showFloatBall()
        } else {
            // The view must exist and hold a window token, meaning it is attached, before
            // removeView is called.
            if (!NullChecker.isNull(service.floatView)) {
                if (!NullChecker.isNull(service.floatView?.windowToken)) {
                    if (!NullChecker.isNull(service.windowManager)) {
                        service.windowManager.removeView(service.floatView)
                        // Allow the ball to be shown again later.
                        service.attached = false
                    }
                }
            }
        }
    }

    /**
     * Settings load before observers are registered, so the first emitted values act on loaded
     * settings.
     */
    override fun onCreate() {
        super.onCreate()
        loadSettings()
        subscribeEvents()
    }

    /**
     * Not bindable; each start enters the foreground with a fresh id from
     * NotificationIds.nextId(), leaves it with its notification removed, and stops itself.
     */
    class InnerService : Service() {
        override fun onBind(intent: Intent): IBinder? {
            return null
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

            startForeground(NotificationIds.nextId(), Notification())
            stopForeground(true)
            stopSelf()

            return super.onStartCommand(intent, flags, startId)
        }
    }

    /**
     * Removal goes through onFloatToggle so the same attachment checks apply.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Removes the ball, whose window would otherwise outlive the service.
        onFloatToggle(this, false)
        if (subscription != null) {
            EventBus.getDefault().unsubscribe(subscription!!)
        }
    }


}
