package ru.elsatra.PMCore;

/**
 * Base listener with empty handlers; subclasses override only what they need.
 */
public class ReaderUpdateEvents {
    /* Вызывается при возникновении ошибки */
    public void errorOccured(int Code, String ErrorDescription) {
    }

    /* Возникает при получении результатов обновления ридера */
    public void UpdateResult(Boolean success) {
    }

    public void DisableInternet(){}
}
