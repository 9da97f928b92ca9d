/*
 * Bridges OkHttp WebSocket callbacks into a Flowable. Each callback wraps its arguments in the
 * matching SocketEvent type and pushes it through the emitter that WebSocketOnSubscribe supplies.
 * Both text and binary messages become SocketMessageEvent. A failure is sent as a
 * SocketFailureEvent through onNext rather than through onError.
 */
package library

import io.reactivex.FlowableEmitter

import library.entities.SocketClosedEvent
import library.entities.SocketClosingEvent
import library.entities.SocketEvent
import library.entities.SocketFailureEvent
import library.entities.SocketMessageEvent
import library.entities.SocketOpenEvent

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

class WebSocketEventRouter(private val emitter: FlowableEmitter<SocketEvent>) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket?, response: Response?) {
        // Checking isCancelled first stops events from being emitted after the subscriber has
        // cancelled.
        if (!emitter.isCancelled) {
            emitter.onNext(SocketOpenEvent(webSocket!!, response!!))
        }
    }

    override fun onMessage(webSocket: WebSocket?, text: String?) {
        if (!emitter.isCancelled) {
            emitter.onNext(SocketMessageEvent(text!!))
        }
    }

    override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
        if (!emitter.isCancelled) {
            emitter.onNext(SocketMessageEvent(bytes!!))
        }
    }

    override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
        if (!emitter.isCancelled) {
            // A null reason throws here.
            emitter.onNext(SocketClosingEvent(code, reason!!))
        }
    }

    override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
        if (!emitter.isCancelled) {
            emitter.onNext(SocketClosedEvent(code, reason!!))
        }
    }

    override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
        if (!emitter.isCancelled) {
            // If t or response is null, the !! throws and the catch discards the exception, so
            // that failure emits no event.
            try {
                emitter.onNext(SocketFailureEvent(t!!, response!!))
            } catch (e: Exception) {
                // Don't care!
            }

        }
    }
}
