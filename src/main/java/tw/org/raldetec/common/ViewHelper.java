/*
 * Decodes incoming sensor packets per client slot into rows of floats, formats each reading as
 * display text and pushes it to MainTabActivity, and derives SpO2 and heart rate from streamed red
 * and IR samples. All state is static and shared, and the SpO2 running totals, sampleCount,
 * totalCount and irSamples exist once for every client, so only one measurement can run at a time.
 * A start frame must reach initSpo2 first to set totalCount and size irSamples. Each later sample
 * entry then updates the running max, min and sum, and the last entry triggers the heart-rate
 * estimate. Other helpers track charging state, load bitmaps, convert hex text and build outgoing
 * packets.
 */
package tw.org.raldetec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.morsensor_2_1.SpO2ViewActivity_2_1;
import tw.org.raldetec.morsensor_split_spo2.SpO2ViewActivity;
import tw.org.raldetec.protocol.WifiServerThread;

public class ViewHelper {
    /**
     * One row of nine values per client slot. For SpO2, columns 0–1 hold scaled red values, 2–3
     * scaled IR values, 4 the SpO2 estimate, 5 the heart rate and 6 the progress; other sensors
     * use the leading columns read by buildDisplayText.
     */
    static float[][] sampleRows = new float[SensorCodes.slotCount][9];
    static short[] packetBuffer = new short[20];
    public static boolean charging = false;
    public static short powerPercent = 0;
    /**
     * Grows by one sequence number, as hex text, for every frame counted as lost in
     * handleSpo2Frame.
     */
    static String lostSequence = "";
    public static int sampleCount = 0;
    public static int totalCount = 0;
    static int[] decoded = new int[2];
    static float irRatio = 0.0f;
    static float redRatio = 0.0f;
    static float spo2 = 0.0f;
    static float heartRate = 0.0f;
    static float redDc = 0.0f;
    static float redAc = 0.0f;
    static float irDc = 0.0f;
    static float irAc = 0.0f;
    static float redSum = 0.0f;
    static float redMax = 0.0f;
    static float redMin = 0.0f;
    static float irSum = 0.0f;
    static float irMax = 0.0f;
    static float irMin = 0.0f;
    static int lostCount = 0;
    /**
     * initSpo2 resizes this to totalCount, so its length tracks the announced sample count; it
     * feeds the heart-rate estimate.
     */
    static double[] irSamples = new double[1024];
    static List<Bitmap> bitmaps = new ArrayList<>();
    public static boolean imageFlag = false;
    /**
     * Used both as the offset of the first entry and as the number of trailing bytes excluded from
     * the entry loop.
     */
    private static short headerSize = 4;
    public static int messageCount = 0;
    /**
     * Per-client byte stride between sample entries, refreshed on every received packet.
     */
    static short[] packetStep = new short[SensorCodes.slotCount];
    static ArrayList<Integer> lostPackets = new ArrayList<>();
    static boolean statusFlag = false;
    /**
     * Set once the matching sensor's data has been displayed for a client, and read later to
     * choose that client's charging threshold; no shown code clears them.
     */
    public static boolean[] chargingAlcohol = new boolean[SensorCodes.slotCount];
    public static boolean[] chargingIri = new boolean[SensorCodes.slotCount];
    public static boolean[] chargingCo2 = new boolean[SensorCodes.slotCount];
    public static int[] clientValues = new int[SensorCodes.slotCount];
    public static float[] clientReadings = new float[SensorCodes.slotCount];

    /**
     * Big-endian unsigned 16-bit join. Masking with 255 stops sign extension, so msb -1 (0xFF) and
     * lsb 0x10 give 65296, not a negative value. Callers cast to short when they need the signed
     * reading.
     */
    public static int combineBytes(byte msb, byte lsb) {
        return ((msb & 255) << 8) | (lsb & 255);
    }

