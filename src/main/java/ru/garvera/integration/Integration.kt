/*
 * Declares how a caller starts a payment for a receipt and registers, through an
 * ActivityResultRegistry, a callback that receives the TransactionResult.
 */
package ru.garvera.integration

import androidx.activity.result.ActivityResultRegistry
import ru.garvera.integration.entities.TransactionResult
import ru.garvera.integration.entities.receipt.Receipt_V1

public interface Integration {
    fun startPayment(receipt: Receipt_V1)
    fun handlePaymentResult(
        registry: ActivityResultRegistry,
        transactionResultHandler: (transactionResult: TransactionResult) -> (Unit)
    )
}
