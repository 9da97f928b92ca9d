/*
 * Opens one OkHttp WebSocket for each subscription and routes its callbacks into the emitter
 * through WebSocketEventRouter. It can be built from a URL, from a client plus a URL, or from a
 * client plus a prebuilt request.
 */
package library

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

import java.util.concurrent.TimeUnit

import library.entities.SocketEvent

import okhttp3.OkHttpClient
import okhttp3.Request

class WebSocketOnSubscribe : FlowableOnSubscribe<SocketEvent> {
    private val client: OkHttpClient
    private val request: Request

    constructor(url: String) {
        // A read timeout of 0 disables the timeout, so a quiet socket is not dropped for lack of
        // incoming data.
        client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        request = Request.Builder().url(url).build()
    }

    constructor(client: OkHttpClient, url: String) {
        this.client = client
        request = Request.Builder().url(url).build()
    }

    constructor(client: OkHttpClient, request: Request) {
        this.client = client
        this.request = request
    }

    @Throws(Exception::class)
    override fun subscribe(emitter: FlowableEmitter<SocketEvent>) {
        // Each subscribe call opens a new connection with its own router bound to that emitter.
        val webSocket = client.newWebSocket(request, WebSocketEventRouter(emitter))
        // A subscriber that cancels closes the socket it opened.
        emitter.setCancellable { webSocket.close(1000, null) }
    }
}
