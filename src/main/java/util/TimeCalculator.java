/*
 * Turns milliseconds into a days-plus-clock string, clamping negatives to zero and dropping
 * fractions of a second.
 */
package util;

/**
 * Formats durations.
 */
public class TimeCalculator {

    /**
     * @param millis a duration in milliseconds
     * @return for example "2d 03:04:05", or "03:04:05" under a day
     */
    public static String getDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        // For 90061000 ms there are 90061 s, which is 1 day with 3661 s left, giving 1d 01:01:01.
        long days = seconds / 86400;
        String hms = String.format("%02d:%02d:%02d", (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
        return days > 0 ? days + "d " + hms : hms;
    }
}
