/*
 * Tests for SensorCodes: choosing a code from a sensor list, and the length, description and hex
 * lookups for codes held as sign-extended shorts.
 */
package tw.org.raldetec.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SensorCodesTest {

    @Test
    public void firstKnownCodeWinsAndUnknownListsMeanImu() {
        // In {-90, -96, -128} the expected result is the SpO2 code, so -90 is passed over; a list
        // with no recognised code, or an empty one, is expected to give IMU.
        assertEquals(SensorCodes.SPO2, SensorCodes.findKnownCode(new short[] {-90, -96, -128}));
        assertEquals(SensorCodes.TEMP_HUMI, SensorCodes.findKnownCode(new short[] {-128, -96}));
        assertEquals(SensorCodes.IMU, SensorCodes.findKnownCode(new short[] {-90}));
        assertEquals(SensorCodes.IMU, SensorCodes.findKnownCode(new short[0]));
    }

    @Test
    public void lengthsAndTextsNeedTheSignExtendedCode() {
        // Only the sign-extended -96 has a length of 26; the positive short 0xA0, 160, is expected
        // to give 0.
        assertEquals(26, SensorCodes.lengthOf((short) -96));
        assertEquals(0, SensorCodes.lengthOf((short) 0xA0));
        assertEquals(8, SensorCodes.lengthOf((short) 0x52));
        assertEquals("0xA0\nSpO2", SensorCodes.codeDescription(new short[] {-90, -96}));
        assertEquals("A0", SensorCodes.codeToHex((short) -96));
        // A code with no hex text is expected to give the empty string.
        assertEquals("", SensorCodes.codeToHex((short) -90));
    }
}
