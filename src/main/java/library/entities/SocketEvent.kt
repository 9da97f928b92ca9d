package library.entities

import library.SocketEventTypeEnum

/**
 * Базовый класс для событий слушателя WebSocket
 */
open class SocketEvent(val type: SocketEventTypeEnum) {
    /**
     * Subclasses override this; the base form prints only the event type.
     */
    override fun toString(): String {
        return "SocketEvent{" +
                "type=" + type +
                '}'
    }
}
