/*
 * Decides whether a chat line may go out, and reshapes it on the way. inspect first applies
 * transform, which collapses letter runs and lowercases shouting. It then blocks caps when
 * configured to, and checks the per-key flood window and the per-channel repeat memory. Each key
 * owns a History in a concurrent map, and all reads and writes of one History happen under its
 * monitor. inspect only appends the flood timestamp; the repeat memory is written by accepted, so
 * callers using inspect directly must call accepted after delivery, as check does for channel "".
 * Each method reads the volatile settings once, so one call never mixes two configurations.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Anti-spam: repeat blocking, flood throttling and the caps-lock filter
 * together answer "may this line through".
 *
 * <p>Only accepted lines enter a history: a blocked message leaves no
 * trace, so retrying a rejected line is never penalised for the rejection.
 * History belongs to whoever owns the key.</p>
 */
final class SpamGuard {

    /**
     * Times use the same unit as the now values passed in. A zero flood count or window turns
     * flood checks off. A repeatMillis of zero or less keeps accepted from recording anything, and
     * maxRepeatedChars of zero or less skips collapsing.
     */
    record Settings(boolean enabled,
                    long repeatMillis,
                    int floodMessages,
                    long floodMillis,
                    int capsMinLength,
                    int capsMaxPercent,
                    boolean capsBlock,
                    int maxRepeatedChars) {

        /**
         * Disabled, and with capsMaxPercent at 100 shouting never returns true, so even transform
         * leaves case alone.
         */
        static final Settings OFF =
                new Settings(false, 0L, 0, 0L, 0, 100, false, 0);
    }

    enum Verdict {
        /** The line may pass. */
        OK,
        /** The same text again within the repeat window. */
        REPEAT,
        /** Too much too fast. */
        FLOOD,
        /** SHOUTING — only emitted when the filter blocks instead of reshapes. */
        CAPS
    }

    /**
     * The verdict with the text to deliver.
     *
     * @param text the line as it reads from here on — reshaped or not
     */
    record Result(Verdict verdict, String text, long waitMillis) {

        /**
         * Verdicts other than REPEAT carry no wait.
         */
        Result(Verdict verdict, String text) {
            this(verdict, text, 0L);
        }

        /**
         * Every verdict but OK blocks, CAPS included.
         */
        boolean blocked() {
            return verdict != Verdict.OK;
        }
    }

    /** One key's memory — one monitor, so history and verdict cannot drift apart. */
    private static final class History {
        /** Timestamps of recent accepted lines, for flood. */
        final Deque<Long> times = new ArrayDeque<>();
        /** Last accepted line per channel (id-keyed), for repeat. */
        final Map<String, Recent> recent = new HashMap<>();
    }

    private record Recent(String normalized, long at) {}

    /**
     * Keys from check(UUID) are the UUID string, which forget matches by prefix.
     */
    private final Map<String, History> histories = new ConcurrentHashMap<>();
    private volatile Settings settings = Settings.OFF;

    void configure(Settings settings) {
        this.settings = settings;
    }

    Settings settings() {
        return settings;
    }

