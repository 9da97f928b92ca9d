/*
 * Signals an opened WebSocket as an OPEN event holding the OkHttp socket and its handshake
 * response.
 */
package library.entities

import library.SocketEventTypeEnum
import okhttp3.Response
import okhttp3.WebSocket

/**
 * Событие запуска WebSocket - слушатель получил первое соединение
 */
class SocketOpenEvent(
    val webSocket: WebSocket,
    val response: Response
) : SocketEvent(SocketEventTypeEnum.OPEN) {
    /**
     * Includes both the socket and the response text.
     */
    override fun toString(): String {
        return "SocketOpenEvent{" +
                "webSocket=" + webSocket +
                ", response=" + response.toString() +
                '}'
    }
}
