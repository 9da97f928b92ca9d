/*
 * Asks the terminal for its information through a two-slot array and reports either the data or an
 * error.
 */
package m4bank.ru.icmplibrary.operation.strategy;

import m4bank.ru.icmplibrary.dto.InformationResultData;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;

/** Серийный номер и модель устройства. */
class GetInformationCommandTask extends CommandTask {

    GetInformationCommandTask(InternalIcmpOperationCallbackReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void run() {
        String[] info = new String[2];
        // getTermInfo fills the array: slot 0 is set as Sn and slot 1 as Pn. A false result
        // reports the error with no data.
        if (pclService.getTermInfo(info)) {
            InformationResultData data = new InformationResultData();
            data.setSn(info[0]);
            data.setPn(info[1]);
            receiver.onDeviceInformationReceived(data);
        } else {
            receiver.onDeviceInformationError();
        }
    }
}