    /**
     * Besides formatting, this marks the client's sensor type for the CO2, alcohol and IRI cases,
     * which changes how later POWER_CHARGING values are labelled.
     */
    private static String buildDisplayText(short sensorId, float[] rowData, int client, byte[] bytes) {
        String displayData;
        switch (sensorId) {
            case SensorCodes.TEMP_HUMI:
                displayData = "Temp: " + rowData[0] + "\nHumi: " + rowData[1] + "\n";
                break;
            case SensorCodes.CO:
                displayData = "CO:\n" + rowData[0];
                break;
            case SensorCodes.CO2:
                chargingCo2[client] = true;
                displayData = "CO2:\n" + rowData[0];
                break;
            case SensorCodes.SPO2:
                displayData = "SpO2: " + rowData[4] + "\nHR: " + rowData[5] + "\nPG: " + ((int) rowData[6]) + "%";
                break;
            case SensorCodes.ALCOHOL:
                chargingAlcohol[client] = true;
                displayData = "Alcohol:\n" + rowData[0];
                break;
            case SensorCodes.PIR:
                // Multiplying by 100, truncating to int and dividing back keeps two decimals
                // toward zero, e.g. 3.14159 becomes 3.14.
                displayData = "PIR:\n" + (((int) (rowData[0] * 100.0f)) / 100.0f);
                break;
            case SensorCodes.IRD:
                displayData = "IrD:\n" + rowData[0];
                break;
            case SensorCodes.IRI:
                chargingIri[client] = true;
                displayData = "IRI:" + rowData[0] + "%";
                break;
            case SensorCodes.MIC:
                displayData = "dB: " + rowData[0] + "\nMax: " + rowData[1] + "\nAvg: " + rowData[2];
                break;
            case SensorCodes.ATMOSPHERE:
                displayData = "Pressure:\n" + rowData[0] + "\nTemp:\n" + (((int) (rowData[1] * 100.0f)) / 100.0f);
                break;
            case SensorCodes.PRESSURE:
                displayData = "Pressure: " + rowData[0];
                break;
            case SensorCodes.UV:
                displayData = "UV: " + rowData[2];
                break;
            case SensorCodes.USD:
                displayData = "USD:\n" + rowData[0];
                break;
            case SensorCodes.IMU:
                displayData = "GryoX: " + rowData[0] + "\nGryoY: " + rowData[1] + "\nGryoZ: " + rowData[2];
                break;
            case SensorCodes.POWER_PERCENTAGE:
                displayData = ((int) rowData[0]) + " %";
                break;
            case SensorCodes.COLOR:
                displayData = "Red: " + ((int) rowData[0]) + "\nGreen: " + ((int) rowData[1]) + "\nBlue: " + ((int) rowData[2]);
                break;
            // The threshold depends on the sensor type flagged first, checked in this order:
            // alcohol or CO2 use -320, IRI uses -40 and others use 0. A value at or above it gets
            // the charging label, otherwise the not-charging label.
            case SensorCodes.POWER_CHARGING:
                if (chargingAlcohol[client]) {
                    if (rowData[0] >= -320.0f) {
                        displayData = "充電中";
                        break;
                    } else {
                        displayData = "未充電";
                        break;
                    }
                } else if (chargingCo2[client]) {
                    if (rowData[0] >= -320.0f) {
                        displayData = "充電中";
                        break;
                    } else {
                        displayData = "未充電";
                        break;
                    }
                } else if (chargingIri[client]) {
                    if (rowData[0] >= -40.0f) {
                        displayData = "充電中";
                        break;
                    } else {
                        displayData = "未充電";
                        break;
                    }
                } else if (rowData[0] >= 0.0f) {
                    displayData = "充電中";
                    break;
                } else {
                    displayData = "未充電";
                    break;
                }
            default:
                // Unknown sensor ids fall through to the not-charging label rather than an empty
                // string.
                displayData = "未充電";
                break;
        }
        return displayData;
    }

