/*
 * The kind of a receipt position in Position_V1: NORMAL or SERVICE.
 */
package ru.garvera.integration.entities.receipt.position

enum class Type_V1 {
    NORMAL, SERVICE
}
