/*
 * Base of the device commands. The setters load the PCL service, the receipt collector and the
 * transaction input, then execute runs the subclass's run on a new thread named after the concrete
 * class. That thread reports the outcome to the internal receiver.
 */
package m4bank.ru.icmplibrary.operation.strategy;

import com.ingenico.pclservice.PclService;

import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;
import m4bank.ru.icmplibrary.service.PclServiceReceiptCallbacks;

/**
 * Команда к устройству: вызов PCL в отдельном потоке, разбор ответа и передача результата получателю.
 */
public abstract class CommandTask {
    protected final InternalIcmpOperationCallbackReceiver receiver;
    protected PclService pclService;
    protected PclServiceReceiptCallbacks pclServiceReceiptCallbacks;
    protected TransactionInputData transactionInputData;

    protected CommandTask(InternalIcmpOperationCallbackReceiver receiver) {
        this.receiver = receiver;
    }

    public void setPclService(PclService pclService) {
        this.pclService = pclService;
    }

    public void setPclServiceReceiptCallbacks(PclServiceReceiptCallbacks pclServiceReceiptCallbacks) {
        this.pclServiceReceiptCallbacks = pclServiceReceiptCallbacks;
    }

    /**
     * The transaction task reads this; the information and group tasks do not.
     */
    public void setTransactionInputData(TransactionInputData transactionInputData) {
        this.transactionInputData = transactionInputData;
    }

    public void execute() {
        // Values set before this call are visible in run, because Thread.start orders them. Each
        // call starts another thread, so two calls run the command twice at the same time.
        new Thread(this::run, getClass().getSimpleName()).start();
    }

    protected abstract void run();
}
