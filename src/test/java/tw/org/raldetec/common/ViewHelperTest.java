package tw.org.raldetec.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    /** A 0xF2 frame: sequence, then the first and second 24-bit values as ASCII hex. */
    static void frame(int seq, int first, int second) {
        String data = String.format("F2A0%04X", seq)
                + ascii(String.format("%06X,%06X", first & 0xFFFFFF, second & 0xFFFFFF)) + "000000";
        ViewHelper.handleSpo2Frame(data, ViewHelper.hexToBytes(data));
    }

    @Test
    public void bleFramesCountLostOnesAndEndWithTheHeartRate() {
        String size = "F1A0080000000000000000000000000000000000";
        ViewHelper.handleSpo2Frame(size, ViewHelper.hexToBytes(size));
        assertEquals(2048, ViewHelper.totalCount);
        for (int seq = 0; seq < 2048; seq++) {
            double wave = Math.sin(2 * Math.PI * 1.25 * (seq / 2) / 100);
            int red = (int) (300000 + 4500 * wave), ir = (int) (400000 + 10000 * wave);
            if (seq == 11) {
                continue;
            }
            frame(seq, seq % 2 == 0 ? red : ir, seq % 2 == 0 ? ir : red);
            if (seq == 12) {
                assertEquals("frame 11 counted as lost", 13, ViewHelper.sampleCount);
            }
        }
        float[] samples = ViewHelper.getSamples();
        assertEquals(1024f, samples[6], 0f);
        assertEquals(95f, samples[4], 0.5f);
        assertEquals(76.4f, samples[5], 1f);
    }
}
