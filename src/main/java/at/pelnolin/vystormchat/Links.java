package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link policy, pure and side-effect-free: find URLs, decide which domains are exempt, censor the
 * rest.
 */
final class Links {

    private static final String TLDS = "com|net|org|de|at|ch|io|gg|me|eu|co|uk|us|info|xyz|tv"
            + "|ru|fr|nl|pl|it|es|be|dev|app|link|ly|to|cc|biz|online|site|store|shop"
            + "|club|fun|pro|tk|ml|ga|cf|gq|top|live|cz|se|no|dk|fi|br|ca|au|in|cn|jp|kr";

    /**
     * URLs, www names and bare dotted names under a known suffix — but not inside emails or longer
     * dotted ids. Group 1 is the link itself.
     */
    static final Pattern LINK = Pattern.compile(
            "(?i)(?<![\\w@.-])((?:https?://)[^\\s<>\"]+"
                    + "|www\\.[^\\s<>\"]+"
                    + "|(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+"
                    + "(?:" + TLDS + ")(?::\\d{1,5})?(?:/[^\\s<>\"]*)?(?![\\w-])"
                    // raw IPs, optionally with a port
                    + "|\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?)");

    /** One link in a message, as typed. */
    record Found(int start, int end, String text) {}

    private Links() {
    }

    static List<Found> find(String message) {
        List<Found> found = new ArrayList<>();
        Matcher matcher = LINK.matcher(message);
        while (matcher.find()) {
            // The trimmed text keeps the match's start, so the end shrinks with it and stops
            // before the cut punctuation.
            String link = trimTrailing(matcher.group(1));
            found.add(new Found(matcher.start(1), matcher.start(1) + link.length(), link));
        }
        return found;
    }

    /**
     * Sentence punctuation is not part of a link: in "check example.com." the dot is the period,
     * not part of the domain. Trailing commas, quotes and closing brackets are cut the same way.
     */
    static String trimTrailing(String link) {
        // Example: "example.com)." becomes "example.com".
        int end = link.length();
        while (end > 0 && ".,!?;:)]}'\"".indexOf(link.charAt(end - 1)) >= 0) end--;
        return link.substring(0, end);
    }

    /** The host of a found link: scheme, port, path and a leading "www." stripped, lowercase. */
    static String host(String link) {
        String host = link.toLowerCase(Locale.ROOT).replaceFirst("^[a-z]+://", "");
        int end = host.length();
        for (char stop : new char[]{'/', ':', '?', '#'}) {
            int cut = host.indexOf(stop);
            if (cut >= 0) end = Math.min(end, cut);
        }
        host = host.substring(0, end);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /** Whether a link points at an allow-listed domain or any of its subdomains. */
    static boolean allowed(String link, Set<String> allowedDomains) {
        String host = host(link);
        for (String allowed : allowedDomains) {
            String domain = allowed.toLowerCase(Locale.ROOT).trim();
            // Blank entries are ignored rather than compared.
            if (domain.isEmpty()) continue;
            // The dot keeps "badexample.com" from matching "example.com", while "cdn.example.com"
            // does match.
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }

    /** The URL as it may be handed to the client: bare domains gain an https scheme. */
    static String url(String link) {
        return link.matches("(?i)^https?://.*") ? link : "https://" + link;
    }

    /**
     * The message with every non-allowed link replaced, or null when nothing was replaced.
     */
    static String censor(String message, Set<String> allowedDomains, String replacement) {
        List<Found> links = find(message);
        StringBuilder censored = new StringBuilder();
        // find() returns links in text order without overlap, so the cursor only moves forward and
        // allowed links are copied through untouched.
        int cursor = 0;
        boolean changed = false;
        for (Found link : links) {
            if (allowed(link.text(), allowedDomains)) continue;
            censored.append(message, cursor, link.start()).append(replacement);
            cursor = link.end();
            changed = true;
        }
        // Also null when no link was found or every link was allowed, so the caller can tell the
        // text is to be left as is.
        if (!changed) return null;
        return censored.append(message.substring(cursor)).toString();
    }
}
