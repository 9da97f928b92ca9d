package m4bank.ru.icmplibrary;

import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;

/**
 * Класс ValidationManager предоставляет набор методов валидации данных.
 */
public class ValidationManager {

    /**
     * Позволяет проверить успешность полученного ответа по кодам статуса
     *
     * @return true - Успешный, false - Не успешный
     */
    public static boolean isSuccessResultCode(String result) {

        boolean res = false;
        try {
            // "0", "00" and "-0" count as success. Null, blank, non-numeric, space-padded or
            // beyond-int-range values give false.
            res = Integer.parseInt(result) == 0;
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Позволяет проверить потенциальную необходимость игнорирования ответа или ошибки, на команде
     *
     * @param currentCommand Команда, результат выполнения которой мы получили
     * @return true - Игнорировать отмеченный ответ; false - Не игнорировать отмеченный ответ
     */
    public static boolean ignoreCommand(IcmpOperationType currentCommand) {
        // Only this one operation type is ignored. Every other value, including null, returns
        // false.
        return currentCommand == IcmpOperationType.REQUEST_LAST_TRANSACTION_INFORMATION;
    }
}
