/*
 * Formats byte counts with binary units up to TB, and builds a done-of-total progress line from
 * two such sizes.
 */
package util;

/**
 * Formats file sizes and transfer progress.
 */
public class TransferProgressCalculator {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * @return the size with a binary unit, for example "1.5 MB"
     */
    public static String getSizeString(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the size is under 1024 or the unit is TB. For example, 1572864
        // bytes is divided twice to 1.5 and printed as 1.5 MB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " B";
        }
        return String.format("%.1f %s", size, UNITS[unit]);
    }

    /**
     * @return for example "1.5 MB of 3.0 MB (50%)"
     */
    public static String getTransferProgress(long done, long total) {
        // A zero or negative total reports 0% instead of dividing by zero.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        return getSizeString(done) + " of " + getSizeString(total) + " (" + percent + "%)";
    }
}
