/*
 * Formats millisecond timestamps with shared static SimpleDateFormat instances, which use the
 * default locale and time zone. Each public method locks the one formatter it uses, because a
 * SimpleDateFormat keeps mutable state and is not thread-safe.
 */
package app.storage;

import java.text.SimpleDateFormat;

public abstract class DateFormats {
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");

    public static String formatFullDateTime(long timestamp) {
        synchronized (fullDateTimeFormat) {
            return fullDateTimeFormat.format(timestamp);
        }
    }

    public static String formatDate(long milliseconds) {
        String result;
        // Gives eight digits, year then month then day with no separators, which RecordFiles puts
        // inside unique record names.
        synchronized (compactDateFormat) {
            result = compactDateFormat.format(milliseconds);
        }
        return result;
    }
}
