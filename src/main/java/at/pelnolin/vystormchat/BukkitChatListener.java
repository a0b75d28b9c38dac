/*
 * Handles the asynchronous chat event at three priorities. LOWEST blocks all chat during recovery
 * and chat from muted players. HIGH routes the message and prepares it through the chat service.
 * MONITOR hands the prepared delivery on. The pending map links the HIGH and MONITOR handlers for
 * each event object. Every path that cancels or fails after a delivery was prepared runs that
 * delivery's failed callback, and actual sending is scheduled through tasks().now.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/// Bukkit events around chat. A prepared delivery is held until `MONITOR`, then restricted to
/// the recipient set still left on the event and delivered on the next task.
final class BukkitChatListener implements Listener {
    private final ChatPlugin plugin;
    /**
     * Deliveries prepared at HIGH that are waiting for MONITOR, keyed by event. An entry is
     * removed at MONITOR, on the non-relayed path, or on failure.
     */
    private final Map<AsyncPlayerChatEvent, Delivery> pending = new ConcurrentHashMap<>();

    BukkitChatListener(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /// Runs first: cancels all chat while recovery is required, and chat from muted players.
    @EventHandler(priority = EventPriority.LOWEST)
    public void muted(AsyncPlayerChatEvent event) {
        // Recovery is checked before mutes, so nothing passes while recovery is required.
        if (plugin.recoveryRequired()) {
            event.setCancelled(true);
            plugin.lang().send(event.getPlayer(), "chat-failed");
            return;
        }
        long now = System.currentTimeMillis();
        MuteStore.Mute mute = plugin.mutes().active(event.getPlayer(), now);
        // Chat from an unmuted player continues to the later handlers untouched.
        if (mute == null) return;
        event.setCancelled(true);
        ChatService.Denied denied = plugin.service().muted(mute, now);
        plugin.lang().send(event.getPlayer(), denied.key(), denied.placeholders());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void chat(AsyncPlayerChatEvent event) {
        // Events cancelled at LOWEST never reach this handler because ignoreCancelled is set. With
        // the chat feature off, the event is left to the server.
        if (plugin.off(Settings.Feature.CHAT)) return;
        try {
            String raw = event.getMessage();
            var player = event.getPlayer();
            var settings = plugin.service().settings();
            ChatTabs tabs = plugin.tabs();
            // private tab messages are routed before channel and focus resolution
            if (tabs != null && tabs.routePrivate(player, raw)) {
                event.setCancelled(true);
                return;
            }
            // route splits the raw text into a channel and the remaining text. focus is passed as
            // a supplier, so it is read only if route asks for it.
            Channel.Prefixed route = Channel.route(settings, raw, () -> plugin.focus(player));
            Channel channel = route.channel();
            String text = route.text();
            ChatService.Outcome outcome = plugin.service().prepare(player, channel, text,
                    ChatService.Source.CHAT, new ArrayList<>(event.getRecipients()));
            switch (outcome) {
                case ChatService.Denied denied -> {
                    event.setCancelled(true);
                    plugin.lang().send(player, denied.key(), denied.placeholders());
                    // When the channel is missing or not writable for the player, the raw message
                    // is echoed back with a click that suggests it again for resending.
                    if (channel == null || !channel.writable(player::hasPermission))
                        plugin.core().compat().platform().sendMessage(player,
                        Component.text(raw)
                                .clickEvent(ClickEvent.suggestCommand(raw)));
                }
                case ChatService.Ignored ignored -> event.setCancelled(true);
                case ChatService.Forward forward -> {
                    event.setCancelled(true);
                    plugin.tasks().now(() -> plugin.service().forwarded(player, forward));
                }
                case ChatService.Deliver deliver -> {
                    Delivery delivery = deliver.delivery();
                    // The delivery is stored before the relay check so the catch block can fail it
                    // if anything below throws.
                    pending.put(event, delivery);
                    // Non-relayed channels bypass the server's chat: the event is cancelled with
                    // no recipients, and the service delivers directly on a task.
                    if (!settings.relayed(delivery.channel)) {
                        event.setCancelled(true);
                        event.getRecipients().clear();
                        plugin.tasks().now(() -> plugin.service().deliver(delivery));
                        pending.remove(event);
                        return;
                    }
                    // only viewers the delivery reaches and that do not hide it stay recipients
                    event.getRecipients().removeIf(viewer -> !delivery.reach.containsKey(viewer.getUniqueId())
                            || delivery.tabHidden.contains(viewer.getUniqueId()));
                    // The format is the console rendering with % doubled, because the event's
                    // format goes through String.format. It is empty when console logging is off.
                    event.setMessage(delivery.plain);
                    event.setFormat(settings.consoleLog
                            ? plugin.core().compat().platform().legacy(delivery.render(Bukkit.getConsoleSender()))
                                .replace("%", "%%")
                            : "");
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // On any failure the event is cancelled, a pending delivery is failed, and the message
            // is echoed back to its sender so the text is not lost.
            event.setCancelled(true);
            event.getRecipients().clear();
            Delivery failed = pending.remove(event);
            if (failed != null) failed.failed.run();
            plugin.getLogger().log(Level.WARNING,
                    "Bukkit chat pipeline failed; message was not delivered", failure);
            plugin.core().compat().platform().sendMessage(event.getPlayer(),
                    Component.text(event.getMessage()));
            plugin.lang().send(event.getPlayer(), "chat-failed");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void finished(AsyncPlayerChatEvent event) {
        Delivery delivery = pending.remove(event);
        if (delivery == null) return;
        // A listener cancelled the event after HIGH, so the delivery is reported as failed.
        if (event.isCancelled()) {
            delivery.failed.run();
            return;
        }
        // the delivery goes only to the recipients still left on the event
        Delivery accepted = takeRecipients(event, delivery);
        plugin.tasks().now(() -> {
            if (event.isCancelled()) accepted.failed.run();
            else plugin.service().deliver(accepted, false);
        });
    }

    static Delivery takeRecipients(AsyncPlayerChatEvent event, Delivery delivery) {
        // Collects the recipients' UUIDs, then clears the event's set so the server sends the
        // message to no one. restrictTo gets exactly those UUIDs.
        var recipients = new HashSet<UUID>();
        for (Player viewer : event.getRecipients()) recipients.add(viewer.getUniqueId());
        event.getRecipients().clear();
        return delivery.restrictTo(recipients);
    }
}
