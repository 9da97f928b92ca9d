/*
 * One-method callback, stopExecuting, with no arguments and no result.
 */
package m4bank.ru.icmplibrary.internal.operation;

public interface InternalExecutingCallBackReceiver {
    void stopExecuting();
}
