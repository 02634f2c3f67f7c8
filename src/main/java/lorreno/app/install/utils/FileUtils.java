/*
 * Formats byte counts for display in binary units, stepping up through KB and MB to GB.
 */
package lorreno.app.install.utils;

public class FileUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * 字节数转为易读的大小，如 1.5MB
     */
    public static String coverSize2String(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Sizes under 1024 stay whole bytes; larger ones are divided by 1024 per unit, e.g. 208896
        // becomes 204 and prints as 204.00KB, while anything past GB keeps growing in GB.
        return unit == 0 ? size + "B" : String.format("%.2f%s", value, UNITS[unit]);
    }
}
