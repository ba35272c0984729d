package app.util;

import app.chat.message.User;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import java.text.DateFormat;
import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import sessionmanager.NetworkManager;

/** Date texts and the accent-free search keys of names. */
public class DateFormatter {
    private static volatile DateFormatter instance;
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    public static DateFormatter getInstance() {
        DateFormatter local = instance;
        if (local == null) {
            synchronized (DateFormatter.class) {
                local = instance;
                if (local == null) {
                    instance = local = new DateFormatter();
                }
            }
        }
        return local;
    }

    /** Milliseconds or seconds since the epoch (values under 10^11 are seconds). */
    private static Date toDate(long time) {
        return new Date(time < 100_000_000_000L ? time * 1000 : time);
    }

    public String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(toDate(time));
    }

    public String formatDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(toDate(time));
    }

    /**
     * The user's presence: "Online" while status (a server time in seconds) is still ahead of the
     * server clock, else when the user was last seen ("Just now", "5 minutes ago", "Today at
     * 16:15"). No status, a hidden user or no user gives an empty text.
     */
    public String formatStatus(User user) {
        if (user == null || user.status <= 0 || user.isHidden()) {
            return "";
        }
        if (user.status > NetworkManager.getInstance().getServerTimeNow()) {
            return AppShell.getStringRes(R.string.online);
        }
        return RelativeTimeUtils.getRelativeTime(AppShell.appContext, user.status).toString();
    }

    public String format(User user) {
        return formatStatus(user);
    }

    /** Lower-case text without accents: "Élodie" and "elodie" give the same key. */
    public String normalize(String text) {
        if (text == null) {
            return null;
        }
        return MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
    }

    public String toSearchKey(String text) {
        return normalize(text);
    }

    public String convert(String text) {
        return normalize(text);
    }

    public String transliterate(String text) {
        return normalize(text);
    }

    public String toTranslit(String text) {
        return normalize(text);
    }
}
