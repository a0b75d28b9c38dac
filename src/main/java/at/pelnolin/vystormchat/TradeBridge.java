/*
 * Listens for the core's channel chat and takes over trade-channel messages only while the
 * FAMILY_LINKS feature is on. Muted senders are cancelled and told why. Otherwise the core message
 * is cancelled and resent as plain text to the configured trade channel through plugin.sendTo.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.chat.ChannelChatEvent;
import Vystorm.vystorm_core.chat.ChatChannels;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Redirects the core's trade-channel chat into this plugin's configured trade channel. */
final class TradeBridge implements Listener {

    private final ChatPlugin plugin;

    TradeBridge(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs after the lower priorities, and ignoreCancelled skips messages another listener
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrade(ChannelChatEvent event) {
        if (event.channel() != ChatChannels.Channel.TRADE) {
            return;
        }
        if (plugin.off(Settings.Feature.FAMILY_LINKS)) {
            return;
        }
        Player player = event.getPlayer();
        // Muted players are stopped here too.
        long now = System.currentTimeMillis();
        // The mute check comes before the trade channel lookup, so muted players are stopped even
        // when no trade channel is configured.
        MuteStore.Mute mute = plugin.mutes().active(player.getUniqueId(), now);
        if (mute != null) {
            event.setCancelled(true);
            ChatService.Denied denied = plugin.service().muted(mute, now);
            plugin.lang().send(player, denied.key(), denied.placeholders());
            return;
        }
        Channel trade = plugin.service().settings().coreTrade();
        if (trade == null) {
            return; // no trade channel configured: core chat passes through untouched
        }
        event.setCancelled(true);
        // Serializing to plain text drops any styling of the core message before it is resent.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.sendTo(player, trade, message, ChatService.Source.CORE_TRADE);
    }

    static void register(ChatPlugin plugin) {
        Bukkit.getPluginManager().registerEvents(new TradeBridge(plugin), plugin.owner());
    }
}
