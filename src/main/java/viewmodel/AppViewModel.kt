/*
 * Process-wide LiveData switches; each starts with no value, so observers get nothing until
 * something sets it.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData

object AppViewModel {
    val floatEnabled = MutableLiveData<Boolean>()
    val ballVisible = MutableLiveData<Boolean>()

    /**
     * The ball's window follows floatEnabled: one switch under two names.
     */
    val ballAttached = floatEnabled
}
