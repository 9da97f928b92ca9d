/*
 * Bridges the check receiver to the operation manager. stopServiceCheck asks the PCL-service
 * receiver for its service at call time and passes that on, so the service used is the one current
 * then, not one fixed at construction.
 */
package m4bank.ru.icmplibrary.internal.receipt;

import m4bank.ru.icmplibrary.internal.connection.InternalPclServiceCallbackReceiver;
import m4bank.ru.icmplibrary.operation.OperationManager;

/**
 * Снимает слушателя чеков с текущего PclService при отключении.
 */
public class InternalIcmpCheckCallbackReceiverImpl implements InternalIcmpCheckCallbackReceiver {
    private final OperationManager operationManager;
    private final InternalPclServiceCallbackReceiver pclServiceReceiver;

    public InternalIcmpCheckCallbackReceiverImpl(OperationManager operationManager, InternalPclServiceCallbackReceiver pclServiceReceiver) {
        this.operationManager = operationManager;
        this.pclServiceReceiver = pclServiceReceiver;
    }

    @Override
    public void stopServiceCheck() {
        operationManager.stopServiceCheck(pclServiceReceiver.getPclService());
    }
}
