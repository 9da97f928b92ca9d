package ru.elsatra.PMCore.WebSocketLibrary

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.flowables.ConnectableFlowable
import library.WebSocketOnSubscribe
import library.entities.SocketClosedEvent
import library.entities.SocketClosingEvent
import library.entities.SocketEvent
import library.entities.SocketFailureEvent
import library.entities.SocketMessageEvent
import library.entities.SocketOpenEvent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * One WebSocket as streams of its events. connect() opens the socket; the events are replayed, so
 * a subscription that starts after connect() (on another scheduler) still sees the earlier ones.
 * The streams end when the socket has closed.
 */
class RxWebSocket(client: OkHttpClient, request: Request) {
    private val events: ConnectableFlowable<SocketEvent> =
        Flowable.create(WebSocketOnSubscribe(client, request), BackpressureStrategy.BUFFER)
            .takeUntil { it is SocketClosedEvent }.replay()

    @Volatile
    private var webSocket: WebSocket? = null

    init {
        events.ofType(SocketOpenEvent::class.java).subscribe({ webSocket = it.webSocket }, {})
    }

    fun onOpen(): Flowable<SocketOpenEvent> = events.ofType(SocketOpenEvent::class.java)

    fun onClosed(): Flowable<SocketClosedEvent> = events.ofType(SocketClosedEvent::class.java)

    fun onClosing(): Flowable<SocketClosingEvent> = events.ofType(SocketClosingEvent::class.java)

    fun onFailure(): Flowable<SocketFailureEvent> = events.ofType(SocketFailureEvent::class.java)

    fun onTextMessage(): Flowable<SocketMessageEvent> =
        events.ofType(SocketMessageEvent::class.java).filter { it.isText }

    fun connect() {
        events.connect()
    }

    fun sendMessage(message: String): Single<Boolean> = Single.fromCallable { webSocket!!.send(message) }

    fun close(): Single<Boolean> = Single.fromCallable { webSocket!!.close(1000, "") }
}
