/*
 * Turns raw sensor data into numbers. estimateRatePerMinute runs two passes of windowed standard
 * deviation over a 1024-sample IR buffer, then normalizes and smooths the result. It then counts
 * local minima, and their spacing gives the rate. decodeHexDigits turns ASCII hex pairs into
 * one-character strings, and parseSignedPair and parseFourWordValues build signed 24-bit values
 * from string arrays of that kind; the float helpers scale or combine readings. The working arrays
 * and decodedDigits are static, so concurrent calls clobber each other.
 */
package tw.org.raldetec.common;

import java.util.Arrays;

public class SignalProcessor {

  /**
   * Holds the array most recently built by decodeHexDigits; each call replaces it with a new one.
   */
  static String[] decodedDigits;

  /**
   * Window length for both standard-deviation passes; with 1024 samples the first pass yields 874
   * values and the second 724.
   */
  static int windowSize = 150;
  static int sampleCount = 1024;
  static int rateScale = 100;

  /**
   * Rows are window offsets; only the first 150 columns of a row are written, and the second pass
   * reuses the matrix after zeroing it.
   */
  static double[][] distanceMatrix = new double[sampleCount - windowSize][sampleCount];

  static double runningSum = 0;

  static double[] stdDevs = new double[sampleCount - windowSize];

  static double runningSquare = 0;

  static double[] squaredDiffs = new double[sampleCount];

  static int index = 0;

  /**
   * irSamples needs at least sampleCount entries, since the first pass reads up to index 873 + 149
   * = 1022. All working arrays are shared statics, so two calls must not overlap.
   */
  public static double estimateRatePerMinute(double irSamples[]) {
    index = 0;
    // Each offset compares the first 150 samples with the 150 starting at index and takes the mean
    // of those differences. It then stores their sample standard deviation, divided by 149, in
    // place of the mean.
    while (index < sampleCount - windowSize) {
      for (int j = 0; j < windowSize; j++) {
        distanceMatrix[index][j] = irSamples[j] - irSamples[index + j];
        runningSum = runningSum + distanceMatrix[index][j];
      }

      stdDevs[index] = runningSum / windowSize;

      // Resets the shared accumulator so the next window starts from zero; runningSquare is reset
      // the same way below.
      runningSum = 0;

      for (int j = 0; j < windowSize; j++) {
        squaredDiffs[j] = Math.pow((Math.abs(distanceMatrix[index][j] - stdDevs[index])), 2);

        runningSquare = runningSquare + squaredDiffs[j];
      }
      stdDevs[index] = Math.sqrt(runningSquare / (windowSize - 1));

      runningSquare = 0;
      index++;
    }

    double x[] = new double[sampleCount - windowSize - windowSize];
    // Clears the first pass's scratch state so the same procedure can run again on stdDevs.
    Arrays.fill(squaredDiffs, 0.0d);

    runningSum = 0;
    runningSquare = 0;
    for (int p = 0; p < sampleCount - windowSize; p++) {
      for (int q = 0; q < sampleCount; q++) {
        distanceMatrix[p][q] = 0;
      }
    }
    index = 0;
    // Repeats the windowed standard deviation over stdDevs instead of the samples, reading up to
    // index 723 + 149 = 872 of its 874 entries.
    while (index < sampleCount - windowSize - windowSize) {
      for (int j = 0; j < windowSize; j++) {
        distanceMatrix[index][j] = stdDevs[j] - stdDevs[index + j];
        runningSum = runningSum + distanceMatrix[index][j];
      }

      x[index] = runningSum / windowSize;

      runningSum = 0;

      for (int j = 0; j < windowSize; j++) {
        squaredDiffs[j] = Math.pow((Math.abs(distanceMatrix[index][j] - x[index])), 2);
        runningSquare = runningSquare + squaredDiffs[j];

      }
      x[index] = Math.sqrt(runningSquare / (windowSize - 1));

      runningSquare = 0;
      index++;
    }

    double y[] = new double[sampleCount - windowSize - windowSize];
    double sum = 0;
    y[0] = 1;
    // y[n] divides x[n] by the absolute value of x[1..n] summed and divided by n + 1, with x[0]
    // outside the sum. For n = 1 and a positive x[1], that is x[1] / (x[1] / 2) = 2. The inner
    // loop costs about 262,000 additions.
    for (int n = 1; n < (sampleCount - windowSize - windowSize); n++) {

      for (int k = 1; k <= n; k++) {
        sum = sum + x[k];
      }
      y[n] = (x[n] / Math.abs(sum / (n + 1)));
      sum = 0;
    }

    double movingAverage[] = new double[sampleCount - windowSize - windowSize];
    double countDiff[] = new double[200];
    double allDiff = 0;

    // Index 0 keeps y[0], index 1 averages three points, indexes 2 to 721 average five centered
    // points, and 722 and 723 keep the 0 they were created with.
    movingAverage[0] = y[0];
    movingAverage[1] = ((y[0] + y[1] + y[2])/ 3);    

    for (int q = 2; q < (sampleCount - windowSize - windowSize - 2); q++) {
      movingAverage[q] = ((y[q-2] + y[q-1] + y[q] + y[q+1] + y[q+2]) / 5);
    }

    // The forward difference works in place going upward because entry i + 1 is read before the
    // next step overwrites it; entries 721 to 723 keep their smoothed values.
    for (int i = 0; i < (sampleCount - windowSize - windowSize - 3); i++) {
      movingAverage[i] = movingAverage[i + 1] - movingAverage[i];
    }
    // Reducing each slope to its sign makes the next difference equal 2 only where the slope goes
    // from -1 to +1.
    for (int l = 0; l < (sampleCount - windowSize - windowSize); l++) {
      if (movingAverage[l] > 0) {
        movingAverage[l] = 1;
      } else if (movingAverage[l] == 0) {
        movingAverage[l] = 0;
      } else {
        movingAverage[l] = -1;
      }
    }

    // Differences of adjacent signs fall in -2 to 2; index 723 keeps its sign value.
    for (int i = 0; i < (sampleCount - windowSize - windowSize - 1); i++) {
      movingAverage[i] = movingAverage[i + 1] - movingAverage[i];
    }

    // a value of 2 marks a local minimum of the smoothed signal
    int peakCount = 0;
    for (int z = 0; z < (sampleCount - windowSize - windowSize); z++) {
      if (movingAverage[z] == 2) {
        // countDiff holds 200 entries, so more than 200 minima throw
        // ArrayIndexOutOfBoundsException.
        countDiff[peakCount] = z;
        peakCount = peakCount + 1;
      }
    }
    int onlyGt60 = 0;
    // Only gaps longer than 60 samples count toward the average. The last gap is left out: the
    // smoothed signal's last two entries stay 0, which puts a false minimum at index 720 whenever
    // the signal falls there.
    for (int v = 0; v < (peakCount - 2); v++) {
      // Each minimum index is overwritten with the gap to the next one: minima at 100, 190, 260
      // and 330 give the counted gaps 90 and 70.
      countDiff[v] = countDiff[v + 1] - countDiff[v];
      if (countDiff[v] > 60) {
        allDiff = allDiff + countDiff[v];
        onlyGt60++;
      }
    }

    // Equals 60 * rateScale * onlyGt60 / allDiff: gaps of 90 and 70 average 80, so 60 / 0.8 = 75.
    // With fewer than three minima or no gap over 60, both terms are 0 and the result is NaN.
    double bpmEst =
        ((1 /
            ((allDiff / onlyGt60) /
                rateScale)))
            * 60;

    return bpmEst;

  }

