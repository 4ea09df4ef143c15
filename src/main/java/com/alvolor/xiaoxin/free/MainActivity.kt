/*
 * Hands off to the service and to the shared floatEnabled switch at once, so the activity itself
 * never shows anything.
 */
package com.alvolor.xiaoxin.free

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alvolor.xiaoxin.free.floatball.service.SuspendwindowService
import viewmodel.AppViewModel

/**
 * The launcher: starts the floating-ball service, turns the ball on and closes.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, SuspendwindowService::class.java))
        // MutableLiveData keeps this value, so an observer added after the service is created
        // still receives true.
        AppViewModel.floatEnabled.value = true
        finish()
    }
}
