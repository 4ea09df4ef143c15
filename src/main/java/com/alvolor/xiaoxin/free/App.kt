/*
 * Keeps the running Application in a static field so code without a Context can reach one, and
 * captures the current screen as a Bitmap.
 */
package com.alvolor.xiaoxin.free

import android.app.Application
import android.graphics.Bitmap
import screen.ScreenCapture

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * The screen as it is now.
     */
    fun getScreenBitmap(): Bitmap = ScreenCapture.capture(this)

    companion object {
        // Unset until onCreate runs, so getInstance throws before then.
        private lateinit var instance: App

        @JvmStatic
        fun getInstance() = instance
    }
}
