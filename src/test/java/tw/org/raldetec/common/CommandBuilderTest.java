/*
 * Unit tests for CommandBuilder. They check that each command has 20 entries, carries the expected
 * code and parameters at its start, and holds zeros after them.
 */
package tw.org.raldetec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CommandBuilderTest {

    /**
     * Asserts the length and the zero tail, then returns only the first length entries, so each
     * assert compares just the meaningful head.
     */
    static short[] head(short[] command, int length) {
        assertEquals(20, command.length);
        for (int i = length; i < 20; i++) {
            assertEquals("entry " + i, 0, command[i]);
        }
        return Arrays.copyOf(command, length);
    }

    @Test
    public void chainCommandsCarryTheirCodeAndParameters() {
        assertArrayEquals(new short[] {0x03}, head(CommandBuilder.firmwareVersion(), 1));
        // Sensor ids are passed as negative shorts, which is how the builder keeps them: (short)
        // -96 has the same low byte as 0xA0.
        assertArrayEquals(new short[] {0x21, -96, 1}, head(CommandBuilder.continuousTransmission((short) -96), 3));
        assertArrayEquals(new short[] {0x21, -64, 0}, head(CommandBuilder.onceTransmission((short) -64), 3));
        assertArrayEquals(new short[] {0x31, 3, 1}, head(CommandBuilder.ledOn((short) 3), 3));
        assertArrayEquals(new short[] {0xF1, -96}, head(CommandBuilder.fileDataSize((short) -96), 2));
        assertArrayEquals(new short[] {0x22, -96}, head(CommandBuilder.stopTransmission((short) -96), 2));
    }

    @Test
    public void batteryReadsAreRegistersOfThePowerUnit() {
        // 0xAA cast through byte is -86, and this value is what every power-unit read carries as
        // its sensor id.
        assertArrayEquals(new short[] {0x12, -86, 0, 0}, head(CommandBuilder.powerCheck(), 4));
        assertArrayEquals(new short[] {0x12, -86, 0, 0x2C}, head(CommandBuilder.powerPercentage(), 4));
        assertArrayEquals(new short[] {0x12, -86, 0, 0x14}, head(CommandBuilder.powerCharging(), 4));
    }

    @Test
    public void serverAddressKeepsTheLowByteOfEachOctet() {
        short[] command = CommandBuilder.serverAddress((byte) 192, (byte) 168, (byte) 1, (byte) 20, (byte) 0x1F, (byte) 0x90);
        // Octets above 127 arrive as negative bytes and stay negative shorts, as 192 gives -64 and
        // 0x90 gives -112; casting back to byte recovers the original bits, which the next assert
        // checks.
        assertArrayEquals(new short[] {0x43, -64, -88, 1, 20, 0x1F, -112}, head(command, 7));
        assertEquals((byte) 0x90, (byte) command[6]);
        assertArrayEquals(new short[] {0x44, 1}, head(CommandBuilder.tcpConnection(true), 2));
        assertArrayEquals(new short[] {0x44, 0}, head(CommandBuilder.tcpConnection(false), 2));
    }
}
