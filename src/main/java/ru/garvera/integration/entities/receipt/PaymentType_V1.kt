/*
 * Lists the four payment methods available for a receipt.
 */
package ru.garvera.integration.entities.receipt

enum class PaymentType_V1 {
    CASH, ELECTRON, QR_PAY, TAP_ON_PHONE
}
