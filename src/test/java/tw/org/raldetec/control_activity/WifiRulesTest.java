/*
 * Checks three Wi-Fi rules without a device screen: the bytes sendCommand writes to a device's
 * output stream, what WifiServerThread does when a second connection arrives while one is open,
 * and how MainTabActivity builds the battery text. The tests reach WiFiControlActivity's and
 * MainTabActivity's static fields directly, and each sets the ones it needs before calling in.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.org.raldetec.common.SensorCodes;
import tw.org.raldetec.protocol.WifiServerThread;

@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    @Test
    public void spo2StartsOnceThenAsksForPacketsAndBatteryClearsTheDelay() {
        WiFiControlActivity.deviceAddresses = new ArrayList<>(Arrays.asList("00:11:22:33:44:55"));
        // The thread is built but never started, so no socket is accepted; sendCommand writes
        // straight into the byte stream added below.
        new WifiServerThread();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        WiFiControlActivity.outputStreams.add(new BufferedOutputStream(sent));

        // The first SPO2 command is a start: 0xA1 with sensor code 0xA0, padded to 20 bytes. It
        // also sets delayStatus[0].
        WiFiControlActivity.sendCommand(0, 0, SensorCodes.SPO2);
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xA0, 0, 0}, Arrays.copyOf(sent.toByteArray(), 4));
        assertEquals(20, sent.size());
        assertTrue(WifiServerThread.delayStatus[0]);
        sent.reset();
        WiFiControlActivity.sendCommand(0, 0, SensorCodes.SPO2);
        // The second SPO2 command is a packet request, 0xA2, whose bytes 0x05 0x84 give the length
        // 0x0584 = 1412.
        assertArrayEquals(new byte[] {(byte) 0xA2, (byte) 0xA0, 0x05, (byte) 0x84, 0}, Arrays.copyOf(sent.toByteArray(), 5));
        sent.reset();
        WiFiControlActivity.sendCommand(0, 0, SensorCodes.POWER_PERCENTAGE);
        // A battery request reads register 0x2C of 0xAA and clears delayStatus[0].
        assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xAA, 0, 0x2C, 0}, Arrays.copyOf(sent.toByteArray(), 5));
        assertFalse(WifiServerThread.delayStatus[0]);
    }

    @Test
    public void aReconnectingDeviceKeepsItsSlotAndItsOldConnectionCloses() throws Exception {
        WiFiControlActivity.deviceAddresses = new ArrayList<>(Arrays.asList("00:11:22:33:44:55", "00:11:22:33:44:66"));
        WiFiControlActivity.outputStreams.clear();
        WiFiControlActivity.handler = new Handler(Looper.getMainLooper());
        // Port 0 lets the system pick any free port.
        WiFiControlActivity.serverSocket = new ServerSocket(0);
        int port = WiFiControlActivity.serverSocket.getLocalPort();
        new WifiServerThread().start();
        try (Socket first = new Socket("127.0.0.1", port)) {
            WifiJobsTest.until(() -> WiFiControlActivity.outputStreams.size() == 1);
            try (Socket again = new Socket("127.0.0.1", port)) {
                // With a timeout, the read fails after 5 seconds instead of blocking the test
                // forever.
                first.setSoTimeout(5000);
                // End of stream, -1, on the first socket shows the server closed it after taking
                // the second connection.
                assertEquals("the old connection is closed", -1, first.getInputStream().read());
                Thread.sleep(300); // the server thread finishes taking the new connection
                assertEquals(1, WiFiControlActivity.outputStreams.size());
                assertEquals(1, WifiServerThread.sockets.size());
                WiFiControlActivity.sendCommand(0, 0, SensorCodes.POWER_PERCENTAGE);
                // The command for slot 0 now reaches the new connection.
                assertEquals(0x81, again.getInputStream().read());
            }
        } finally {
            // The server thread and these fields are static and shared, so they are reset even
            // when an assertion fails.
            WifiServerThread.running = false;
            WiFiControlActivity.serverSocket.close();
            WiFiControlActivity.outputStreams.clear();
        }
    }

    @Test
    public void batteryTextJoinsPercentageAndChargingState() {
        TextView power = new TextView(RuntimeEnvironment.getApplication());
        MainTabActivity.tv_powers.add(power);
        // The text is set through the main looper, so it is idled before reading. A percentage
        // with no charging update yet shows 未充電.
        MainTabActivity.updateSensorData(SensorCodes.POWER_PERCENTAGE, 0, "80 %", new float[9]);
        Screens.idle();
        assertEquals("80 %\n未充電", power.getText().toString());
        // The charging state is kept and joined to the next percentage, giving 79 % with 充電中.
        MainTabActivity.updateSensorData(SensorCodes.POWER_CHARGING, 0, "充電中", new float[9]);
        MainTabActivity.updateSensorData(SensorCodes.POWER_PERCENTAGE, 0, "79 %", new float[9]);
        Screens.idle();
        assertEquals("79 %\n充電中", power.getText().toString());
    }
}
