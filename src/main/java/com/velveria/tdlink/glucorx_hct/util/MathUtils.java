/*
 * Stateless numeric helpers: percent ratios and percent strings, locale-aware parsing and
 * formatting, feet-inch and centimetre conversion, an in-place ascending quicksort for int and
 * float arrays, and decimal rounding. convertPercentToInt relies on the US-style output of
 * convertPercentToString, and convertImperialToMetric relies on round.
 */
package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class MathUtils {
    public static final String PATTERN_1 = "###";
    public static final String PATTERN_2 = "#0.0";
    public static final String PATTERN_3 = "##";
    public static final String PATTERN_4 = "##0.0";
    public static final String PATTERN_5 = "#0.00";

    /**
     * Returns a fraction, not a value times 100: 25 and 200 give 0.125. A zero or negative
     * argument returns 0.0 instead of dividing.
     */
    public static double calcPercent(double percent, double total){
        double result = 0.0;
        if(!(percent <= 0)&&!(total <= 0)){
            result = percent / total;
        }
        return result;
    }
    /**
     * Both steps floor. 12.5 with no decimals formats as "1,250", and the comma is stripped before
     * parsing, giving 1250. With 2 places, 0.12349 gives "12.34", then 12.
     */
    public static int convertPercentToInt(double percent, int decimalPlaces){
        String percentValue = convertPercentToString(percent, decimalPlaces, false);
        return (int) Math.floor(Double.parseDouble(percentValue.replace(",", "")));
    }
    /**
     * Locale.US fixes the separators that convertPercentToInt expects. FLOOR rounds toward
     * negative infinity, so 0.12349 at 2 places is "12.34%" and -0.125 at 0 places is "-13%".
     */
    public static String convertPercentToString(double percent, int decimalPlaces, boolean needUnit){
        NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
        nf.setRoundingMode(RoundingMode.FLOOR);

        // With zero or negative decimalPlaces the percent instance keeps its default of no
        // fraction digits, so 0.257 formats as "25%".
        if (decimalPlaces > 0) {
            nf.setMaximumFractionDigits(decimalPlaces);
            nf.setMinimumFractionDigits(decimalPlaces);
        }
        else {
            nf.setParseIntegerOnly(true);
        }

        String percentValue = nf.format(percent);

        if(needUnit==false)
            percentValue = percentValue.replace("%", "");

        return percentValue;
    }

    /**
     * Uses the default locale, so "1,5" is 1.5 where the comma is the decimal mark. Null or
     * non-numeric input returns -1.0.
     */
    public static double convertStringToValue(String str){
        Locale locale = Locale.getDefault();
        NumberFormat format = DecimalFormat.getInstance(locale);
        double number = -1.0d;
        try {
            number = format.parse(str).doubleValue();
        } catch (Exception e) {
        }
        return number;
    }

    /**
     * 5 ft 7 in is 67 in; times 2.54 that is 170.18, which rounds to 170.2.
     */
    public static float convertImperialToMetric(int feet, int inch){
        return (float) round((feet*12+inch)*2.54, 1);
    }

    public static HashMap<String, Integer> convertMetricToImperial(int cm){
        HashMap<String, Integer> imperialMap = new HashMap<String, Integer>();
        // Both parts truncate: 170 cm is 5.58 ft, giving 5, and the 17.6 cm left over is 6.93 in,
        // giving 6.
        int feet = (int) (cm/30.48);
        int inch = (int) (cm%30.48/2.54);

        imperialMap.put("FT", feet);
        imperialMap.put("IN", inch);

        return imperialMap;
    }

    /**
     * HALF_UP turns 2.25 with "#0.0" into "2.3". The default locale's symbols apply, so the
     * separator may be a comma.
     */
    public static String convertValueToString(double value, String numberFormatString){
        DecimalFormat df = new DecimalFormat(numberFormatString);
        df.setRoundingMode(RoundingMode.HALF_UP);

        return df.format(value);
    }

    public static String convertValueToLocaleString(Context con, double value){
        NumberFormat nf = NumberFormat.getInstance(con.getResources().getConfiguration().locale);

        return nf.format(value);
    }

    /*
     * Quick sort
     */
    public static void quick(int[] numbers) {
        // An empty array gives right = -1, so sort returns at once.
        sort(numbers, 0, numbers.length - 1);
    }
    public static void quick(float[] numbers) {
        sort(numbers, 0, numbers.length - 1);
    }

    /**
     * Hoare-style partition around numbers[left]: i skips smaller values, j skips larger ones, and
     * pairs swap until the indexes cross. The pivot then goes to j and each side recurses. j never
     * passes left, because numbers[left] > numbers[left] is false. Example: [3,1,2] becomes
     * [2,1,3], then [1,2,3].
     */
    private static void sort(int[] numbers, int left, int right) {
        if (left < right) {
            int i = left, j = right + 1;
            while (true) {
                while (i + 1 < numbers.length && numbers[++i] < numbers[left])
                    ;
                while (j - 1 > -1 && numbers[--j] > numbers[left])
                    ;
                if (i >= j)
                    break;
                swap(numbers, i, j);
            }

            swap(numbers, left, j);
            sort(numbers, left, j - 1);
            sort(numbers, j + 1, right);
        }
    }
    private static void sort(float[] numbers, int left, int right) {
        if (left < right) {
            int i = left, j = right + 1;
            while (true) {
                while (i + 1 < numbers.length && numbers[++i] < numbers[left])
                    ;
                while (j - 1 > -1 && numbers[--j] > numbers[left])
                    ;
                if (i >= j)
                    break;
                swap(numbers, i, j);
            }

            swap(numbers, left, j);
            sort(numbers, left, j - 1);
            sort(numbers, j + 1, right);
        }
    }
    private static void swap(int[] numbers, int i, int j) {
        int t = numbers[i];
        numbers[i] = numbers[j];
        numbers[j] = t;
    }
    private static void swap(float[] numbers, int i, int j) {
        float t = numbers[i];
        numbers[i] = numbers[j];
        numbers[j] = t;
    }

    /*
     * ROUND
     */
    public static double round(double number, int scale) {
        // Adds 0.5 and truncates through the long cast: 170.18 at scale 1 becomes 1702.3, then
        // 1702, then 170.2. The cast truncates toward zero, so -1.26 gives -1.2.
        if (scale > 0) {
            return (double) ((long) (number * Math.pow(10, scale) + 0.5))
                    / Math.pow(10, scale);
        } else if (scale == 0) {
            return Math.round(number);
        } else {
            throw new RuntimeException(
                    "scale parameter must be positive or zero");
        }
    }
}