    /** Someone may join again mid-flood — logout wipes the slate. */
    void forget(UUID player) {
        String prefix = player.toString();
        // Removes every key that starts with the player's UUID string, so keys built by appending
        // to that string go as well.
        histories.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** Checks a line in the untagged channel and records it when it passes. */
    Result check(UUID player, String text, long now) {
        return check(player.toString(), text, now);
    }

    /** Checks a line in the untagged channel and records it when it passes. */
    Result check(String key, String text, long now) {
        // Channel "" is the untagged bucket shared by both check overloads.
        Result result = inspect(key, "", text, now);
        if (!result.blocked()) {
            // Records the reshaped text, not the raw input, so the next repeat check compares like
            // with like.
            accepted(key, "", result.text(), now);
        }

        return result;
    }

    /**
     * Enters a delivered line into the channel's repeat memory — normalised,
     * so case and punctuation changes count as the same line.
     *
     * <p>Inert unless enabled with a repeat window: history is only ever read
     * by enabled checks.</p>
     */
    void accepted(String key, String channel, String text, long now) {
        Settings s = settings;
        if (!s.enabled() || s.repeatMillis() <= 0) return;

        History h = histories.computeIfAbsent(key, k -> new History());
        synchronized (h) {
            // Prunes expired entries of every channel before adding the new one, so the map holds
            // only live channels. Example: with repeatMillis 5000, an entry at 1000 is dropped at
            // now 6000.
            h.recent.values().removeIf(r -> now - r.at() >= s.repeatMillis());
            h.recent.put(channel, new Recent(normalize(text), now));
        }
    }

    /** The configured shaping alone — for deliveries the filter may not block. */
    String transform(String text) {
        Settings s = settings;
        // Runs are collapsed first, and shouting is judged on the collapsed text. With capsBlock
        // set, the text keeps its case here and inspect blocks it instead.
        String out = s.maxRepeatedChars() > 0 ? collapse(text, s.maxRepeatedChars()) : text;
        return !s.capsBlock() && shouting(out, s.capsMinLength(), s.capsMaxPercent())
                ? lowerShouting(out)
                : out;
    }

    /**
     * The verdict for one line — and the flood timestamp, on accept.
     *
     * @param key     whose history this is
     * @param channel the bucket within it, so repeat lives per channel
     * @param now     injected clock
     */
    Result inspect(String key, String channel, String text, long now) {
        Settings s = settings;
        // When disabled, the text passes unchanged, without transform.
        if (!s.enabled()) return new Result(Verdict.OK, text);

        String out = transform(text);
        // Because transform skipped lowercasing under capsBlock, this sees the line's original
        // case.
        if (s.capsBlock() && shouting(out, s.capsMinLength(), s.capsMaxPercent())) {
            return new Result(Verdict.CAPS, out);
        }

        // computeIfAbsent on the concurrent map gives every caller the same History for a key, so
        // synchronizing on it serialises them.
        History h = histories.computeIfAbsent(key, k -> new History());
        synchronized (h) {
            // Flood reads and writes the timestamps; repeat only reads.
            if (s.floodMessages() > 0 && s.floodMillis() > 0) {
                // Drops timestamps at least floodMillis old. Example with floodMessages 3,
                // floodMillis 2000 and times [0, 500, 1000]: at now 1500 three remain, so the line
                // is FLOOD. At now 2100 the 0 is dropped, two remain, and the line passes and is
                // appended.
                while (!h.times.isEmpty() && now - h.times.peekFirst() >= s.floodMillis()) {
                    h.times.pollFirst();
                }

                if (h.times.size() >= s.floodMessages()) {
                    // A flood-blocked line adds no timestamp, so waiting alone clears the block.
                    return new Result(Verdict.FLOOD, out);
                }
            }

            String normalized = normalize(out);
            Recent last = h.recent.get(channel);
            // Text that normalizes to empty, such as punctuation or symbols only, is never blocked
            // as a repeat.
            if (last != null
                    && !normalized.isEmpty()
                    && normalized.equals(last.normalized())
                    && now - last.at() < s.repeatMillis()) {
                // The wait is the rest of the window. Example: repeatMillis 5000, last at 1000,
                // now 3000 gives 3000.
                return new Result(Verdict.REPEAT, out, s.repeatMillis() - (now - last.at()));
            }

            // The timestamp is appended only after every check has passed.
            if (s.floodMessages() > 0 && s.floodMillis() > 0) h.times.addLast(now);
        }

        return new Result(Verdict.OK, out);
    }

    /** Lowercased, letters and digits only — so case and noise do not dodge repeats. */
    static String normalize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // Example: "Hi, THERE!" becomes "hithere". Locale.ROOT keeps case mapping independent of
        // the server's locale.
        text.toLowerCase(Locale.ROOT)
                .codePoints()
                .filter(Character::isLetterOrDigit)
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    /** Caps letter runs at max, word by word, sparing commands and identifiers. */
    static String collapse(String text, int max) {
        return transformWords(text, (word, start) -> collapseWord(word, max));
    }

    private static String collapseWord(String text, int max) {
        StringBuilder out = new StringBuilder(text.length());
        int run = 0;
        int previous = -1;

        // Steps by code point, so a surrogate pair counts as one character in a run.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            run = cp == previous ? run + 1 : 1;
            previous = cp;
            // Only letters past max are dropped; digit and punctuation runs stay. Example with max
            // 2: "heeeey!!!!" becomes "heey!!!!".
            if (!Character.isLetter(cp) || run <= max) out.appendCodePoint(cp);
        }

        return out.toString();
    }

    /** SHOUTING — enough letters and more than the given share uppercase. */
    static boolean shouting(String text, int minLength, int maxPercent) {
        // A share above 100 is impossible, so 100 or more turns detection off.
        if (maxPercent >= 100) return false;
        int letters = 0;
        int upper = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) upper++;
            }
        }

        // Integer comparison instead of a division. Example: "HELLO there" with maxPercent 40 has
        // 10 letters and 5 upper, and 500 > 400, so it is shouting. A minLength below 1 still
        // needs one letter.
        return letters >= Math.max(1, minLength) && upper * 100 > maxPercent * letters;
    }

    /**
     * Lowercases word by word, keeping the first character of the opening
     * word; commands and identifiers keep their case.
     */
    static String lowerShouting(String text) {
        if (text.isEmpty()) return text;
        // sentenceStart holds only for a token starting at index 0, so text with leading
        // whitespace keeps no capital. Example: "HELLO WORLD" becomes "Hello world".
        return transformWords(text, (word, sentenceStart) ->
                sentenceStart
                        ? word.substring(0, 1) + word.substring(1).toLowerCase(Locale.ROOT)
                        : word.toLowerCase(Locale.ROOT));
    }

    private static final java.util.regex.Pattern TOKEN =
            java.util.regex.Pattern.compile("\\S+");

    private static final java.util.regex.Pattern CAMEL_CASE =
            java.util.regex.Pattern.compile("\\p{Ll}\\p{Lu}");

    private static String transformWords(
            String text,
            java.util.function.BiFunction<String, Boolean, String> change) {
        java.util.regex.Matcher m = TOKEN.matcher(text);
        return m.replaceAll(mr -> {
            String word = mr.group();

            // Commands, mentions, links and identifiers stay untouched.
            boolean identifier = CAMEL_CASE.matcher(word).find()
                    || word.codePoints().anyMatch(
                            c -> Character.isDigit(c) || "_@/:.=".indexOf(c) >= 0);
            if (identifier) {
                // quoteReplacement is needed because replaceAll reads $ and backslash in a
                // replacement as group references and escapes.
                return java.util.regex.Matcher.quoteReplacement(word);
            }

            return java.util.regex.Matcher.quoteReplacement(change.apply(word, mr.start() == 0));
        });
    }
}
