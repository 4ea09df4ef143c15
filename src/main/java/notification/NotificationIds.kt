/*
 * A thread-safe counter of notification ids shared by the whole process; the first id is 1.
 */
package notification

import java.util.concurrent.atomic.AtomicInteger

object NotificationIds {
    private val last = AtomicInteger()

    /**
     * A new id, never 0: startForeground refuses 0.
     */
    fun nextId() = last.incrementAndGet()
}
