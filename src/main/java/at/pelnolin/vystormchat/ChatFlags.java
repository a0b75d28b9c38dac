/*
 * Exposes the chat speech-bubble area flag behind a single check. register picks the Core-backed
 * implementation only when the area-flags capability is present; otherwise it returns NONE, which
 * allows bubbles everywhere.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.region.AreaFlag;

import org.bukkit.entity.Player;

/**
 * Area flags owned by chat. Without the Core area-flag capability, speech bubbles
 * stay allowed everywhere.
 */
interface ChatFlags {

    String SPEECH_BUBBLES = "speech-bubbles";

    /**
     * Whether speech bubbles are allowed where the writer stands.
     *
     * @param writer the player attempting to speak
     * @return whether the local area allows speech bubbles
     */
    boolean allowsSpeechBubbles(Player writer);

    static ChatFlags register(ChatPlugin plugin) {
        return CoreApi.has("area-flags") ? Core.register(plugin) : NONE;
    }

    ChatFlags NONE = writer -> true;

    final class Core {
        private Core() {}

        /**
         * Register the speech-bubble flag with Core.
         *
         * @param plugin the plugin that owns the flag
         * @return the flag view, never {@code null}
         */
        static ChatFlags register(ChatPlugin plugin) {
            // The same key serves as the flag's name label and, with "-desc" appended, as its
            // description key.
            String label = "area-flag.speech-bubbles";
            var flag = plugin.core().area().flags().register(plugin.owner(), SPEECH_BUBBLES,
                    AreaFlag.Kind.PLAYER,
                    plugin.lang().ref(label),
                    plugin.lang().ref(label + "-desc"));
            // The returned check queries the flag at the writer's current location on every call,
            // so it follows the player as they move.
            return writer -> flag.allowed(writer, writer.getLocation());
        }
    }
}
