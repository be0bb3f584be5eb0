/*
 * Holds shared static state and the sensor code table. The state is a server address and port
 * split into bytes, a list of frames with five slot-used flags, and 20-entry SSID and password
 * buffers. Every lookup method switches over the sensor codes. lengthOf gives a payload length,
 * findKnownCode and codeDescription stop at the first known code in an array, and codeToHex labels
 * six of them. Because the codes are sign-extended, a value widened from a signed byte matches
 * them, while 0xa4 held as the positive short 164 does not.
 */
package tw.org.raldetec.common;

import java.util.ArrayList;
import java.util.List;

public class SensorCodes {

  // The Wi-Fi settings server's address and port, as WIFIListActivity entered them
  public static byte serverIp1;
  public static byte serverIp2;
  public static byte serverIp3;
  public static byte serverIp4;
  public static byte serverPortHigh;
  public static byte serverPortLow;
  /**
   * slotUsed is sized from this value when the class loads, so changing slotCount later does not
   * resize that array.
   */
  public static int slotCount = 5;

  /**
   * Each element is a short array; the list and every field here are mutable statics that all
   * callers share.
   */
  public static List<short[]> frames = new ArrayList<short[]>();

  public static boolean[] slotUsed = new boolean[slotCount];

  /**
   * The SSID and password commands, each in one or two parts of 20 entries.
   */
  public static short[] ssidPart1 = new short[20];
  public static short[] ssidPart2 = new short[20];
  public static short[] passwordPart1 = new short[20];
  public static short[] passwordPart2 = new short[20];

  // Sensor type codes (one byte, sign-extended) and their payload lengths

  public static final short MIC = (byte) 0xa4;
  static final short MIC_LENGTH = 18;

  public static final short TEMP_HUMI = (byte) 0x80;
  static final short TEMP_HUMI_LENGTH = 4;

  public static final short PRESSURE = (byte) 0xee;
  static final short PRESSURE_LENGTH = 2;

  public static final short COLOR = (byte) 0x52;
  static final short COLOR_LENGTH = 8;

  public static final short SPO2 = (byte) 0xa0;
  static final short SPO2_LENGTH = 26;

  public static final short ALCOHOL = (byte) 0xa2;
  static final short ALCOHOL_LENGTH = 2;

  public static final short IMU = (byte) 0xd0;
  static final short IMU_LENGTH = 18;

  public static final short PIR = (byte) 0xa8;
  static final short PIR_LENGTH = 2;

  public static final short UV = (byte) 0xc0;
  static final short UV_LENGTH = 2;

  public static final short IRD = (byte) 0xc4;
  static final short IRD_LENGTH = 2;

  public static final short USD = (byte) 0xc6;
  static final short USD_LENGTH = 2;

  public static final short IRI = (byte) 0xc8;
  static final short IRI_LENGTH = 18;

  public static final short CO = (byte) 0x84;
  static final short CO_LENGTH = 2;

  public static final short CO2 = (byte) 0x86;
  static final short CO2_LENGTH = 2;

  public static final short ATMOSPHERE = (byte) 0x88;
  static final short ATMOSPHERE_LENGTH = 5;

  // Register codes of the battery: charging current and power percentage
  public static final short POWER_CHARGING = 0x14;
  public static final short POWER_PERCENTAGE = 0x2C;

  // Codes that only MainTabActivity's display switch names
  public static final short CODE9E = (byte) 0x9e;
  public static final short CODE58 = (byte) 0x58;
  public static final short CODE82 = (byte) 0x82;

  // Payload length for a sensor code; unknown codes give 0.
  public static short lengthOf(short code) {
    // A short that was not sign-extended, such as 164 instead of -92 for MIC, matches no case and
    // falls to the default of 0.
    switch (code) {
    case MIC: return MIC_LENGTH;
    case TEMP_HUMI: return TEMP_HUMI_LENGTH;
    case PRESSURE: return PRESSURE_LENGTH;
    case COLOR: return COLOR_LENGTH;
    case SPO2: return SPO2_LENGTH;
    case ALCOHOL: return ALCOHOL_LENGTH;
    case IMU: return IMU_LENGTH;
    case PIR: return PIR_LENGTH;
    case UV: return UV_LENGTH;
    case IRD: return IRD_LENGTH;
    case USD: return USD_LENGTH;
    case IRI: return IRI_LENGTH;
    case CO: return CO_LENGTH;
    case CO2: return CO2_LENGTH;
    case ATMOSPHERE: return ATMOSPHERE_LENGTH;
    default: return 0;
    }
  }

  // First known sensor code in the array; IMU when none matches.
  public static short findKnownCode(short[] code) {
    // Array order decides, not case order: for {PIR, MIC} the result is PIR. IMU has no case, so
    // an array holding only IMU, only unknown codes or no entries returns IMU; a null array throws
    // NullPointerException.
    for (short c : code) {
      switch (c) {
      case TEMP_HUMI: return TEMP_HUMI;
      case PRESSURE: return PRESSURE;
      case COLOR: return COLOR;
      case SPO2: return SPO2;
      case ALCOHOL: return ALCOHOL;
      case MIC: return MIC;
      case PIR: return PIR;
      case UV: return UV;
      case IRD: return IRD;
      case USD: return USD;
      case IRI: return IRI;
      case CO: return CO;
      case CO2: return CO2;
      case ATMOSPHERE: return ATMOSPHERE;
      }
    }
    return IMU;
  }

  /**
   * Only six codes get a label, uppercase and without a 0x prefix; every other code, MIC and
   * PRESSURE included, returns the empty string.
   */
  public static String codeToHex(short sensor) {
    String hex = "";
    switch (sensor) {
      case TEMP_HUMI: hex = "80";break;
      case SPO2: hex = "A0";break;
      case ALCOHOL: hex = "A2";break;
      case UV: hex = "C0";break;
      case IMU: hex = "D0";break;
      case COLOR: hex = "52";break;
    }
    return hex;
  }

  public static String codeDescription(short[] code) {
    // Scans like findKnownCode, with the same fallback to IMU, but returns the hex code and a
    // display name joined by a newline.
    for (short c : code) {
      switch (c) {
      case TEMP_HUMI: return "0x80\nTemp/Humi";
      case PRESSURE: return "0xEE\nPressure";
      case COLOR: return "0x52\nColor";
      case SPO2: return "0xA0\nSpO2";
      case ALCOHOL: return "0xA2\nAlcohol";
      case MIC: return "0xA4\nMic";
      case PIR: return "0xA8\nPIR";
      case UV: return "0xC0\nUV";
      case IRI: return "0xC8\nIRI";
      case USD: return "0xC6\nUSD";
      case IRD: return "0xC4\nIRD";
      case CO: return "0x84\nCO";
      case CO2: return "0x86\nCO2";
      case ATMOSPHERE: return "0x88\nPressure";
      }
    }
    return "0xD0\nIMU";
  }
}
