package ru.garvera.integration.entities.receipt

import ru.garvera.integration.entities.receipt.position.Position_V1
import java.math.BigDecimal

/**
 * A receipt handed to the cash-register app; null fields are left to the app's defaults.
 */
data class Receipt_V1(
    val uuid: String,
    val positions: List<Position_V1>,
    val email: String?,
    val phone: String?,
    val printReceipt: Boolean,
    val operationType: OperationType_V1,
    val paymentType: PaymentType_V1?,
    val paymentAmount: BigDecimal?,
    val cashierName: String?,
    val cashierInn: String?,
    val customerName: String?,
    val customerInn: String?,
    val requestCode: Int,
    val comment: String?
)
