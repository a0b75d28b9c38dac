/*
 * Checks what others write for each listener's own keywords and shows matching listeners an
 * action-bar alert, with an optional sound. after runs for a delivered message and schedules a
 * server-thread task that calls notify for each listener the message does not mention. notify
 * checks settings, permission and the profile's toggle, finds the first hitting keyword with
 * match, and only then spends the per-player cooldown through claim. lastAlert holds each player's
 * last alert time until forget removes it.
 */
package at.pelnolin.vystormchat;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Finds keywords in what others write and alerts the players who watch for
 * them, with an action bar and an optional sound.
 *
 * <p>Alerts need the permission, the player's own consent and an expired
 * cooldown.
 */
final class KeywordAlerts {

    /** Most keywords one player may keep. */
    static final int MAX_KEYWORDS = 20;

    /** Longest keyword in characters. */
    static final int MAX_LENGTH = 48;

    /**
     * Concurrent because claim may run on several threads; compute is atomic per key.
     */
    private final Map<UUID, Long> lastAlert = new ConcurrentHashMap<>();

    /** Trim and collapse whitespace, keep the writing. */
    static String normalize(String text) {
        // "  foo   bar " becomes "foo bar".
        return text == null ? "" : text.strip().replaceAll("\\s+", " ");
    }

    static boolean valid(String text) {
        // Length is counted in UTF-16 units, from 2 to 48, and control characters are refused.
        return text.length() >= 2 && text.length() <= MAX_LENGTH
                && text.codePoints().noneMatch(Character::isISOControl);
    }

    /** The keyword that the message hits, or null. Case-insensitive. */
    static String match(String text, List<String> keywords, int limit) {
        // Only the first limit keywords are tried, in list order, and the first hit wins; "Hello
        // World" hits "world" at index 6. A keyword longer than the text skips the inner loop.
        for (String keyword : keywords.stream().limit(limit).toList()) {
            for (int i = 0; i <= text.length() - keyword.length(); i++) {
                if (text.regionMatches(true, i, keyword, 0, keyword.length())) {
                    return keyword;
                }
            }
        }
        return null;
    }

    /**
     * Claims an alert for this player unless the cooldown still runs. Atomic,
     * so that two messages at the same time do not both alert.
     */
    boolean claim(UUID player, long now, long cooldown) {
        // A one-element array lets the lambda report whether it stored a new time.
        boolean[] claimed = {false};
        lastAlert.compute(player, (id, last) -> {
            // With a cooldown of 5000, last 1000 and now 4000, the old time stays and false is
            // returned; at now 6500 the new time is stored and true is returned.
            if (last != null && now - last < cooldown) {
                return last;
            }
            claimed[0] = true;
            return now;
        });
        return claimed[0];
    }

    void forget(UUID player) {
        lastAlert.remove(player);
    }

    /**
     * Checks a delivered message for the listeners' keywords. The alerts
     * themselves run as a task on the server thread.
     */
    void after(ChatPlugin plugin, Delivery delivery) {
        if (!plugin.service().settings().keywordsEnabled) {
            return;
        }
        List<UUID> listeners = delivery.listeners();
        if (listeners.isEmpty()) {
            return;
        }
        plugin.tasks().now(() -> {
            Settings current = plugin.service().settings();
            if (!current.keywordsEnabled) {
                // The settings may have changed before this task runs.
                return;
            }
            for (UUID id : listeners) {
                // An offline player yields null, and notify then returns without alerting.
                Player player = Bukkit.getPlayer(id);
                Profile profile = plugin.profiles().cached(id);
                // Players the message mentions get no keyword alert here.
                if (!delivery.mentions(id)) {
                    notify(plugin, player, profile,
                            delivery.plain, delivery.sender.getName(), delivery.channel);
                }
            }
        });
    }

    /**
     * Alerts one player when their own keyword hits. The cooldown is only
     * spent once all the other conditions apply.
     */
    void notify(ChatPlugin plugin, Player to, Profile profile, String plain,
                String sender, Channel channel) {
        Settings settings = plugin.service().settings();
        if (!settings.keywordsEnabled || to == null || profile == null) {
            return;
        }
        if (!to.hasPermission(KEYWORD_PERMISSION) || !profile.keywordAlerts()) {
            return;
        }
        String keyword = match(plain, profile.keywords(), settings.keywordLimit);
        // The cooldown is claimed last, so a message without a hit never resets it; the time is
        // wall-clock millis.
        if (keyword == null || !claim(to.getUniqueId(), System.currentTimeMillis(),
                settings.keywordCooldownMillis)) {
            return;
        }
        plugin.lang().actionBar(to, "keyword-hit",
                "keyword", keyword, "player", sender, "channel", channel.displayName());
        if (profile.keywordSound()) {
            ChatService.play(plugin.core().compat().platform(), to,
                    settings.mentionSound, settings.mentionVolume, settings.mentionPitch);
        }
    }

    private static final String KEYWORD_PERMISSION = "vystormchat.keywords";
}
