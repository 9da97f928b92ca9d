/*
 * Represents one WebSocket MESSAGE event holding either text or binary data, never both, since
 * each constructor sets one field and nulls the other.
 */
package library.entities

import library.SocketEventTypeEnum
import okio.ByteString

/**
 * Событие передачи данных по WebSocket
 */
class SocketMessageEvent : SocketEvent {
    val text: String?
    val bytes: ByteString?

    val isText: Boolean
        get() = bytes == null

    /**
     * A text event, for which isText is true because bytes stays null.
     */
    constructor(message: String) : super(SocketEventTypeEnum.MESSAGE) {
        this.text = message
        this.bytes = null
    }

    constructor(bytes: ByteString) : super(SocketEventTypeEnum.MESSAGE) {
        this.text = null
        this.bytes = bytes
    }

    override fun toString(): String {
        return "SocketMessageEvent{" +
                "text='" + text + '\'' +
                ", bytes=" + bytes +
                '}'
    }
}
