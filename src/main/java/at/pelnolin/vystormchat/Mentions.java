package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mention grammar, pure and Bukkit-free: find @player tokens and @everyone against a map the caller
 * built from online players. Who may use @everyone, and what the highlight looks like, sit outside.
 */
final class Mentions {

    /** The literal everyone token. */
    static final String EVERYONE = "@everyone";

    /** @name and bare names; the optional leading @ is group 1. */
    private static final Pattern WORD = Pattern.compile("(@?)([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");

    /**
     * One resolved token. @everyone is a token of its own and never carries a player.
     */
    record Hit(int start, int end, UUID player, boolean everyone) {}

    private Mentions() {
    }

    /**
     * Tokens that may carry pings, in text order. @name always counts; bare names only when
     * {@code plainNames} is set and they are at least three characters long. @everyone and @here
     * count only when the caller may fire them.
     *
     * @param online lowercase name → uuid, the caller's whole visible world
     */
    static List<Hit> find(String message, Map<String, UUID> online, boolean plainNames, boolean everyoneAllowed) {
        List<Hit> hits = new ArrayList<>();
        Matcher matcher = WORD.matcher(message);
        while (matcher.find()) {
            // A preceding word character or @ means this token continues a word or an address,
            // not a mention.
            if (matcher.start() > 0) {
                // Example: in "mail@steve" the "@steve" token follows 'l' and is skipped. The same
                // goes for any name directly after an '@'.
                char before = message.charAt(matcher.start() - 1);
                if (Character.isLetterOrDigit(before) || before == '_' || before == '@') continue;
            }
            boolean atPrefixed = !matcher.group(1).isEmpty();
            String name = matcher.group(2).toLowerCase(Locale.ROOT);
            // @here acts as @everyone. Without permission both words fall through and are looked
            // up as ordinary player names.
            if (atPrefixed && everyoneAllowed
                    && (name.equals("everyone") || name.equals("here"))) {
                hits.add(new Hit(matcher.start(), matcher.end(), null, true));
                continue;
            }
            // Bare words count only with the broad setting and spare short words; @name
            // counts under any setting.
            if (!atPrefixed && !plainNames) continue;
            // Example: with plainNames set, a bare "al" never pings, but "@al" does.
            if (!atPrefixed && name.length() < 3) continue;
            // The map must be keyed in lowercase, since the token is lowered before the lookup.
            UUID target = online.get(name);
            if (target != null) {
                hits.add(new Hit(matcher.start(), matcher.end(), target, false));
            }
        }
        return hits;
    }

    /** The mentioned players (everyone excluded), in text order, without duplicates. */
    static Set<UUID> players(List<Hit> hits) {
        // Insertion order keeps the first mention first. A player named twice appears once.
        Set<UUID> ids = new LinkedHashSet<>();
        for (Hit hit : hits) if (hit.player() != null) ids.add(hit.player());
        return ids;
    }

    /** Whether any token is @everyone. */
    static boolean everyone(List<Hit> hits) {
        for (Hit hit : hits) if (hit.everyone()) return true;
        return false;
    }
}
