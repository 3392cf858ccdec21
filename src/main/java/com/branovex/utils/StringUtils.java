/*
 * Stateless helpers that turn numbers and ISO 8601 duration strings into display text: clock
 * times, byte sizes, bitrates and minute counts, plus a join for string lists. Each method builds
 * its result independently, and only the duration methods can throw.
 */
package com.branovex.utils;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public class StringUtils {

    /**
     * Shows hours only when they are nonzero.
     */
    public static String stringForTime(int timeSeconds) {
        return stringForTime(timeSeconds, false);
    }

    /**
     * For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "01:02:05". 125 gives
     * "02:05", or "00:02:05" when forceHoursDisplay is true. A negative value gets a leading "-".
     */
    public static String stringForTime(int timeSeconds, boolean forceHoursDisplay) {
        StringBuilder formatBuilder = new StringBuilder();
        // Uses the default locale, so %d may print that locale's digits.
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        int totalSeconds = timeSeconds;
        if (timeSeconds < 0) {
            formatBuilder.append("-");
            totalSeconds = Math.abs(timeSeconds);
        }
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours do not wrap at 24, so 90000 seconds gives "25:00:00".
        int hours = totalSeconds / 3600;
        if (forceHoursDisplay || hours > 0) {
            formatter.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatter.format("%02d:%02d", minutes, seconds);
        }
        return formatBuilder.toString();
    }

    /**
     * Uses binary steps of 1024. 500 gives "500 bytes", 1536 gives "1.5 KB", and 1048576 gives "1
     * MB", because "#.##" drops trailing zeros. DecimalFormat takes its decimal separator from the
     * default locale.
     */
    public static String stringForComputerSize(long size) {
        String sizeString;

        DecimalFormat formatter = new DecimalFormat("#.##");
        if (size >= 1024) {
            float sizeInKiloByte = size / 1024f;
            // 1024 * 1024 KB is one GB, so the GB branch must be checked before the MB branch.
            if (sizeInKiloByte >= 1024 * 1024) { // >1GB
                float sizeInGigaByte = sizeInKiloByte / 1024f / 1024f;
                sizeString = formatter.format(sizeInGigaByte) + " GB";
            } else if (sizeInKiloByte >= 1024) { // >1MB
                float sizeInMegaByte = sizeInKiloByte / 1024f;
                sizeString = formatter.format(sizeInMegaByte) + " MB";
            } else {
                sizeString = formatter.format(sizeInKiloByte) + " KB";
            }
        } else {
            DecimalFormat integerFormatter = new DecimalFormat("#");
            sizeString = integerFormatter.format(size) + " bytes";
        }
        return sizeString;
    }


    /**
     * Uses decimal steps of 1000. 1500 gives "1.5 Kbps" and 2500000 gives "2.5 Mbps", with
     * Locale.US fixing the dot. 999999 stays in the Kbps branch (999.999) and rounds to "1000.0
     * Kbps".
     */
    public static String stringForBitrate(int bitrate) {
        String bitrateString;
        if (bitrate < 1000) {
            bitrateString = bitrate + " bps";
        } else {
            float kbps = bitrate / 1000f;
            if (kbps < 1000f) {
                bitrateString = String.format(Locale.US, "%.1f Kbps", kbps);
            } else {
                float mbps = kbps / 1000f;
                bitrateString = String.format(Locale.US, "%.1f Mbps", mbps);
            }
        }
        return bitrateString;
    }

    /**
     * The counter avoids a trailing separator: ["a","b"] with "," gives "a,b", and an empty list
     * gives "". A null token is appended as "null".
     */
    public static String join(List<String> tokens, String separator) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        int size = tokens.size();
        for (String token : tokens) {
            builder.append(token);
            i++;
            if (i < size) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * Converts a durationstring (PT1H30M55S) to human readable format like 1:30:55
     *
     * @param contentRunLength input string in ISO format PTnHnMnS
     * @return Human readable time format 1:30:55
     */
    public static String durationStrToTimeString(String contentRunLength) throws Exception {
        // Throws if the string does not parse. getHours, getMinutes and getSeconds each read only
        // their own field, so days are ignored ("P1DT2H" gives "2:00:00") and fractional seconds
        // are dropped.
        Duration lengthDuration = DatatypeFactory.newInstance().newDuration(contentRunLength);
        int seconds = lengthDuration.getSeconds();
        int minutes = lengthDuration.getMinutes();
        int hours = lengthDuration.getHours();

        // Carries overflow upward, so "PT90S" becomes 1 minute 30 seconds and prints as "0:01:30".
        if (seconds >= 60) {
            minutes += seconds / 60;
            seconds = seconds % 60;
        }
        if (minutes >= 60) {
            hours += minutes / 60;
            minutes = minutes % 60;
        }

        // Hours are not zero-padded but minutes and seconds are, so "PT1H5M3S" gives "1:05:03".
        String lengthStr = hours + ":";
        lengthStr += minutes <= 9 ? "0" + minutes + ":" : minutes + ":";
        lengthStr += seconds <= 9 ? "0" + seconds : seconds;

        return lengthStr;

    }


    /**
     * Converts a durationstring (PT1H30M55S) to human readable format like 90 min or 30 sec
     *
     * @param durationStr input string in ISO format PTnHnMnS
     * @return Human readable time format 90 min
     */
    public static String durationStrToMinString(String durationStr) throws Exception {
        Duration lengthDuration = DatatypeFactory.newInstance().newDuration(durationStr);
        int seconds = lengthDuration.getSeconds();
        int minutes = lengthDuration.getMinutes();
        int hours = lengthDuration.getHours();

        if (seconds >= 60) {
            minutes += seconds / 60;
            seconds = seconds % 60;
        }
        if (minutes >= 60) {
            hours += minutes / 60;
            minutes = minutes % 60;
        }

        String minStr;
        // Seconds are shown only when there are no hours or minutes: "PT45S" gives "45 sec" and
        // "PT0S" gives "0 sec".
        if (hours <= 0 && minutes <= 0) {
            minStr = seconds + " sec";
        } else {
            // Hours fold into minutes and leftover seconds are dropped, so "PT1H30M55S" gives "90
            // min".
            minutes += hours * 60;
            minStr = minutes + " min";
        }

        return minStr;
    }
}
