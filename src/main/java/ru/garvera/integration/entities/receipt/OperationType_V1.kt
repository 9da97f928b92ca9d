/*
 * Lists the receipt operation kinds: a sale or a payback.
 */
package ru.garvera.integration.entities.receipt

enum class OperationType_V1 {
    SELL, PAYBACK
}
