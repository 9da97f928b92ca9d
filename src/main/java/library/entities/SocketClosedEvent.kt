package library.entities

import library.SocketEventTypeEnum

/**
 * Событие полного закрытия WebSocket - слушатель получил подтверждение от противоположной стороны
 */
class SocketClosedEvent(val code: Int, val reason: String) : SocketEvent(SocketEventTypeEnum.CLOSED) {
    /**
     * The reason is wrapped in single quotes, so an empty reason still shows as ''.
     */
    override fun toString(): String {
        return "SocketClosedEvent{" +
                "code=" + code +
                ", reason='" + reason + '\'' +
                '}'
    }
}
