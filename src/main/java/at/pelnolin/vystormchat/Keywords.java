/*
 * Logic behind the keyword commands: each method reads the settings and the player's profile
 * through the plugin, changes or queries the profile, and returns a Reply with success, a text key
 * and alternating placeholder names and values for the caller to show.
 */
package at.pelnolin.vystormchat;

import java.util.UUID;

/**
 * The keyword commands as logic. Each answers with an outcome and a text
 * key.
 */
final class Keywords {

    /** Outcome and the text key for the receipt. */
    record Reply(boolean ok, String key, Object... placeholders) {
    }

    private Keywords() {
    }

    static Reply add(ChatPlugin plugin, UUID player, String phrase) {
        Settings settings = plugin.service().settings();
        if (!settings.keywordsEnabled) {
            return new Reply(false, "feature-off");
        }
        // Every false from addKeyword becomes keyword-invalid, and the limit is passed along as a
        // placeholder.
        boolean added = plugin.profiles().get(player)
                .addKeyword(phrase, settings.keywordLimit);
        return new Reply(added, added ? "keyword-added" : "keyword-invalid",
                "limit", settings.keywordLimit);
    }

    static Reply remove(ChatPlugin plugin, UUID player, String phrase) {
        // Removal does not check keywordsEnabled, so it also works while the feature is off.
        boolean removed = plugin.profiles().get(player).removeKeyword(phrase);
        return new Reply(removed, removed ? "keyword-removed" : "keyword-missing");
    }

    static Reply state(ChatPlugin plugin, UUID player, boolean active) {
        // Always succeeds and does not check keywordsEnabled.
        plugin.profiles().get(player).keywordAlerts(active);
        return new Reply(true, active ? "keywords-active" : "keywords-paused");
    }

    /** Quiet check, toggle and cooldown stay untouched. */
    static Reply test(ChatPlugin plugin, UUID player, String sample) {
        Settings settings = plugin.service().settings();
        if (!settings.keywordsEnabled) {
            return new Reply(false, "feature-off");
        }
        // A null sample is treated as empty text and so always misses.
        String hit = KeywordAlerts.match(sample == null ? "" : sample,
                plugin.profiles().get(player).keywords(), settings.keywordLimit);
        return hit == null ? new Reply(true, "keyword-test-miss")
                : new Reply(true, "keyword-test-hit", "keyword", hit);
    }
}
