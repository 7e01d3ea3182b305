package app.storage;

/**
 * Date and duration texts. formatDate is the one start-time text: it is shown as a record's start
 * time and stands as the title of an untitled record, which the history list, the delete screen
 * and the backup folders all match on.
 */
public abstract class DateUtils {

    /** Start time as "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(long milliseconds) {
        return DateFormats.formatFullDateTime(milliseconds);
    }

    /** Elapsed time as "mm:ss", or "HH:mm:ss" from one hour on. */
    public static String formatDuration(long milliseconds) {
        return FormatHelper.formatTime((int) (milliseconds / 1000));
    }
}
