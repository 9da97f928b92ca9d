package m4bank.ru.icmplibrary.conversion;

import com.ingenico.pclutilities.PclUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Класс ConvertDeviceList предоставляет набор методов конвертирования списка устройств внутренней модели данных в модель данных для внешней работы
 */
public class ConvertDeviceList {

    /**
     * Конвертирует список устройств внутренней модели и отдает его в виде формата, который ожидает интегратор
     *
     * @param deviceSet Внутренний список устройств
     * @return List<String> в виде строк с данными
     */
    public static List<String> convert(Set<PclUtilities.BluetoothCompanion> deviceSet) {

        // Never returns null: a null or empty set gives an empty list. The order follows the set's
        // iteration order.
        List<String> listOfDevice = new ArrayList<>();
        if (deviceSet != null && !deviceSet.isEmpty() && deviceSet.size() > 0) {
            for (PclUtilities.BluetoothCompanion deviceElement : deviceSet) {
                String fullName = convertElement(deviceElement);
                // Entries whose element or Bluetooth device is null are skipped.
                if ((fullName != null)&&(!fullName.isEmpty()))
                 listOfDevice.add(fullName);
            }
        }
        return listOfDevice;
    }

    /**
     * Конвертирует элемент списка устройств внутренней модели и отдает его в виде формата, который ожидает интегратор
     *
     * @param deviceElement Элемент внутреннего списка устройств
     * @return строка вида "адрес - имя" или null
     */
    public static String convertElement(PclUtilities.BluetoothCompanion deviceElement) {

        String fullName = null;
        if (deviceElement != null && deviceElement.getBluetoothDevice() != null) {
            String address = deviceElement.getBluetoothDevice().getAddress();
            String deviceName = deviceElement.getBluetoothDevice().getName();
            // A null name is concatenated as the text "null", giving "<address> - null", so such
            // devices are still listed.
            fullName = address + " - " + deviceName;
        }
        return fullName;
    }
}
