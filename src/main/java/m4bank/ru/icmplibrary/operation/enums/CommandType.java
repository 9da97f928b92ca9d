/*
 * Kinds of device command; CommandTaskFactoryMethod maps each kind to a task class.
 */
package m4bank.ru.icmplibrary.operation.enums;

public enum CommandType {
    GET_INFO, TRANSACTION, GET_MERCHANT_ID_GROUP
}
