/*
 * Maps the UUID strings of the MorSensor service and its characteristics to readable names for
 * display.
 */
package tw.org.raldetec.protocol;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics that the app uses.
 */
public class GattUuids {
    private static final HashMap<String, String> names = new HashMap<String, String>();

    static {
        names.put("00002a37-0000-1000-8000-00805f9b34fb", "MorSensor Data");
        names.put("00001523-1212-efde-1523-785feabcd123", "MorSensor Service");
        names.put("00001525-1212-efde-1523-785feabcd123", "MorSensor Command");
    }

    /**
     * The match is exact, so only lower-case, hyphenated UUIDs are found; any other string gets
     * the caller's fallback.
     */
    public static String getServiceName(String uuid, String fallback) {
        String name = names.get(uuid);
        return name == null ? fallback : name;
    }
}
