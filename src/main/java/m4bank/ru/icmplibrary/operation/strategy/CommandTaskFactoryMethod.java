/*
 * Creates a fresh command task for a command type; every task shares the receiver given here.
 */
package m4bank.ru.icmplibrary.operation.strategy;

import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;
import m4bank.ru.icmplibrary.operation.enums.CommandType;

public class CommandTaskFactoryMethod {
    private final InternalIcmpOperationCallbackReceiver receiver;

    public CommandTaskFactoryMethod(InternalIcmpOperationCallbackReceiver receiver) {
        this.receiver = receiver;
    }

    public CommandTask getStrategy(CommandType commandType) {
        // TRANSACTION has no case of its own and falls to the default, as would any type added
        // later. A null type throws NullPointerException at the switch.
        switch (commandType) {
            case GET_INFO:
                return new GetInformationCommandTask(receiver);
            case GET_MERCHANT_ID_GROUP:
                return new GetMerchantIdGroupCommandTask(receiver);
            default:
                return new TransactionCommandTask(receiver);
        }
    }
}
