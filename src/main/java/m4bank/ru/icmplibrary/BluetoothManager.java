package m4bank.ru.icmplibrary;

import android.bluetooth.BluetoothAdapter;

/**
 * Класс BluetoothManager предоставляет набор методов взаимодействия с {@link BluetoothAdapter} для управления стейтом Bluetooth подключения.
 */
public class BluetoothManager {

    /**
     * Stays null until getInstance runs, or when the device has no Bluetooth adapter. Every method
     * below then does nothing or reports false.
     */
    private static BluetoothAdapter adapter = null;

    /**
     * Проставляет BluetoothAdapter, если в памяти его нет
     */
    public static void getInstance() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * Включает адаптер
     */
    public static void enableBluetooth() {
        // Acts only from STATE_OFF. A call made while the adapter is turning on or off is ignored.
        if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_OFF) {
            adapter.enable();
        }
    }

    /**
     * Выключает адаптер
     */
    public static void disableBluetooth() {
        if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
            adapter.disable();
        }
    }

    /**
     * Позволяет получить состояние Bluetooth {@link BluetoothAdapter}
     *
     * @return true - Доступен, false - Не доступен
     */
    public static boolean isStateBluetooth() {
        boolean isState = false;
        if (adapter != null) {
            // Transitional states such as STATE_TURNING_ON count as unavailable.
            isState = adapter.getState() == BluetoothAdapter.STATE_ON;
        }
        return isState;
    }
}