  public static float scaleRawSample(float raw) {

    // Scales by 1.2 / 2^21 and rounds to 8 decimals. A raw value of 2^20 gives 0.6.
    float scaled = (float) (raw * 1.2 / (float) Math.pow(2, 21));

    scaled = Math.round(scaled * 100000000) / (float) 100000000;

    return scaled;

  }

  public static float normalizeDifference(float max, float min) {
    // For example, max 1.0 and min 0 give 0.70710678.
    float difference = (max - min) / (float) Math.sqrt(2);
    difference = Math.round(difference * 100000000) / (float) 100000000;
    return difference;
  }

  public static float divideByHalfCount(float sum, int count) {
    // count / 2 is integer division: count = 5 divides by 2. A count of 0 or 1 divides by 0,
    // giving infinity or NaN.
    return sum / (count / 2);

  }

  public static int[] parseSignedPair(String[] hexTable) {
    int ir = 0;
    int red = 0;
    String irHex = "";
    String redHex = "";

    // Red comes from entries 0 to 5 and IR from 7 to 12, so entry 6 is skipped and hexTable needs
    // at least 13 entries.
    for (int m = 0; m < 6; m++) {
      redHex = redHex + hexTable[m];
      irHex = irHex + hexTable[m + 7];
    }

    // A null entry concatenates as the text null, which pushes the length past 6 and zeroes both
    // values; an empty group instead makes parseInt throw NumberFormatException.
    if ((redHex == null || irHex == null) || ((redHex.length() > 6) || (irHex.length() > 6))) {
      red = 0;
      ir = 0;
    } else {
      red = Integer.parseInt(redHex, 16);
      ir = Integer.parseInt(irHex, 16);

      // sign-extend 24-bit values
      if (Integer.parseInt(redHex.substring(0, 1), 16) >= 8) {
        // Subtracting 2^24 maps 800000 to -8388608 and FFFFFF to -1.
        red = red - 16777216;
      }
      if (Integer.parseInt(irHex.substring(0, 1), 16) >= 8) {

        ir = ir - 16777216;
      }

    }

    return new int[] {red, ir};
  }

