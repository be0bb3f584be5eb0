/*
 * Robolectric tests that feed ViewHelper synthetic SpO2 data in the form the BLE and Wi-Fi paths
 * deliver it. They then check the sample counter, the indexes recorded as lost, the readings
 * returned by getSamples() and the Wi-Fi settings packets. Both measurement tests build red and
 * infrared waves at 1.25 cycles per second over a 100-per-second index, so the expected readings
 * follow from the inputs. ViewHelper, WiFiControlActivity and MainTabActivity hold static state,
 * so the order of setup steps in each test matters.
 */
package tw.org.raldetec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.protocol.WifiServerThread;

@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each character becomes the hex of its code, as "A," gives "412C", so values travel
            // as ASCII text inside the frame.
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    /** A 0xF2 frame: sequence, then the first and second 24-bit values as ASCII hex. */
    static void frame(int seq, int first, int second) {
        // Frame built here: F2, sensor A0, a four-digit sequence, then "XXXXXX,YYYYYY" as ASCII
        // hex and six zero digits. The 0xFFFFFF mask keeps a negative value at six digits.
        String data = String.format("F2A0%04X", seq)
                + ascii(String.format("%06X,%06X", first & 0xFFFFFF, second & 0xFFFFFF)) + "000000";
        ViewHelper.handleSpo2Frame(data, ViewHelper.hexToBytes(data));
    }

    @Test
    public void bleFramesCountLostOnesAndEndWithTheHeartRate() {
        // A 0xF1 size frame for sensor A0; its count is expected to set a total of 2048 frames.
        String size = "F1A0080000000000000000000000000000000000";
        ViewHelper.handleSpo2Frame(size, ViewHelper.hexToBytes(size));
        assertEquals(2048, ViewHelper.totalCount);
        for (int seq = 0; seq < 2048; seq++) {
            // seq / 2 is integer division, so each even and odd pair of frames shares one point of
            // the wave.
            double wave = Math.sin(2 * Math.PI * 1.25 * (seq / 2) / 100);
            int red = (int) (300000 + 4500 * wave), ir = (int) (400000 + 10000 * wave);
            // Frames 11 and 21 to 24 are never sent, to stand for frames lost on the link.
            if (seq == 11 || (seq >= 21 && seq <= 24)) {
                continue;
            }
            // Even frames carry red first and infrared second; odd frames swap them.
            frame(seq, seq % 2 == 0 ? red : ir, seq % 2 == 0 ? ir : red);
            if (seq == 12) {
                // Frame 12 is the 12th frame sent, yet the count is 13, so the gap at 11 was
                // counted as well.
                assertEquals("frame 11 counted as lost", 13, ViewHelper.sampleCount);
            }
            if (seq == 25) {
                assertEquals("frames 21 to 24 counted as lost", 26, ViewHelper.sampleCount);
            }
        }
        float[] samples = ViewHelper.getSamples();
        // Entry 6 is expected to hold 1024; entries 4 and 5 hold the values the view tests show as
        // SpO2 and heart rate.
        assertEquals(1024f, samples[6], 0f);
        assertEquals(95f, samples[4], 0.5f);
        assertEquals(76.4f, samples[5], 1f);
    }

    /** A Wi-Fi data packet as the server thread hands it on: 1412 bytes, entries from first. */
    static void packet(int first, int entries, int skip) {
        // 1412 bytes: header A2 A0, then 26-byte entries from offset 4. Each entry holds a
        // two-byte big-endian index and 24 ASCII hex digits for four 24-bit values.
        byte[] bytes = new byte[1412];
        bytes[0] = (byte) 0xA2;
        bytes[1] = (byte) 0xA0;
        for (int e = 0; e < entries; e++) {
            // Index skip is never sent and each later index moves up by one; a skip of 2000 leaves
            // no gap.
            int index = first + e + (first + e >= skip ? 1 : 0), at = 4 + 26 * e;
            double wave = Math.sin(2 * Math.PI * 1.25 * index / 100);
            String text = String.format("%06X%06X%06X%06X", (int) (300000 + 4500 * wave),
                    (int) (400000 + 10000 * wave), (int) (400000 + 10000 * wave), 200000);
            bytes[at] = (byte) (index >> 8);
            bytes[at + 1] = (byte) index;
            for (int k = 0; k < 24; k++) {
                bytes[at + 2 + k] = (byte) text.charAt(k);
            }
        }
        ViewHelper.onDataReceived(bytes, 0, 1411);
    }

    @Test
    public void wifiEntriesRecordLostIndexesAndEndTheMeasurement() {
        // Static setup the Wi-Fi path reads: a sensor list holding -96, one device address, a
        // server thread, and both started flags set so the test can see them cleared at the end.
        SensorCodes.frames.add(new short[] {-96, -90});
        WiFiControlActivity.deviceAddresses = new ArrayList<>(Arrays.asList("00:11:22:33:44:55"));
        new WifiServerThread();
        WiFiControlActivity.sensorStarted[0] = true;
        MainTabActivity.device_start[0] = true;
        // An A1 A0 header with 04 00 is expected to set a total of 1024 entries.
        ViewHelper.onDataReceived(new byte[] {(byte) 0xA1, (byte) 0xA0, 0x04, 0x00}, 0, 3);
        assertEquals(1024, ViewHelper.totalCount);

        packet(0, 54, 30);
        assertEquals(54, ViewHelper.sampleCount);
        // With index 30 skipped, the first three recorded losses are 30, 31 and 32; the list is
        // then cleared for the packets that follow.
        assertEquals(Arrays.asList(30, 31, 32), ViewHelper.lostPackets.subList(0, 3));
        ViewHelper.lostPackets.clear();
        for (int first = 54; first < 1024; first += 54) {
            // Packets of 54 entries start at 54, 108 and so on up to 972, whose packet is cut to
            // 52 entries, so exactly 1024 are sent.
            packet(first, Math.min(54, 1024 - first), 2000);
        }
        assertEquals(1024, ViewHelper.sampleCount);
        float[] row = ViewHelper.getSamples();
        assertEquals(100f, row[6], 0f);
        assertEquals(95f, row[4], 0.5f);
        assertEquals(75f, row[5], 0.5f);
        // Reaching the total is expected to clear both started flags.
        assertFalse(WiFiControlActivity.sensorStarted[0]);
        assertFalse(MainTabActivity.device_start[0]);
        packet(1024, 54, 2000);
        assertEquals("entries past the end are not taken", 1024, ViewHelper.sampleCount);
    }

    @Test
    public void settingsAreSplitIntoChunksOf18Bytes() {
        String ssid = "MorLab-Upstairs-Guest";
        // The text goes out in packets that hold a command byte, a packet number and up to 18
        // characters. Packet 1 carries characters 0 to 17, which end in 'u', and packet 2 carries
        // "est" followed by zeros.
        short[] first = ViewHelper.buildPacket(1, ssid, (byte) 0x41);
        short[] second = ViewHelper.buildPacket(2, ssid, (byte) 0x41);
        assertEquals(0x41, first[0]);
        assertEquals(1, first[1]);
        assertEquals('M', first[2]);
        assertEquals('u', first[19]);
        assertArrayEquals(new short[] {0x41, 2, 'e', 's', 't', 0}, Arrays.copyOf(second, 6));
        short[] shortName = ViewHelper.buildPacket(1, "Lab", (byte) 0x42);
        assertArrayEquals(new short[] {0x42, 1, 'L', 'a', 'b', 0}, Arrays.copyOf(shortName, 6));
    }
}
