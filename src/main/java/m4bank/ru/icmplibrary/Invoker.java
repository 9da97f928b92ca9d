package m4bank.ru.icmplibrary;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Обертка для фиксации факта выполнения методов
 */
public class Invoker {
    private final AtomicBoolean executing = new AtomicBoolean(false);

    /**
     * Помечает, что вызов был выполнен
     *
     * @return true - Вызов не выполнен; false - может быть если команда выполнена повторно (например, несколько подключений за раз)
     */
    public boolean executionStarted() {
        // Atomic test-and-set. Of several threads calling at once, at most one gets true.
        return executing.compareAndSet(false, true);
    }

    /**
     * Совершает переключение состояния команды
     */
    public void executionCompleted() {
        // Unconditional, so clearing a mark that is already clear has no effect.
        executing.set(false);
    }

    /**
     * Позволяет узнать, выполняется ли команда
     *
     * @return true - Команда выполняется; false - Команда не выполняется
     */
    public boolean isExecuting() {
        return executing.get();
    }
}