  // Decodes ASCII hex pairs starting at offset j into single characters.
  public static String[] decodeHexDigits(String splitHex, int selectedLength, int j) {
    decodedDigits = null;
    decodedDigits = new String[selectedLength];

    // splitHex needs at least j + 2 * selectedLength characters. Only the listed uppercase pairs
    // match; any other pair, lowercase 2c included, leaves that element null.
    for (int i = 0; i < (selectedLength); i++) {
      if (splitHex.substring(j, j + 2).equals("30")) {
        decodedDigits[i] = "0";
      } else if (splitHex.substring(j, j + 2).equals("31")) {
        decodedDigits[i] = "1";
      } else if (splitHex.substring(j, j + 2).equals("32")) {
        decodedDigits[i] = "2";
      } else if (splitHex.substring(j, j + 2).equals("33")) {
        decodedDigits[i] = "3";
      } else if (splitHex.substring(j, j + 2).equals("34")) {
        decodedDigits[i] = "4";
      } else if (splitHex.substring(j, j + 2).equals("35")) {
        decodedDigits[i] = "5";
      } else if (splitHex.substring(j, j + 2).equals("36")) {
        decodedDigits[i] = "6";
      } else if (splitHex.substring(j, j + 2).equals("37")) {
        decodedDigits[i] = "7";
      } else if (splitHex.substring(j, j + 2).equals("38")) {
        decodedDigits[i] = "8";
      } else if (splitHex.substring(j, j + 2).equals("39")) {
        decodedDigits[i] = "9";
      } else if (splitHex.substring(j, j + 2).equals("41")) {
        decodedDigits[i] = "A";
      } else if (splitHex.substring(j, j + 2).equals("42")) {
        decodedDigits[i] = "B";
      } else if (splitHex.substring(j, j + 2).equals("43")) {
        decodedDigits[i] = "C";
      } else if (splitHex.substring(j, j + 2).equals("44")) {
        decodedDigits[i] = "D";
      } else if (splitHex.substring(j, j + 2).equals("45")) {
        decodedDigits[i] = "E";
      } else if (splitHex.substring(j, j + 2).equals("46")) {
        decodedDigits[i] = "F";
      } else if (splitHex.substring(j, j + 2).equals("2C")) {
        decodedDigits[i] = ",";
      } else if (splitHex.substring(j, j + 2).equals("00")) {
        decodedDigits[i] = "null null null null";
      }
      j += 2;

    }
    return decodedDigits;
  }

  /**
   * An irRatio of 0 makes the float division give infinity or NaN rather than throwing.
   */
  public static float computeScaledReading(float redRatio, float irRatio) {
    // For example, redRatio 2 and irRatio 1 give 110 - 50 = 60.
    return 110 - ((redRatio / irRatio) * 25);
  }

  public static int[] parseFourWordValues(String[] hexStr) {
    int forRedDec = 0, forIrDec = 0, forGreenDec = 0, forYellowDec = 0;
    String forRed = "", forIr = "", forGreen = "", forYellow = "";

    // Four consecutive groups of six entries, 0-5, 6-11, 12-17 and 18-23, so hexStr needs at least
    // 24 entries.
    for (int i = 0; i < 6; i++) {
      forRed = forRed + hexStr[i];
      forIr = forIr + hexStr[i + 6];
      forGreen = forGreen + hexStr[i + 12];
      forYellow = forYellow + hexStr[i + 18];
    }
    // A null entry concatenates as the text null, and removing that text drops it; a group left
    // empty then makes parseInt throw NumberFormatException.
    String red = forRed.replace("null", "");
    String ir = forIr.replace("null", "");
    String green = forGreen.replace("null", "");
    String yellow = forYellow.replace("null", "");

    // Any one group longer than 6 characters zeroes all four values, not only its own.
    if (red.length() > 6 || ir.length() > 6 || green.length() > 6 || yellow.length() > 6) {
      forRedDec = 0;
      forIrDec = 0;
      forGreenDec = 0;
      forYellowDec = 0;
    } else {
      forRedDec = Integer.parseInt(red, 16);
      forIrDec = Integer.parseInt(ir, 16);
      forGreenDec = Integer.parseInt(green, 16);
      forYellowDec = Integer.parseInt(yellow, 16);

      // sign-extend 24-bit values; a group that lost digits is not one
      if (red.length() == 6 && Integer.parseInt(red.substring(0, 1), 16) >= 8) {
        forRedDec = forRedDec - 16777216;
      }

      if (ir.length() == 6 && Integer.parseInt(ir.substring(0, 1), 16) >= 8) {
        forIrDec = forIrDec - 16777216;
      }

      if (green.length() == 6 && Integer.parseInt(green.substring(0, 1), 16) >= 8) {
        forGreenDec = forGreenDec - 16777216;
      }

      if (yellow.length() == 6 && Integer.parseInt(yellow.substring(0, 1), 16) >= 8) {
        forYellowDec = forYellowDec - 16777216;
      }

    }

    return new int[] {forRedDec, forIrDec, forGreenDec, forYellowDec};
  }

}
