/*
 * A singleton that reads settings and runs recognition. Each getter reads the default
 * SharedPreferences again, so an edit takes effect on the next call. Online recognition answers
 * through EventBus instead of returning a value. The local Predictor is built once and then
 * shared.
 */
package com.alvolor.xiaoxin.free.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.alvolor.xiaoxin.free.App
import com.alvolor.xiaoxin.free.paddleocr.Predictor
import event.EventBus
import event.EventMessage
import io.reactivex.rxjava3.schedulers.Schedulers
import ocr.Tesseract
import java.io.IOException

/**
 * The settings, read from the app's default SharedPreferences, and the recognisers.
 */
class AppSettings private constructor() {

    enum class OcrEngine { PADDLE, BAIDUOCR_ONLINE }

    private var predictor: Predictor? = null

    @Suppress("DEPRECATION")
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.getInstance())

    fun isAutoColorEnabled() = preferences.getBoolean("auto_color", false)

    /**
     * When the key is absent the engine defaults to PADDLE; a stored name that matches no
     * OcrEngine makes valueOf throw IllegalArgumentException.
     */
    fun getOcrEngine() = OcrEngine.valueOf(preferences.getString("ocr_engine", OcrEngine.PADDLE.name)!!)

    fun getOnlineOcrMode() = preferences.getInt("online_ocr_mode", 0)

    /**
     * Only checks that online_ocr_key holds a non-empty string.
     */
    fun isOnlineOcrReady() = !preferences.getString("online_ocr_key", null).isNullOrEmpty()

    /**
     * The one local recogniser, loaded on first use.
     */
    @Synchronized
    fun getPredictor() = predictor ?: Predictor().also { it.init(); predictor = it }

    fun recognizeBasic(path: String) = recognizeOnline(path, 0)

    fun recognizeAccurate(path: String) = recognizeOnline(path, 1)

    /**
     * Recognises the file off the main thread, then posts key_trans_success with its lines, or
     * key_trans_ocr_fail.
     */
    private fun recognizeOnline(path: String, mode: Int) {
        // scheduleDirect returns at once; the result comes later as an event, which subscribers
        // receive on the main thread.
        Schedulers.io().scheduleDirect {
            val message = try {
                EventMessage("key_trans_success", Tesseract.recognize(path, mode))
            } catch (e: IOException) {
                // The failure event carries the exception's message, which may be null, as its
                // data.
                EventMessage("key_trans_ocr_fail", e.message)
            }
            EventBus.getDefault().post(message)
        }
    }

    companion object {
        private val instance = AppSettings()

        @JvmStatic
        fun getInstance() = instance
    }
}
