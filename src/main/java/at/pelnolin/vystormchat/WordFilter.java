/*
 * Builds case-insensitive patterns from plain words and raw regexes, then masks every match in a
 * message. Words are widened by wordPattern to accept leet substitutes, repeated letters and short
 * separators, and regexes are used as given. Blank entries are dropped, and invalid regexes are
 * logged and skipped. NONE has no patterns, so apply returns the text unchanged with matched
 * false.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class WordFilter {

    /** Leetspeak stand-ins: each character of LEET_FROM may replace the one at the same index in LEET_TO. */
    private static final String LEET_FROM = "0134578@$!|";
    private static final String LEET_TO = "oieastbasii";

    record Result(String text, boolean matched) {}

    private final List<Pattern> patterns;
    private final String replacement;

    private WordFilter(List<Pattern> patterns, String replacement) {
        this.patterns = List.copyOf(patterns);
        // An empty replacement falls back to "*", so a match is never erased without trace.
        this.replacement = replacement.isEmpty() ? "*" : replacement;
    }

    static final WordFilter NONE = new WordFilter(List.of(), "*");

    static WordFilter of(List<String> words, List<String> regexes, String replacement, Logger log) {
        List<Pattern> patterns = new ArrayList<>();
        for (String word : words) {
            // Lowercasing is needed because wordPattern compares each character with the lowercase
            // letters in LEET_TO.
            String clean = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
            if (!clean.isEmpty()) patterns.add(Pattern.compile(wordPattern(clean), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
        for (String regex : regexes) {
            if (regex == null || regex.isBlank()) continue;
            try {
                patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            } catch (PatternSyntaxException broken) {
                if (log != null) log.warning("Word filter: invalid regex '" + regex
                        + "' skipped (" + broken.getDescription() + ")");
            }
        }
        return new WordFilter(patterns, replacement == null ? "*" : replacement);
    }

    /** Each character may be one of its leet alternates, repeated, with separators between characters ("frrreeee" still hits). */
    static String wordPattern(String word) {
        // The lookbehind forbids a letter or digit just before the match, so the word is not found
        // inside a longer word.
        StringBuilder pattern = new StringBuilder("(?<![\\p{L}\\p{N}])");
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (i > 0) pattern.append("[\\s._\\-]{0,2}"); // f.r f_r f r, not filler words
            StringBuilder options = new StringBuilder(Pattern.quote(String.valueOf(c)));
            for (int j = 0; j < LEET_TO.length(); j++) {
                // For 'a', LEET_TO holds 'a' at two indexes, so '4' and '@' become its
                // alternatives.
                if (LEET_TO.charAt(j) == c) options.append('|').append(Pattern.quote(String.valueOf(LEET_FROM.charAt(j))));
            }
            pattern.append("(?:").append(options).append(")+");
        }
        // The lookahead mirrors the lookbehind, so no letter or digit may follow the word.
        return pattern.append("(?![\\p{L}\\p{N}])").toString();
    }

    boolean empty() { return patterns.isEmpty(); }

    Result apply(String text) {
        boolean matched = false;
        String result = text;
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(result);
            if (!matcher.find()) continue;
            matched = true;
            StringBuilder out = new StringBuilder();
            do {
                // quoteReplacement keeps '$' or '\' in the mask from being read as group
                // references.
                matcher.appendReplacement(out, Matcher.quoteReplacement(mask(matcher.group())));
            } while (matcher.find());
            matcher.appendTail(out);
            // Each later pattern runs on the already masked text.
            result = out.toString();
        }
        return new Result(result, matched);
    }

    private String mask(String found) {
        int length = found.codePointCount(0, found.length());
        // With "*", "f.r33" has 5 code points and becomes "*****"; a longer replacement such as
        // "[x]" stands in whole. Math.max keeps an empty regex match at one character.
        return replacement.length() == 1 ? replacement.repeat(Math.max(1, length)) : replacement;
    }
}
