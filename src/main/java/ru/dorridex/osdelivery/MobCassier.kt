/*
 * Starts a card payment through the garvera integration library and reacts to its result on the
 * given activity. The constructor registers the result handler once. startPayment stores client,
 * key, amount and email in the fields, then sends a one-position sell receipt. The handler reads
 * those fields back, so a second startPayment before the first result arrives overwrites them.
 * Every result is logged to OsLocalService data sources. Only a success saves the amount and
 * refreshes the view.
 */
package ru.dorridex.osdelivery

import androidx.activity.ComponentActivity
import java.math.BigDecimal
import java.util.UUID
import ru.garvera.integration.entities.receipt.OperationType_V1
import ru.garvera.integration.entities.receipt.Receipt_V1
import ru.garvera.integration.entities.receipt.position.Position_V1
import ru.garvera.integration.entities.receipt.position.Type_V1

class MobCassier(view: ComponentActivity) {

    var _client: Int = 0
    var _key: Int = 0
    val integration = ru.garvera.integration.IntegrationImpl()
    var _email = ""
    var _amount:BigDecimal = BigDecimal(0.0)

    fun startPayment(name: String, amount: BigDecimal, client: Int, key:Int, email: String){

        _client = client
        _key = key
        _amount = amount
        _email = email
        // A fresh receipt UUID is made on each call, so repeated payments never share a receipt
        // id.
        val uuid = UUID.randomUUID().toString()
        val description = "Заказ ${key}"
        val quantity = BigDecimal.ONE
        val measureName = "шт"
        val taxNumber = "NO_VAT"
        val uuidProduct = "5a7b8ebd-dfa4-454c-abf7-0c9b0dbefc7c"
        val type = Type_V1.NORMAL
        // There is a single position with quantity one, and amount fills both the first and last
        // arguments. For example, an amount of 250.00 gives a receipt of one item at 250.00.
        val positions = listOf(
            Position_V1(
                amount,
                description,
                measureName,
                quantity,
                taxNumber,
                uuidProduct,
                type,
                amount
            )
        )
        integration.startPayment(
            Receipt_V1(
                uuid,
                positions,
                email,
                null,
                false,
                OperationType_V1.SELL,
                null,
                null,
                null,
                null,
                null,
                null,
                4040,
                null
            ),
        )
    }

    //выполняется после завершения платежной активности
    init {
        // This runs after the property initializers above, so integration already exists when the
        // handler is registered.
        integration.handlePaymentResult(view.activityResultRegistry) {
            var message = it.operationResult.message
            try {

                // The result is logged before the success check, so failed payments are recorded
                // too, e.g. "amount:250.00;receiptUuid:…;message:…".
                val info = String.format("amount:%s;receiptUuid:%s;message:%s", _amount, it.receiptUuid, message)
                OsLocalService.DataSources.AddTerminalResposes(_client, _key, info);

                if (!it.operationResult.success) {
                    //Оплата не прошла
                    message = String.format("Оплата не прошла: %s", message)
                    OsLocalService.MessageBox(view, message)
                } else {
                    //Успешная оплата
                    message = "Оплата прошла успешно."
                    OsLocalService.MessageBox(view, message)
                    // The amount is saved as its decimal string, e.g. "250.00", and only on a
                    // successful payment.
                    OsLocalService.DataSources.SetAmount(_client, _key, _amount.toString());
                    if (view is OsLocalService.IContentChanged) {
                        view.RefreshData()
                    }
                }

            } catch (ex: Exception) {
                // If logging throws, neither branch above runs and only this error is shown.
                message = "Ошибка обработки результата от приложения Tap on phone: " + ex.message
                OsLocalService.ShowError(view, message)
            }
        }
    }
}
