/*
 * Subscriber that logs each stage of a SocketEvent stream. It logs only when BuildHelper.isDev is
 * true and does nothing in other builds.
 */
package library

import library.entities.SocketEvent

import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

import ru.elsatra.PMCore.Helpers.BuildHelper
import ru.elsatra.PMCore.Logger

class RxWebSocketLogger(tag: String) : Subscriber<SocketEvent> {
    /**
     * The given tag followed by ": ", used as the tag for every Logger call.
     */
    private val TAG: String = "$tag: "

    override fun onComplete() {
        if (BuildHelper.isDev) Logger.d(TAG, "Complete")
    }

    override fun onError(e: Throwable) {
        if (BuildHelper.isDev) {
            Logger.e(TAG, "Error")
            Logger.e(TAG, e.message.toString())
            // The stack trace is printed as well as the logged message.
            e.printStackTrace()
        }
    }

    override fun onSubscribe(s: Subscription) {
        if (BuildHelper.isDev) Logger.e(TAG, "Subscribe")
    }

    override fun onNext(socketEvent: SocketEvent) {
        if (BuildHelper.isDev) {
            Logger.d(TAG, "Next")
            Logger.d(TAG, socketEvent.toString())
        }
    }
}
