/*
 * Publishes per-viewer chat values as placeholders in the chat namespace: focused channel, mute
 * state, group names, ignore count, spy mode and reply partner. register creates the namespace and
 * adds each key through value. value checks the settings and feature flag on every resolution
 * before calling the key's function with the viewer's UUID. The functions read Source live each
 * time, and a missing profile, state or partner yields an empty string or false, never null.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/** Viewer-resolved chat placeholders. {@link Source} is the plugin state the values read. */
final class ChatPlaceholders {
    /**
     * Shared with ChatRankings, which attaches its ranking to this same namespace.
     */
    static final String NAMESPACE = "chat";

    private ChatPlaceholders() {}

    /** Read-only plugin state the placeholder values resolve from. */
    interface Source {
        Settings settings();

        Profile profile(UUID player);

        PlayerState state(UUID player);

        /** Active mute at {@code now}, or null when not muted. */
        MuteStore.Mute mute(UUID player, long now);

        /** Reply partner of {@code player}, or null when there is none. */
        UUID partner(UUID player);
    }

    /** Registers the viewer values, each gated by its feature flag. */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
                                         UnaryOperator<String> describe) {
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);
        value(ns, describe, "channel", Settings.Feature.CHAT, source,
                (s, p) -> channel(s, source.profile(p)).map(Channel::id).orElse(""));
        value(ns, describe, "channel_name", Settings.Feature.CHAT, source,
                (s, p) -> channel(s, source.profile(p)).map(Channel::displayName).orElse(""));
        value(ns, describe, "muted", Settings.Feature.MUTES, source,
                (s, p) -> source.mute(p, System.currentTimeMillis()) != null);
        value(ns, describe, "mute_remaining", Settings.Feature.MUTES, source, (s, p) -> {
            MuteStore.Mute mute = source.mute(p, System.currentTimeMillis());
            if (mute == null) {
                return "";
            }
            // Permanent mutes print a fixed word; others format the time left through Durations.
            return mute.permanent() ? "permanent"
                    : Durations.format(mute.remaining(System.currentTimeMillis()));
        });
        // The three group names share the FAMILY_LINKS flag and read through state, so a missing
        // player state or a null name yields an empty string.
        value(ns, describe, "party_name", Settings.Feature.FAMILY_LINKS, source,
                (s, p) -> state(source, p, PlayerState::partyName));
        value(ns, describe, "city_name", Settings.Feature.FAMILY_LINKS, source,
                (s, p) -> state(source, p, PlayerState::cityName));
        value(ns, describe, "faction_name", Settings.Feature.FAMILY_LINKS, source,
                (s, p) -> state(source, p, PlayerState::factionName));
        value(ns, describe, "prefix", Settings.Feature.CHAT, source,
                (s, p) -> state(source, p, PlayerState::prefix));
        value(ns, describe, "suffix", Settings.Feature.CHAT, source,
                (s, p) -> state(source, p, PlayerState::suffix));
        value(ns, describe, "group", Settings.Feature.CHAT, source,
                (s, p) -> state(source, p, PlayerState::group));
        value(ns, describe, "ignored_count", Settings.Feature.IGNORE, source, (s, p) -> {
            Profile profile = source.profile(p);
            // Without a profile the count resolves to an empty string rather than 0.
            return profile == null ? "" : profile.ignored.size();
        });
        value(ns, describe, "spy", Settings.Feature.SOCIAL_SPY, source, (s, p) -> {
            Profile profile = source.profile(p);
            return profile != null && profile.spy();
        });
        value(ns, describe, "reply_partner", Settings.Feature.PRIVATE_MESSAGES, source, (s, p) -> {
            UUID partner = source.partner(p);
            if (partner == null) {
                return "";
            }
            // The console partner has no player state, so it gets a fixed name; a player partner
            // without state resolves to empty.
            if (partner.equals(PrivateMessages.CONSOLE)) {
                return "Console";
            }
            PlayerState state = source.state(partner);
            return state == null ? "" : state.name();
        });
        return ns;
    }

    /** Registers one viewer value behind its feature flag: while the feature is disabled or no
     * settings are loaded the value resolves to an empty string. The description is the
     * described {@code placeholder.<key>} entry. */
    private static void value(PlaceholderNamespace ns, UnaryOperator<String> describe, String key,
                              Settings.Feature feature, Source source,
                              BiFunction<Settings, UUID, Object> value) {
        // The settings and flag are checked at every resolution, so toggling a feature or
        // reloading settings takes effect without registering again.
        ns.add(PlaceholderValue.viewer(key, viewer -> {
            Settings settings = source.settings();
            if (settings == null || !settings.enabled(feature)) {
                return "";
            }
            return value.apply(settings, viewer.getUniqueId());
        }).asyncSafe().description(describe.apply("placeholder." + key)));
    }

    /**
     * With no profile the default channel is returned unfiltered. With a profile, an empty focus
     * falls back to the default and any other focus is looked up through settings.channel before
     * the filter below.
     */
    private static Optional<Channel> channel(Settings settings, Profile profile) {
        if (profile == null) {
            return Optional.of(settings.defaultChannel());
        }
        Channel chosen = profile.focus().isEmpty() ? settings.defaultChannel()
                : settings.channel(profile.focus());
        // No listened channel (or a profile in recovery) means no channel.
        return Optional.ofNullable(chosen)
                .filter(channel -> !profile.recovery && ChatService.listens(settings, profile, channel));
    }

    private static Object state(Source source, UUID player,
                                Function<PlayerState, String> field) {
        // A null state and a null field value both become an empty string.
        PlayerState state = source.state(player);
        String value = state == null ? null : field.apply(state);
        return value == null ? "" : value;
    }
}
