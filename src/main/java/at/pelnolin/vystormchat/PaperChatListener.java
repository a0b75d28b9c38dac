/*
 * Gates and routes Paper's asynchronous chat through the plugin's chat service, cancelling any
 * message it sends itself or refuses. A LOWEST-priority handler blocks chat during recovery and
 * from muted players. A HIGH-priority handler, wrapped by failClosed, turns the service's outcome
 * into cancel, forward or in-event delivery. For in-event delivery it prunes the viewers and
 * installs a per-viewer renderer. Each such delivery is parked in pending until the OBSERVE-stage
 * callback registered by observeAcceptance learns whether the event went through, and then reports
 * success or failure.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

final class PaperChatListener implements Listener {
    private final ChatPlugin plugin;

    /**
     * Links each chat event to the delivery waiting for its result; a concurrent map because chat
     * events fire off the main thread, and each entry is removed exactly once by finished, by the
     * failure handler or by the non-relayed branch.
     */
    private final Map<AsyncChatEvent, Delivery> pending = new ConcurrentHashMap<>();

    /**
     * Must be called for finished to ever run; without it in-event deliveries stay in pending and
     * never get their success or failure callback.
     */
    void observeAcceptance() {
        plugin.core().priority().stages().handle(
                plugin.owner(), AsyncChatEvent.class, EventStage.OBSERVE, true, this::finished);
    }

    /**
     * Runs after other listeners have had their say; events not in pending (refused, forwarded or
     * failed ones) are skipped because the remove returns null.
     */
    public void finished(AsyncChatEvent event) {
        Delivery delivery = pending.remove(event);
        if (delivery == null) {
            return;
        }
        if (event.isCancelled()) {
            delivery.failed.run();
            return;
        }
        // Only player viewers count as recipients; the console or other audiences that are still
        // viewers do not.
        HashSet<UUID> recipients = new HashSet<>();
        for (Audience viewer : event.viewers()) {
            if (viewer instanceof Player player) {
                recipients.add(player.getUniqueId());
            }
        }
        // A cancelled event or one left with no viewers at all counts as failed; otherwise the
        // delivery is narrowed to the players who actually receive it.
        if (event.viewers().isEmpty()) {
            delivery.failed.run();
        } else {
            plugin.service().after(delivery.restrictTo(recipients));
        }
    }

    PaperChatListener(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST so that mutes and recovery cancel the event before the HIGH handler, which ignores
     * cancelled events.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChatMuted(AsyncChatEvent event) {
        if (plugin.recoveryRequired()) {
            event.setCancelled(true);
            plugin.lang().send(event.getPlayer(), "chat-failed");
            return;
        }
        if (plugin.off(Settings.Feature.CHAT)) return;
        long now = System.currentTimeMillis();
        MuteStore.Mute mute = plugin.mutes().active(event.getPlayer(), now);
        if (mute == null) return;
        event.setCancelled(true);
        ChatService.Denied denied = plugin.service().muted(mute, now);
        plugin.lang().send(event.getPlayer(), denied.key(), denied.placeholders());
    }

    /**
     * Any RuntimeException or LinkageError from handle leaves the message cancelled and unseen by
     * others. The sender gets their own text back in gray plus a chat-failed notice, and any
     * parked delivery is failed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (plugin.off(Settings.Feature.CHAT)) {
            return;
        }
        Player player = event.getPlayer();
        failClosed(event, () -> handle(event), failure -> {
            Delivery failed = pending.remove(event);
            if (failed != null) {
                failed.failed.run();
            }
            plugin.getLogger().log(Level.WARNING, "Chat pipeline failed for "
                    + player.getName() + "; the message was not sent", failure);
            plugin.core().compat().platform().sendMessage(player,
                    event.originalMessage().colorIfAbsent(NamedTextColor.GRAY));
            plugin.lang().send(player, "chat-failed");
        });
    }

    /**
     * Static and free of plugin state, so the fail-closed rule can be exercised on its own: cancel
     * first, then empty the viewers as a second guard, then report.
     */
    static void failClosed(AsyncChatEvent event, Runnable handling, Consumer<Throwable> failed) {
        try {
            handling.run();
        } catch (RuntimeException | LinkageError failure) {
            event.setCancelled(true);
            // The viewer set may refuse changes; the event is already cancelled, so that failure
            // is dropped to make sure the callback still runs.
            try {
                event.viewers().clear();
            } catch (RuntimeException ignored) {
            }
            failed.accept(failure);
        }
    }

    /**
     * Tries private-tab routing first, then picks the channel from a prefix in the raw text or
     * else the player's focused channel. Only player viewers are offered to the service as
     * candidates.
     */
    private void handle(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Settings settings = plugin.service().settings();
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message());

        ChatTabs tabs = plugin.tabs();
        if (tabs != null && tabs.routePrivate(player, raw)) {
            event.setCancelled(true);
            return;
        }

        Channel.Prefixed route =
                Channel.route(settings, raw, () -> plugin.focus(player));
        Channel channel = route.channel();
        String text = route.text();

        List<Player> candidates = new ArrayList<>();
        for (Audience viewer : event.viewers()) {
            if (viewer instanceof Player other) {
                candidates.add(other);
            }
        }
        ChatService.Outcome outcome =
                plugin.service().prepare(player, channel, text, ChatService.Source.CHAT, candidates);

        switch (outcome) {
            case ChatService.Denied denied -> {
                event.setCancelled(true);
                plugin.lang().send(player, denied.key(), denied.placeholders());
                // When the player cannot write to the chosen channel, their raw text comes back as
                // a clickable line that puts it in the chat input, so they can resend it
                // elsewhere.
                if (channel == null || !channel.writable(player::hasPermission)) {
                    plugin.core().compat().platform().sendMessage(player, Component.text(raw)
                            .clickEvent(ClickEvent.suggestCommand(raw)));
                }
            }
            case ChatService.Ignored ignored -> event.setCancelled(true);
            case ChatService.Forward forward -> {
                event.setCancelled(true);
                plugin.tasks().now(() -> plugin.service().forwarded(player, forward));
            }
            case ChatService.Deliver deliver -> {
                Delivery delivery = deliver.delivery();
                // Parked before the relayed check so that if scheduling below throws, the failure
                // handler still finds and fails this delivery.
                pending.put(event, delivery);
                if (!settings.relayed(delivery.channel)) {
                    event.setCancelled(true);
                    plugin.tasks().now(() -> plugin.service().deliver(delivery));
                    // Non-relayed channels are sent by the plugin on its own task; the cancelled
                    // event never reaches finished through pending, so the entry is dropped here.
                    pending.remove(event);
                    return;
                }
                boolean console = settings.consoleLog;
                // Players outside the delivery's reach or hidden by tabs are removed; non-player
                // viewers stay only while console logging is on.
                event.viewers().removeIf(viewer -> viewer instanceof Player other
                        ? !delivery.reach.containsKey(other.getUniqueId())
                                || delivery.tabHidden.contains(other.getUniqueId())
                        : !console);
                event.message(delivery.body("en", null));
                // The English body becomes the event's message for plain consumers such as logs,
                // while each viewer sees their own rendering.
                event.renderer((source, displayName, message, viewer) -> delivery.render(viewer));
            }
        }
    }
}
