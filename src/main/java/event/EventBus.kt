/*
 * Carries messages across the whole process through one PublishSubject. Any thread may post, each
 * subscriber is moved to the main thread, and only messages posted after subscribing arrive.
 */
package event

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * App-wide messages; subscribers receive them on the main thread.
 */
class EventBus private constructor() {

    /**
     * toSerialized lets io threads and the main thread call onNext without their calls
     * overlapping.
     */
    private val subject = PublishSubject.create<EventMessage>().toSerialized()

    fun subscribe(consumer: Consumer<EventMessage>): Disposable =
        subject.observeOn(AndroidSchedulers.mainThread()).subscribe(consumer)

    fun unsubscribe(disposable: Disposable) = disposable.dispose()

    fun post(message: EventMessage) = subject.onNext(message)

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getDefault() = instance
    }
}
