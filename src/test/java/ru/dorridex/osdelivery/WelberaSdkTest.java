package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.welbera.keypos.BlueKeypos;
import com.welbera.keypos.ExternAuth;
import com.welbera.keypos.GetDeviceFirmwareVersion;
import com.welbera.keypos.GetDeviceSN;
import com.welbera.keypos.GetRandomData;
import com.welbera.keypos.SetDeviceSN;
import com.welbera.keypos.TmsSend;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.main_sdk.GetPinBlock_Multi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import hosts.RfcommDevices;
import hosts.WelberaReaderDevice;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.ChooseCommand;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.ChooseSubcommand;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.run_command;

/** The Welbera reader SDK as a caller runs it, against the reader stand-in over the shadow Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommDevices.ShadowRfcommDevice.class)
public class WelberaSdkTest {
    /**
     * Connected in setUp before each test and disconnected in tearDown, so every test starts on a
     * live link.
     */
    BlueKeypos keypos;

    @Before
    public void setUp() {
        BluetoothAdapter.getDefaultAdapter().enable();
        // The first string is the serial the tests read back; the update test expects the version
        // to change to the one in its firmware file.
        RfcommDevices.pair("00:11:22:33:44:88", "Vi218-0088", new WelberaReaderDevice("1234567890", "Vi218", "1.0.0"));
        keypos = new BlueKeypos(RuntimeEnvironment.getApplication());
        // If the connection fails, every test stops here.
        assertTrue(keypos.connectDevice("00:11:22:33:44:88"));
    }

    @After
    public void tearDown() {
        keypos.disconnectDevice();
    }

    @Test
    public void commandsAndFirmwareFileRunOnTheReader() throws Exception {
        assertEquals("1234567890", new String(keypos.execute(new GetDeviceSN(), 20), StandardCharsets.US_ASCII));
        keypos.execute(new SetDeviceSN("87654321".getBytes()), 20);
        assertEquals("87654321", new String(keypos.execute(new GetDeviceSN(), 20), StandardCharsets.US_ASCII));
        assertEquals(8, keypos.execute(new GetRandomData(8), 20).length);
        assertEquals(8, keypos.execute(new GetPinBlock_Multi((byte) 0x00, (byte) 0x01), 20).length); // a PIN block, not the clear PIN

        File folder = Files.createTempDirectory("fw").toFile();
        StringBuilder image = new StringBuilder("FW 2.0.0\n");
        // Appends whole lines until the length first reaches 2500, so the file ends a little over
        // 2500 characters with its version line first.
        while (image.length() < 2500)
            image.append(":10000000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00\n");
        Files.write(new File(folder, "reader.hex").toPath(), image.toString().getBytes(StandardCharsets.US_ASCII));
        // The test expects the update to be finished when the constructor returns: errCode 0 means
        // success, and errMsg serves as the assertion message otherwise.
        TmsSend update = new TmsSend(keypos, folder.getPath());
        assertEquals(update.errMsg, 0, update.errCode);
        // The version read back is the one named in the file's first line.
        assertEquals("2.0.0", new String(keypos.execute(new GetDeviceFirmwareVersion(), 20), StandardCharsets.US_ASCII));
    }

    @Test
    public void anotherDeviceDisconnectingLeavesTheReaderConnected() throws Exception {
        // The broadcast names a device other than the paired one; idling the main looper delivers
        // it, and the serial read afterwards shows the reader link survived.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234567890", new String(keypos.execute(new GetDeviceSN(), 20), StandardCharsets.US_ASCII));
    }

    @Test
    public void errorStatusWordReachesTheCaller() throws Exception {
        try {
            keypos.execute(new ExternAuth(new byte[16]), 20);
            fail();
        } catch (MyCommandException e) {
            assertEquals(0x6300, e.getErrorCode());
        }
    }

    @Test
    public void namedCommandsLeaveReadableResults() {
        // Before each run_thread, the test names the command with set_mainCmdString and then sets
        // it up through ChooseCommand or ChooseSubcommand.
        run_command run = new run_command();
        run.set_keypos(keypos);
        run.set_mainCmdString("Get Device SN");
        new ChooseCommand().initCmd(11);
        run.run_thread();
        // recvData is the serial's ASCII in hex: "1234567890" gives 31 32 … 39 30.
        assertEquals("Success\nrecvData:31323334353637383930\ndevice sn:1234567890", run.resulr_string);

        run.set_mainCmdString("Set Prompt Message");
        new ChooseCommand().initCmd(15);
        run.run_thread();
        run.set_mainCmdString("Get Prompt Message");
        new ChooseCommand().initCmd(16);
        run.run_thread();
        // Only the start of the read-back text is checked.
        assertTrue(run.resulr_string, run.resulr_string.startsWith("Success:\n1:ВСТАВЬТЕ КАРТУ\n2:ВРЕМЯ ИСТЕКЛО\n"));

        run.set_mainCmdString("Update Key");
        new ChooseSubcommand().set_command(1, "Update Key", 0, "", true); // the PIN key
        run.run_thread();
        run.set_mainCmdString("Get Key Status");
        new ChooseCommand().initCmd(18);
        run.run_thread();
        // After Update Key for the PIN key alone, only the PIN key reports loaded.
        assertTrue(run.resulr_string, run.resulr_string.contains("Track Key not load\nPIN Key loaded"));

        run.set_mainCmdString("Get Pin");
        run.set_subCmdString("Not Encrypt");
        new ChooseSubcommand().set_command(0, "Get Pin", 0, "", true);
        run.run_thread();
        assertTrue(run.resulr_string, run.resulr_string.endsWith("pin data:1234"));

        // the reader refuses authentication with a random number it never gave
        run.set_mainCmdString("Extern Auth");
        new ChooseCommand().initCmd(1);
        run.run_thread();
        // A failed command's result is "Command Fail: " followed by the status word in hex.
        assertEquals("Command Fail: 0x6300", run.resulr_string);
    }
}
