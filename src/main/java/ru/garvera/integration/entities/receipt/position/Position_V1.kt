package ru.garvera.integration.entities.receipt.position

import java.math.BigDecimal

/**
 * One line of a receipt: price times quantity gives sum.
 */
data class Position_V1(
    val price: BigDecimal,
    val name: String,
    val measureName: String,
    val quantity: BigDecimal,
    val taxNumber: String,
    val productUuid: String,
    val type: Type_V1,
    val sum: BigDecimal
)
