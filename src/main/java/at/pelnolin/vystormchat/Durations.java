/*
 * Turns typed durations into milliseconds and back into short human text for mutes and bans. parse
 * accepts either a bare minute count or units glued together in order. muteTime adds the permanent
 * keywords and tells apart input that merely failed as a duration from input that never looked
 * like one. format and playtime render remaining time and tick counts, each showing at most two
 * units.
 */
package at.pelnolin.vystormchat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration parsing for mutes and bans: {@code 1h30m}, {@code 1d}, {@code 10s}, {@code permanent}.
 *
 * <p>A number alone means <em>minutes</em>.
 */
final class Durations {

    /**
     * Each part is up to nine digits followed by one unit letter. The largest, 999999999 weeks in
     * milliseconds, still fits in a long.
     */
    private static final Pattern PART = Pattern.compile("(\\d{1,9})([smhdw])");

    /** Sentinel: the duration is permanent. */
    static final long PERMANENT = 0;
    /** Sentinel: the argument does not look like a duration at all. */
    static final long NO_TIME = -2;

    private Durations() {
    }

    /** The duration in milliseconds, or -1 when [input] is not a positive duration. */
    static long parse(String input) {
        if (input == null) return -1;
        String text = input.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return -1;
        if (text.chars().allMatch(Character::isDigit)) {
            // Plain number: minutes. Capped well below overflow.
            if (text.length() > 9) return -1;
            // At most 999999999 minutes, which is about 6e13 ms and far from overflowing a long.
            // For example, "90" gives 90 * 60000 = 5400000, and "0" gives -1.
            long minutes = Long.parseLong(text);
            return minutes > 0 ? minutes * 60_000 : -1;
        }

        Matcher matcher = PART.matcher(text);
        long total = 0;
        int end = 0;
        while (matcher.find()) {
            // For example, "1h 30m" fails: the space leaves the second part starting at 3 while
            // the first ended at 2.
            if (matcher.start() != end) return -1;   // parts must follow each other without gaps
            end = matcher.end();
            long millis = Long.parseLong(matcher.group(1));
            millis *= switch (matcher.group(2)) {
                case "s" -> 1000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                default -> 604_800_000L;       // w
            };
            total += millis;
            // The cap is 3153600000000 ms. It is checked after every part, so the running total
            // can never come close to overflow.
            if (total > 100L * 365 * 86_400_000) return -1;   // capped at 100 years
        }
        // This rejects trailing text that no part consumed, such as "1hx", and totals of zero,
        // such as "0m". For example, "1h30m" gives 3600000 + 1800000 = 5400000.
        return end == text.length() && total > 0 ? total : -1;
    }

    /** {@code PERMANENT} for {@code perm}/{@code permanent}, the duration, -1 when it looks like a failed duration, else {@code NO_TIME}. */
    static long muteTime(String input) {
        if (input == null) return NO_TIME;
        String text = input.trim().toLowerCase(Locale.ROOT);
        if (text.equals("perm") || text.equals("permanent")) return PERMANENT;
        long millis = parse(text);
        if (millis > 0) return millis;
        // For example, "0" or "5x" begins with a digit and returns -1, while "spam" returns
        // NO_TIME so the caller can treat it as something else, such as a reason.
        if (!text.isEmpty() && Character.isDigit(text.charAt(0))) return -1;   // tried to be a duration, failed
        return NO_TIME;
    }

    /** Human remainder: {@code 4m 12s}, {@code 2h 5m}, {@code 3d 4h}. */
    static String format(long millis) {
        // This rounds up to whole seconds so a remainder of 1 ms still shows "1s", and negative
        // input shows "0s". For example, 252000 becomes "4m 12s" and 90061000 becomes "1d 1h",
        // with the minute dropped.
        long seconds = Math.max(0, (millis + 999) / 1000);
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long secs = seconds % 60;
        if (days > 0) return hours > 0 ? days + "d " + hours + "h" : days + "d";
        if (hours > 0) return minutes > 0 ? hours + "h " + minutes + "m" : hours + "h";
        if (minutes > 0) return secs > 0 ? minutes + "m " + secs + "s" : minutes + "m";
        return secs + "s";
    }

    /** Playtime from Bukkit ticks: {@code 5h 12m}, {@code 1d 10h}. */
    static String playtime(long ticks) {
        // There are 20 ticks per second. For example, 374400 ticks is 312 minutes, which shows as
        // "5h 12m".
        long minutes = Math.max(0, ticks / 20 / 60);
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h " + (minutes % 60) + "m";
        return hours / 24 + "d " + (hours % 24) + "h";
    }
}
