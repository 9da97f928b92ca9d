/*
 * Runs device commands against a PclService: for each request it takes a command task from the
 * factory, wires in the service and inputs, then executes it. The latest task is kept in a field
 * and replaced on every call. One receipt-callbacks object is created per manager and shared by
 * the transaction and merchant-group operations, which register it with the service before
 * executing. A boolean flag records whether that object is registered, so registration and
 * unregistration each take effect at most once per cycle.
 */
package m4bank.ru.icmplibrary.operation;

import com.ingenico.pclservice.PclService;

import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;
import m4bank.ru.icmplibrary.operation.enums.CommandType;
import m4bank.ru.icmplibrary.operation.strategy.CommandTask;
import m4bank.ru.icmplibrary.operation.strategy.CommandTaskFactoryMethod;
import m4bank.ru.icmplibrary.service.PclServiceReceiptCallbacks;

public class OperationManagerImpl implements OperationManager {
    private CommandTask commandTask;
    private CommandTaskFactoryMethod mCommandTaskFactoryMethod;
    private PclServiceReceiptCallbacks pclServiceReceiptCallbacks;
    /**
     * True from a registering startServiceCheck until the next unregistering stopServiceCheck; it
     * blocks double registration and double unregistration.
     */
    private boolean callbackRegistered = false;

    public OperationManagerImpl(InternalIcmpOperationCallbackReceiver anInternalIcmpOperationCallbackReceiver) {
        mCommandTaskFactoryMethod = new CommandTaskFactoryMethod(anInternalIcmpOperationCallbackReceiver);
        pclServiceReceiptCallbacks = new PclServiceReceiptCallbacks();
        callbackRegistered = false;
    }

    @Override
    public void getInformation(PclService pclService) {
        // Information requests neither register nor pass the receipt callbacks.
        commandTask = mCommandTaskFactoryMethod.getStrategy(CommandType.GET_INFO);
        commandTask.setPclService(pclService);
        commandTask.execute();
    }

    @Override
    public void makeTransaction(PclService pclService, TransactionInputData transactionInputData) {
        // Registration happens before the task runs so that receipt events raised during execution
        // reach the shared callbacks.
        startServiceCheck(pclService);
        commandTask = mCommandTaskFactoryMethod.getStrategy(CommandType.TRANSACTION);
        commandTask.setPclService(pclService);
        pclServiceReceiptCallbacks.setPclService(pclService);
        commandTask.setPclServiceReceiptCallbacks(pclServiceReceiptCallbacks);
        commandTask.setTransactionInputData(transactionInputData);
        commandTask.execute();
    }

    @Override
    public void getMerchantIdGroup(PclService pclService) {
        startServiceCheck(pclService);
        commandTask = mCommandTaskFactoryMethod.getStrategy(CommandType.GET_MERCHANT_ID_GROUP);
        commandTask.setPclService(pclService);
        pclServiceReceiptCallbacks.setPclService(pclService);
        commandTask.setPclServiceReceiptCallbacks(pclServiceReceiptCallbacks);
        commandTask.execute();
    }

    @Override
    public void stopServiceCheck(PclService pclService) {
        // Has no effect when the service is null or the callbacks are not currently registered, so
        // repeated stops change nothing.
        if (pclServiceReceiptCallbacks != null && callbackRegistered == true && pclService != null) {
            callbackRegistered = false;
            pclService.unregisterCallback(pclServiceReceiptCallbacks);
        }
    }

    @Override
    public void startServiceCheck(PclService pclService) {
        if (pclServiceReceiptCallbacks != null && callbackRegistered == false && pclService != null) {
            callbackRegistered = true;
            pclService.registerCallback(pclServiceReceiptCallbacks);
        }
    }
}
