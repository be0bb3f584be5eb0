/*
 * Tests for the SignalProcessor helpers. They parse 24-bit hex values from arrays of
 * single-character strings, scale and combine readings, and estimate a per-minute rate from a
 * sampled wave.
 */
package tw.org.raldetec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalProcessorTest {

    static String[] digits(String text) {
        // split("") yields one String per character, the input form the parsers take.
        return text.split("");
    }

    @Test
    public void pairsAreSignExtended24BitHex() {
        // Values at or above 0x800000 count as negative: FFFFFF is -1 and 800000 is -8388608.
        assertArrayEquals(new int[] {-1, 0x7FFFFF}, SignalProcessor.parseSignedPair(digits("FFFFFF,7FFFFF")));
        assertArrayEquals(new int[] {-0x800000, 16}, SignalProcessor.parseSignedPair(digits("800000,000010")));
    }

    @Test
    public void fourWordValuesAreSignExtended() {
        // 24 digits give four 6-digit values in order, so F00000 is expected as -0x100000.
        assertArrayEquals(new int[] {-2, 1, 0x123456, -0x100000},
                SignalProcessor.parseFourWordValues(digits("FFFFFE000001123456F00000")));
    }

    @Test
    public void asciiHexPairsDecodeToDigits() {
        // Each pair of hex digits is an ASCII code: 41 gives A, 30 gives 0, 2C a comma and 46 F.
        // The leading xx is not decoded.
        assertArrayEquals(new String[] {"A", "0", ",", "F"}, SignalProcessor.decodeHexDigits("xx41302C46", 4, 2));
    }

    @Test
    public void scalingAndRatios() {
        // 1 << 20, that is 1048576, scales to 0.6, and a negative input keeps its sign.
        assertEquals(0.6f, SignalProcessor.scaleRawSample(1 << 20), 1e-7f);
        assertEquals(-0.6f, SignalProcessor.scaleRawSample(-(1 << 20)), 1e-7f);
        assertEquals(0.70710678f, SignalProcessor.normalizeDifference(1f, 0f), 1e-7f);
        assertEquals(5f, SignalProcessor.divideByHalfCount(10f, 5), 0f);
        assertEquals(60f, SignalProcessor.computeScaledReading(2f, 1f), 0f);
        assertEquals(95f, SignalProcessor.computeScaledReading(0.3f, 0.5f), 1e-5f);
    }

    @Test
    public void rateFollowsThePeriodOfTheSignal() {
        for (double perMinute : new double[] {60, 75, 90}) {
            double[] samples = new double[1024];
            for (int i = 1; i < samples.length; i++) {
                // A sine of 60, 75 or 90 cycles per minute, sampled 100 times a second (i / 100
                // seconds) on a 0.2 offset; sample 0 stays 0.
                samples[i] = 0.2 + 0.01 * Math.sin(2 * Math.PI * perMinute / 60 * i / 100);
            }
            // Each estimate must land within 2.5 per minute of the rate that built the signal.
            assertEquals(perMinute, SignalProcessor.estimateRatePerMinute(samples), 2.5);
        }
    }

    @Test
    public void flatSignalHasNoRate() {
        // An all-zero signal has no period, so the expected result is NaN rather than a number.
        assertTrue(Double.isNaN(SignalProcessor.estimateRatePerMinute(new double[1024])));
    }
}
