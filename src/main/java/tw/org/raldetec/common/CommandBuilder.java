package tw.org.raldetec.common;

/**
 * Builds the 20-entry MorSensor commands that BLEControlActivity writes to the command
 * characteristic. Entry 0 is the command code, the entries after it its parameters, the rest 0.
 */
public class CommandBuilder {

    // Register reads of the power management unit (sensor id 0xAA)
    private static final short POWER_UNIT = (byte) 0xAA;

    private static short[] command(int... values) {
        short[] data = new short[20];
        for (int i = 0; i < values.length; i++) {
            data[i] = (short) values[i];
        }
        return data;
    }

    public static short[] firmwareVersion() {
        return command(0x03);
    }

    public static short[] oldFirmwareVersion() {
        return command(0x05);
    }

    public static short[] sensorList() {
        return command(0x02);
    }

    public static short[] sensorData(short sensorId) {
        return command(0xF3, sensorId);
    }

    public static short[] ledOn(short ledId) {
        return command(0x31, ledId, 1);
    }

    // Sets the SpO2 module's LED register (0x0001) to 1, which turns its LEDs on
    public static short[] spo2LedOn(short sensorId) {
        return command(0x23, sensorId, 0x00, 0x01, 1);
    }

    public static short[] onceTransmission(short sensorId) {
        return command(0x21, sensorId, 0);
    }

    public static short[] continuousTransmission(short sensorId) {
        return command(0x21, sensorId, 1);
    }

    public static short[] stopTransmission(short sensorId) {
        return command(0x22, sensorId);
    }

    public static short[] readRegister(short sensorId, short registerHigh, short registerLow) {
        return command(0x12, sensorId, registerHigh, registerLow);
    }

    public static short[] fileDataSize(short sensorId) {
        return command(0xF1, sensorId);
    }

    public static short[] fileData(short sensorId) {
        return command(0xF2, sensorId);
    }

    // Register 0: bytes 5 and 6 of its reply tell whether the extended protocol is there
    public static short[] powerCheck() {
        return readRegister(POWER_UNIT, (short) 0x00, (short) 0x00);
    }

    public static short[] powerPercentage() {
        return readRegister(POWER_UNIT, (short) 0x00, SensorCodes.POWER_PERCENTAGE);
    }

    public static short[] powerCharging() {
        return readRegister(POWER_UNIT, (short) 0x00, SensorCodes.POWER_CHARGING);
    }

    // Server IP address (four bytes) and port (high byte, low byte) for the Wi-Fi module
    public static short[] serverAddress(byte ip1, byte ip2, byte ip3, byte ip4, byte portHigh, byte portLow) {
        return command(0x43, ip1, ip2, ip3, ip4, portHigh, portLow);
    }

    public static short[] tcpConnection(boolean on) {
        return command(0x44, on ? 1 : 0);
    }
}
