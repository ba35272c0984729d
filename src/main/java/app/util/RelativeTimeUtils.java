/*
 * Formats timestamps as short relative or dated text for display. getRelativeTime takes a time in
 * seconds and measures it against the server clock from NetworkManager. It then picks a "now"
 * string, a minutes-ago span, or formatDateWithTime, which names today, yesterday or a date and
 * adds the HH:mm time. Subclassing DateUtils lets the code call isToday, formatDateTime and the
 * FORMAT_ flags without qualifying them.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import sessionmanager.NetworkManager;

public final class RelativeTimeUtils extends DateUtils {

    //statics
    @SuppressLint("SimpleDateFormat")
    public final static DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);

    /**
     * Like timeFormat, these patterns use the French locale, so month names come out in French
     * whatever the device language.
     */
    @SuppressLint("SimpleDateFormat")
    public final static DateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", Locale.FRANCE);

    @SuppressLint("SimpleDateFormat")
    public final static DateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.FRANCE);

    @SuppressLint("SimpleDateFormat")
    public final static DateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yy", Locale.FRANCE);

    @SuppressLint("SimpleDateFormat")
    public final static DateFormat compactDateFormat = new SimpleDateFormat("ddMMyy", Locale.FRANCE);
    /**
     * Used only by isThisYear, to compare four-digit years.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);


    /**
     * Formats date time in the 'Today at' format with a date_prefix
     * i.e. Today at 16:15, Yesterday at 14:23
     *
     * @param targetDate the date to format
     */
    public static String formatDateWithTime(long targetDate) {

        final String time = timeFormat.format(targetDate);
        final boolean thisYear = isThisYear(targetDate);
        final String timePrefix;
        if (isToday(targetDate)) {
            timePrefix = AppShell.getStringRes(R.string.today);
        } else if (isYesterday(targetDate)) {
            timePrefix = AppShell.getStringRes(R.string.yesterday);
        } else {
            // Dates other than today and yesterday get an abbreviated month, and the year is
            // dropped when it matches the current one.
            int dateFormatParams = FORMAT_ABBREV_MONTH;
            if (thisYear) {
                dateFormatParams |= FORMAT_NO_YEAR;
            }
            timePrefix = AppShell.getStringRes(R.string.date_prefix) + formatDateTime(AppShell.appContext, targetDate, dateFormatParams);
        }

        // The __at__ string takes the prefix and then the HH:mm time as its two format arguments.
        return AppShell.appContext.getString(R.string.__at__, timePrefix, time);
    }

    public static CharSequence getRelativeTime(Context context, int createdDate) {
        final int timeNow = NetworkManager.getInstance().getServerTimeNow();
        // Both values are in seconds. Example: a time 300 s before the server clock gives a diff
        // of 300, past the 60-second cut but within 3600, so a minutes span such as "5 minutes
        // ago" is returned. A negative diff, meaning a time ahead of the server, also gets the
        // "now" string.
        final int diff = timeNow - createdDate;
        if (diff <= TimeUnit.HOURS.toSeconds(1)) {
            if (diff <= TimeUnit.MINUTES.toSeconds(1)) {
                return context.getString(R.string.mif_now);
            } else {
                // The 1000L factor widens to long before multiplying; an int count of seconds
                // times 1000 would overflow past 2,147,483 seconds.
                return getRelativeTimeSpanString(createdDate * 1000L, timeNow * 1000L, MINUTE_IN_MILLIS);
            }
        } else {
            return formatDateWithTime(createdDate * 1000L);
        }
    }

    public static boolean isThisYear(long date)
    {
        // Compares the formatted year strings of the date and the device clock, both in the
        // default time zone.
        return yearFormat.format(date).equalsIgnoreCase(yearFormat.format(System.currentTimeMillis()));
    }

    public static boolean isYesterday(long date) {
        // Shifts the date forward one day and asks isToday, so yesterday at 23:00 becomes today at
        // 23:00 and matches.
        return isToday(date + TimeUnit.DAYS.toMillis(1));
    }

}
