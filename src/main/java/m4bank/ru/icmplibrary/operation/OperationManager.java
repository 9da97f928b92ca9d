/*
 * Device operations, each taking the PclService to run on: device information, transactions, the
 * terminal ID group, and starting or stopping the service check.
 */
package m4bank.ru.icmplibrary.operation;

import com.ingenico.pclservice.PclService;

import m4bank.ru.icmplibrary.dto.TransactionInputData;

public interface OperationManager {
    void getInformation(PclService pclService);

    void makeTransaction(PclService pclService, TransactionInputData transactionInputData);

    void getMerchantIdGroup(PclService pclService);

    void stopServiceCheck(PclService pclService);

    void startServiceCheck(PclService pclService);
}
