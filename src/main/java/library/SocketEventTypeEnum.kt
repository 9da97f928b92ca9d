package library

/**
 * Kinds of WebSocket listener events
 */
enum class SocketEventTypeEnum {
    OPEN, MESSAGE, CLOSING, CLOSED, FAILURE
}
