/*
 * Carries a WebSocket failure as a FAILURE event holding the thrown exception and the OkHttp
 * response.
 */
package library.entities

import library.SocketEventTypeEnum
import okhttp3.Response

/**
 * Событие неожиданного исключения в WebSocket
 */
class SocketFailureEvent(
    val exception: Throwable,
    val response: Response
) : SocketEvent(SocketEventTypeEnum.FAILURE) {
    /**
     * Shows only the exception message, not the response.
     */
    override fun toString(): String {
        return "SocketFailureEvent{" +
                "exception=" + exception.message +
                '}'
    }
}
