/*
 * Adds or removes the message-count ranking in the shared chat placeholder namespace, depending on
 * a flag.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/** Rankings chat registers in its placeholder namespace. */
final class ChatRankings {
    /** Key of the message-count ranking. */
    static final String MESSAGES = "messages";

    private ChatRankings() {}

    /** Registers the messages ranking while {@code on}, removes it otherwise. */
    static void apply(Plugin plugin, PlaceholderInterface registry, boolean on,
                      Supplier<MessageCounts> counts, UnaryOperator<String> ref) {
        if (!on) {
            // Removal only looks the namespace up, so disabling before anything was registered
            // does nothing.
            registry.namespace(ChatPlaceholders.NAMESPACE).ifPresent(ns -> ns.removeRanking(MESSAGES));
            return;
        }
        registry.register(plugin, ChatPlaceholders.NAMESPACE).ranking(MESSAGES,
                RankingInfo.of(ref.apply("rankings.messages.label"),
                        ref.apply("rankings.messages.description")),
                n -> {
                    // The supplier is read on every query, so a replaced MessageCounts is picked
                    // up. Null gives an empty ranking; otherwise the top n entries become rows of
                    // player, name and message count.
                    MessageCounts current = counts.get();
                    return current == null ? List.of() : current.top(n).stream()
                            .map(s -> new RankingSource.Row(s.player(), s.name(), s.messages()))
                            .toList();
                });
    }
}