    /**
     * Decodes the raw resource as RGB_565, two bytes per pixel, and clears imageFlag before
     * assigning the bitmap.
     */
    public static void loadButtonImage(Context ctx, ImageButton imgBtn, int id) {
        imageFlag = false;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        imgBtn.setImageBitmap(BitmapFactory.decodeStream(ctx.getResources().openRawResource(id), null, opt));
    }

    public static void loadImage(Context ctx, ImageView imgView, int id) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio.
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setImageBitmap(BitmapFactory.decodeStream(ctx.getResources().openRawResource(id), null, opt));
    }

    /**
     * Resets every running SpO2 statistic so a new measurement does not mix with the previous one.
     */
    private static void initSpo2(int client, byte[] bytes) {
        Log.i("DataTransform", "SpO2 Initial");
        sampleCount = 0;
        irRatio = 0.0f;
        redRatio = 0.0f;
        spo2 = 0.0f;
        heartRate = 0.0f;
        redDc = 0.0f;
        redAc = 0.0f;
        irDc = 0.0f;
        irAc = 0.0f;
        redSum = 0.0f;
        redMax = 0.0f;
        redMin = 0.0f;
        irSum = 0.0f;
        irMax = 0.0f;
        irMin = 0.0f;
        // Bytes 2–3 hold the announced sample count big-endian, e.g. 0x01, 0x00 gives 256; a frame
        // shorter than four bytes yields 0, which makes parseSpo2Entry ignore all entries.
        totalCount = bytes.length > 3 ? combineBytes(bytes[2], bytes[3]) : 0;
        irSamples = new double[totalCount];
        for (int i = 0; i < irSamples.length; i++) {
            irSamples[i] = 0.0d;
        }
        Log.d("DataTransform", "TransformSpO2_first SpO2TotalCount:" + totalCount);
    }

    /**
     * Works on the frame as hex text, two characters per byte, with the frame sequence number in
     * characters 4–8.
     */
    public static void handleSpo2Frame(String data, byte[] bytes) {
        if (data.equals("F1A0080000000000000000000000000000000000")) {
            initSpo2(100, bytes);
        } else if (!data.substring(8, 36).equals("00000000000000000000000000000000") || sampleCount >= 3) {
            // On a sequence gap, sampleCount jumps forward to the received number and each skipped
            // frame is counted as lost. For example, expecting 5 and receiving 8 adds 3 lost
            // frames and sets sampleCount to 8. A smaller number leaves the loop count at zero or
            // below, so nothing is skipped.
            if (Integer.parseInt(data.substring(4, 8), 16) != sampleCount) {
                for (int i = 0, lost = Integer.parseInt(data.substring(4, 8), 16) - sampleCount; i < lost; i++) {
                    lostCount++;
                    sampleCount++;
                    lostSequence += data.substring(4, 8) + " ";
                }
                Log.e("DataTransform", "Lost:" + lostCount + "  SpO2count:" + sampleCount + "  value:" + data.substring(4, 4));
            }
            decoded = SignalProcessor.parseSignedPair(SignalProcessor.decodeHexDigits(data, 13, 8));
            // After this increment, an even count means an IR frame and an odd count a red frame.
            sampleCount++;
            // Even frames carry IR samples, odd frames red samples
            if (sampleCount % 2 == 0) {
                sampleRows[0][2] = SignalProcessor.scaleRawSample(decoded[0]);
                sampleRows[0][3] = SignalProcessor.scaleRawSample(decoded[1]);
                irSum += sampleRows[0][2];
                // Count 2 is the first IR frame, so it seeds max and min.
                if (sampleCount == 2) {
                    irMax = sampleRows[0][2];
                    irMin = sampleRows[0][2];
                }
                if (irMax < sampleRows[0][2]) {
                    irMax = sampleRows[0][2];
                }
                if (irMin > sampleRows[0][2]) {
                    irMin = sampleRows[0][2];
                }
                // The red statistics here come from the preceding odd frame, so each IR frame
                // updates the SpO2 estimate from both channels.
                redAc = SignalProcessor.normalizeDifference(redMax, redMin);
                redDc = SignalProcessor.divideByHalfCount(redSum, (sampleCount / 2) + 1);
                irAc = SignalProcessor.normalizeDifference(irMax, irMin);
                irDc = SignalProcessor.divideByHalfCount(irSum, (sampleCount / 2) + 1);
                irRatio = irAc / irDc;
                redRatio = redAc / redDc;
                // Count 2 maps to slot 0 and count 4 to slot 1, one slot per IR frame; the bounds
                // check stops writes past the size set by initSpo2.
                int irIndex = (sampleCount / 2) - 1;
                if (irIndex >= 0 && irIndex < irSamples.length) {
                    irSamples[irIndex] = sampleRows[0][2];
                    if (sampleRows[0][2] == 0.0f) {
                        irSamples[irIndex] = 0.0d;
                    }
                }
                // Slot 0 is then zeroed on every IR frame, so the first IR sample is never passed
                // to the rate estimate.
                if (irSamples.length > 0) {
                    irSamples[0] = 0.0d;
                }
                // Truncated to two decimals, e.g. 97.468 becomes 97.46.
                sampleRows[0][4] = spo2 = ((int) (SignalProcessor.computeScaledReading(redRatio, irRatio) * 100.0f)) / 100.0f;
                heartRate = 0.0f;
                sampleRows[0][5] = 0.0f;
                // Column 6 here is the number of IR frames so far, not a percentage.
                sampleRows[0][6] = sampleCount / 2;
                if (sampleCount == totalCount) {
                    // The rate is truncated to one decimal, e.g. 72.46 becomes 72.4; an estimate
                    // of exactly 0 is then replaced by 20.
                    heartRate = ((int) (SignalProcessor.estimateRatePerMinute(irSamples) * 10.0d)) / 10.0f;
                    sampleRows[0][5] = heartRate;
                    Log.e("DataTransform", "SpO2count: " + sampleCount + " SpO2Data: " + spo2 + " HeartRateData: " + heartRate);
                    if (heartRate == 0.0f) {
                        heartRate = 20.0f;
                        sampleRows[0][5] = 20.0f;
                    }
                }
                // Refreshes whichever SpO2 screen is open, preferring the 2_1 variant. Returning
                // here keeps the red branch below from running on IR frames.
                if (SpO2ViewActivity_2_1.activity != null) {
                    SpO2ViewActivity_2_1.showData();
                    return;
                } else if (SpO2ViewActivity.activity != null) {
                    SpO2ViewActivity.showData();
                    return;
                } else {
                    return;
                }
            }
            // Scales the raw value by 1.2 / 2^21, so 2^20 becomes 0.6.
            sampleRows[0][0] = decoded[0] * 1.2f / (float) Math.pow(2, 21);
            sampleRows[0][1] = decoded[1] * 1.2f / (float) Math.pow(2, 21);
            redSum += sampleRows[0][0];
            // Count 1 is the first red frame, so it seeds max and min.
            if (sampleCount == 1) {
                redMax = sampleRows[0][0];
                redMin = sampleRows[0][0];
            }
            if (redMax < sampleRows[0][0]) {
                redMax = sampleRows[0][0];
            }
            if (redMin > sampleRows[0][0]) {
                redMin = sampleRows[0][0];
            }
        }
    }

    // Parses one SpO2 sample entry at byte index k for the given client
    public static void parseSpo2Entry(String hexString, byte[] bytes, int k, int client) {
        // Requires the two index bytes at k and k+1, plus 24 hex characters after them, starting
        // at character k*2+4 of the hex text. An empty hex string always fails this check.
        if (k < 0 || k + 1 >= bytes.length || hexString.length() < (k * 2) + 4 + 24) {
            return;
        }
        // Reads the entry's own sample index, big-endian, cast to a signed short.
        short sampleIndex = (short) combineBytes(bytes[k],
                bytes[k + 1]);

        // Only do this section if not reached the end point
        if (totalCount > sampleCount && sampleCount < irSamples.length) {

            // If the index is not found as expected then we must have lost some data packets
            if (sampleIndex != sampleCount) {

                // Record the expected index as lost
                lostPackets.add(sampleCount);
            }

            // Get the integer values for the red and ir sensors by decoding the hexadecimal
            // extracted from the byte array.
            decoded = SignalProcessor.parseFourWordValues(SignalProcessor.decodeHexDigits(hexString, 24, (k * 2) + 4));

            // Scale the raw values
            sampleRows[client][0] = decoded[0] * 1.2f / (float) Math.pow(2, 21);
            sampleRows[client][1] = decoded[1] * 1.2f / (float) Math.pow(2, 21);
            sampleRows[client][2] = SignalProcessor.scaleRawSample(decoded[2]);
            sampleRows[client][3] = SignalProcessor.scaleRawSample(decoded[3]);

            // Add the current red and ir values to their running totals
            redSum += sampleRows[client][0];
            irSum += sampleRows[client][2];

            // On the first sample, initialise the max / min to the current values
            if (sampleCount == 0) {
                redMax = sampleRows[client][0];
                redMin = sampleRows[client][0];
                irMax = sampleRows[client][2];
                irMin = sampleRows[client][2];
            }

            // If the current values are above/below the max/min update the max/min values
            if (redMax < sampleRows[client][0]) {
                redMax = sampleRows[client][0];
            }
            if (redMin > sampleRows[client][0]) {
                redMin = sampleRows[client][0];
            }
            if (irMax < sampleRows[client][2]) {
                irMax = sampleRows[client][2];
            }
            if (irMin > sampleRows[client][2]) {
                irMin = sampleRows[client][2];
            }

            // Calculate the peak-to-peak and average values and their ratios
            redAc = SignalProcessor.normalizeDifference(redMax, redMin);
            // Both averages use sampleCount + 1, the number of samples including the current one.
            redDc = SignalProcessor.divideByHalfCount(redSum, sampleCount + 1);
            irAc = SignalProcessor.normalizeDifference(irMax, irMin);
            irDc = SignalProcessor.divideByHalfCount(irSum, sampleCount + 1);
            irRatio = irAc / irDc;
            redRatio = redAc / redDc;

            // Store the current ir value for the heart rate estimate
            irSamples[sampleCount] = sampleRows[client][2];
            if (sampleRows[client][2] == 0.0f) {
                irSamples[sampleCount] = 0.0d;
            }

            // Calculate the spo2 value and round to 2 decimal places
            spo2 = ((int) (SignalProcessor.computeScaledReading(redRatio, irRatio) * 100.0f)) / 100.0f;

            // Store the spo2 value in the client's output row
            sampleRows[client][4] = spo2;

            // Reset heart rate until all samples are received
            heartRate = 0.0f;
            sampleRows[client][5] = 0.0f;

            // Progress in percent of the total sample count
            sampleRows[client][6] = (int) (((float) sampleCount / (totalCount - 1.0f)) * 100.0f);

            // On the last sample, calculate the heart rate
            if (sampleCount == totalCount - 1) {

                // Calculate the heart rate from the array of ir values
                heartRate = ((int) (SignalProcessor.estimateRatePerMinute(irSamples) * 10.0d)) / 10.0f;
                sampleRows[client][5] = heartRate;

                // Clear the client's running flags
                WiFiControlActivity.sensorStarted[client] = false;
                MainTabActivity.device_start[client] = false;

                // Clear the delay flag
                WifiServerThread.delayStatus[0] = false ;
                Log.d("DataTransform", "SpO2count:" + sampleRows[client][6] + " SpO2Data:" + spo2 + " HeartRateData:" + heartRate + " IR:" + irRatio + " RED:" + redRatio + " RawIRdata[0]" + irSamples[0] + " RawIRdata[1]" + (irSamples.length > 1 ? irSamples[1] : 0.0d));
            }

            // Increase the value used for sample count
            sampleCount++ ;
        }
    }

    // Dispatches a sample entry by its sensor type
    private static void dispatchSpo2(String hexString, byte[] bytes, int k, int sensorId, int client) {
        // The display update runs after every SpO2 entry, even when parseSpo2Entry ignored it, so
        // the screen then shows the last stored row.
        switch (sensorId) {
            case SensorCodes.SPO2:
                parseSpo2Entry(hexString, bytes, k, client);
                MainTabActivity.updateSensorData(SensorCodes.SPO2, client, buildDisplayText(SensorCodes.SPO2, sampleRows[client], client, bytes), sampleRows[client]);
                return;
            default:
                return;
        }
    }

    public static void setPowerPercent(byte[] bytes) {
        // Byte 6 is signed, so a raw value above 127 appears negative.
        powerPercent = bytes[6];
        Log.d("DataTransform", "Power Percentage:" + powerPercent);
    }

    /**
     * Routes on the header bytes. 0xA1 with the SpO2 id starts a measurement, 0x81 0xAA followed
     * by a power code carries battery data, and 0xA2 or 0xA3 carry sample entries.
     */
    public static void onDataReceived(byte[] bytes, int client, int count) {
        Log.i("DataTransform", "mClient:" + client + " values[0]:" + ((int)bytes[0]) + " values[1]:" + ((int)bytes[1]));
        messageCount++;
        // Must be positive, or the entry loop below never advances.
        packetStep[client] = SensorCodes.lengthOf(SensorCodes.findKnownCode(SensorCodes.frames.get(client)));
        int k;
        if ((bytes[0] == -95) && bytes[1] == SensorCodes.SPO2) {
            initSpo2(client, bytes);
        } else if ((bytes[0] == -127) && bytes[1] == -86 && bytes[3] == SensorCodes.POWER_PERCENTAGE) {
            sampleRows[client][0] = bytes[6];
            MainTabActivity.updateSensorData(SensorCodes.POWER_PERCENTAGE, client, buildDisplayText(SensorCodes.POWER_PERCENTAGE, sampleRows[client], client, bytes), sampleRows[client]);
        } else if ((bytes[0] == -127) && bytes[1] == -86 && bytes[3] == SensorCodes.POWER_CHARGING) {
            // Bytes 5–6 as a signed 16-bit value, e.g. 0xFE, 0xC0 gives -320, which reaches the
            // alcohol and CO2 charging threshold.
            sampleRows[client][0] = (short) combineBytes(bytes[5],
                    bytes[6]);
            MainTabActivity.updateSensorData(SensorCodes.POWER_CHARGING, client, buildDisplayText(SensorCodes.POWER_CHARGING, sampleRows[client], client, bytes), sampleRows[client]);
        } else if (bytes[0] == -93 || bytes[0] == -94) {
            String dataPathWiFi = "";
            if (bytes[1] == SensorCodes.SPO2) {

                // Convert the packet bytes to a hex string
                StringBuilder sb = new StringBuilder(bytes.length);
                for (byte b : bytes) {

                    // For each byte in the array add the corresponding string to the stringBuilder
                    sb.append(String.format("%02X", b));
                }

                dataPathWiFi = sb.toString();
                // Walks entries from offset 4 while k < count - 4. With count 36 and stride 14,
                // entries start at 4 and 18, and 32 is excluded.
                for (k = headerSize; k < count - headerSize; k += packetStep[client]) {
                    // Pass the hex string of the packet along with each entry
                    dispatchSpo2(dataPathWiFi, bytes, k, bytes[1], client);
                }
            } else {
                // Without the hex text, any entry that reaches parseSpo2Entry returns at its
                // length check; here bytes[1] is not the SpO2 id, so dispatchSpo2 ignores the
                // entry anyway.
                for (k = headerSize; k < count - headerSize; k += packetStep[client]) {
                    dispatchSpo2("", bytes, k, bytes[1], client);
                }
            }
        }
    }

    /**
     * Uses the same thresholds as the POWER_CHARGING display, but picks them by the BLE screen's
     * current sensor id and stores the result in the shared charging flag.
     */
    public static void updateCharging(byte[] bytes, String name) {
        Log.e("DataTransform", "PowerChargingStatus:" + charging + " Voltage:" + ((short) ((bytes[5] << 8) | (bytes[6] & 255))));
        if (BLEControlActivity.sensorId == SensorCodes.ALCOHOL) {
            int totalPower = (bytes[5] << 8) | (bytes[6] & 255);
            Log.e("DataTransform", "Power Current:" + totalPower);
            // The short cast discards the sign-extended upper bits, giving the same signed value
            // as combineBytes cast to short; e.g. 0xFF, 0x9C is -100, which counts as charging for
            // alcohol.
            if (((short) totalPower) >= -320) {
                charging = true;
            } else {
                charging = false;
            }
        } else if (BLEControlActivity.sensorId == SensorCodes.CO2) {
            if (((short) ((bytes[5] << 8) | (bytes[6] & 255))) >= -320) {
                charging = true;
            } else {
                charging = false;
            }
        } else if (BLEControlActivity.sensorId == SensorCodes.IRI) {
            if (((short) ((bytes[5] << 8) | (bytes[6] & 255))) >= -40) {
                charging = true;
            } else {
                charging = false;
            }
        } else if (((short) ((bytes[5] << 8) | (bytes[6] & 255))) >= 0) {
            charging = true;
        } else {
            charging = false;
        }
    }

    /**
     * Two hex characters make one byte, e.g. "7FA0" gives {127, -96}. A trailing odd character is
     * dropped because the array length is len / 2.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[(len / 2)];
        for (int i = 0; i < len - 1; i += 2) {
            int d = (Character.digit(s.charAt(i), 16) << 4) | Character.digit(s.charAt(i + 1), 16);
            if (d > 127) {
                d = (byte) (d - 256);
            }
            data[i / 2] = (byte) d;
        }
        return data;
    }

    /**
     * Returns the live row for slot 0 rather than a copy, so later packets change what the caller
     * holds.
     */
    public static float[] getSamples() {
        return sampleRows[0];
    }

    /**
     * Fills a 20-slot packet: slot 0 is the sensor id, slot 1 the message type and slots 2–19 up
     * to 18 device-id bytes. Type 1 carries bytes 0–17 and type 2 carries bytes from 18 onward.
     * For a 25-byte id, type 2 places bytes 18–24 in slots 2–8. Any other type returns all zeros.
     */
    public static short[] buildPacket(int messageType, String deviceId, byte sensorId) {
        short[] data = new short[20];
        byte[] deviceIdBytes = deviceId.getBytes(Charset.forName("UTF-8"));
        int i;
        if (messageType == 1 && deviceIdBytes.length <= 18) {
            data[0] = sensorId;
            data[1] = 1;
            for (i = 0; i < deviceIdBytes.length; i++) {
                // UTF-8 bytes are widened as signed values, so bytes at or above 0x80 become
                // negative shorts.
                data[i + 2] = deviceIdBytes[i];
            }
        } else if (messageType == 1) {
            data[0] = sensorId;
            data[1] = 1;
            for (i = 0; i < 18; i++) {
                data[i + 2] = deviceIdBytes[i];
            }
        } else if (messageType == 2) {
            data[0] = sensorId;
            data[1] = 2;
            // If the id has 18 bytes or fewer, this loop does not run and only the two header
            // slots are set.
            for (i = 0; i < deviceIdBytes.length - 18; i++) {
                data[i + 2] = deviceIdBytes[i + 18];
            }
        }
        return data;
    }
}
