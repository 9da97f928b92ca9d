/*
 * Callback that asks for the service check to be stopped on the current PclService.
 */
package m4bank.ru.icmplibrary.internal.receipt;

public interface InternalIcmpCheckCallbackReceiver {
    void stopServiceCheck();
}
