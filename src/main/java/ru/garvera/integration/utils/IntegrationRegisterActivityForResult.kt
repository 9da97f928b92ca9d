/*
 * Opens the cash-register app for a receipt and reports its answer to the handler as a
 * TransactionResult. The launcher is registered on the registry under KEY as soon as the object is
 * built. openIntegrationActivity remembers the receipt's uuid, serializes the receipt with Gson,
 * and launches the PAYMENT action with that JSON in EXTRA_RECEIPT.
 */
package ru.garvera.integration.utils

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.Gson
import ru.garvera.integration.entities.OperationResult
import ru.garvera.integration.entities.TransactionResult

/**
 * Registers a launcher on the registry that opens the cash-register app with a receipt and turns
 * its answer into a TransactionResult.
 */
class IntegrationRegisterActivityForResult(
    registry: ActivityResultRegistry,
    private val handler: (transactionResult: TransactionResult) -> (Unit)
) {
    /**
     * Empty until the first open; only the latest receipt's uuid is kept.
     */
    private var receiptUuid = ""

    private val launcher: ActivityResultLauncher<Intent> =
        registry.register(KEY, ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // With RESULT_OK and data, the answer's uuid wins over the stored one, and a missing
            // success or message extra reads as false or empty; any other outcome, such as a
            // cancel or no data, becomes a failure with the fixed cancellation text.
            handler(
                if (result.resultCode == Activity.RESULT_OK && data != null)
                    TransactionResult(
                        data.getStringExtra(EXTRA_RECEIPT_UUID) ?: receiptUuid,
                        OperationResult(data.getBooleanExtra(EXTRA_SUCCESS, false), data.getStringExtra(EXTRA_MESSAGE) ?: "")
                    )
                else
                    TransactionResult(receiptUuid, OperationResult(false, "Операция отменена"))
            )
        }

    fun openIntegrationActivity(receipt: ru.garvera.integration.entities.receipt.Receipt_V1) {
        receiptUuid = receipt.uuid
        launcher.launch(Intent(ACTION_PAYMENT).putExtra(EXTRA_RECEIPT, Gson().toJson(receipt)))
    }

    companion object {
        const val KEY = "ru.garvera.integration.payment"
        const val ACTION_PAYMENT = "ru.garvera.integration.action.PAYMENT"
        const val EXTRA_RECEIPT = "receipt"
        const val EXTRA_RECEIPT_UUID = "receiptUuid"
        const val EXTRA_SUCCESS = "success"
        const val EXTRA_MESSAGE = "message"
    }
}
