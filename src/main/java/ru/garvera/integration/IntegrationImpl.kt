/*
 * Implements Integration by delegating to an IntegrationRegisterActivityForResult created in
 * handlePaymentResult; startPayment only forwards the receipt to it, so handlePaymentResult must
 * be called first.
 */
package ru.garvera.integration

import androidx.activity.result.ActivityResultRegistry
import ru.garvera.integration.entities.TransactionResult
import ru.garvera.integration.entities.receipt.Receipt_V1
import ru.garvera.integration.utils.IntegrationRegisterActivityForResult

class IntegrationImpl: Integration {
    private var integrationRegisterActivityForResult: IntegrationRegisterActivityForResult? = null

    override fun startPayment(receipt: Receipt_V1) {
        // Does nothing while no handler is registered, because the helper is still null.
        integrationRegisterActivityForResult?.openIntegrationActivity(receipt)
    }

    override fun handlePaymentResult(
        registry: ActivityResultRegistry,
        transactionResultHandler: (transactionResult: TransactionResult) -> (Unit)
    ) {
        integrationRegisterActivityForResult = IntegrationRegisterActivityForResult(registry, transactionResultHandler)
    }
}
