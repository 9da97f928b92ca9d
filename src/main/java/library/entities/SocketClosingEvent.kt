package library.entities

import library.SocketEventTypeEnum

/**
 * Событие начала закрытия WebSocket - слушатель получил сигнал о том, что его просят закрыться
 */
class SocketClosingEvent(val code: Int, val reason: String) : SocketEvent(SocketEventTypeEnum.CLOSING) {
    /**
     * Same format as SocketClosedEvent, so log lines differ only by class name.
     */
    override fun toString(): String {
        return "SocketClosingEvent{" +
                "code=" + code +
                ", reason='" + reason + '\'' +
                '}'
    }
}
