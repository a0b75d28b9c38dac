/*
 * After a chat line is delivered, after filters by channel, copies the delivery's reach and
 * schedules show on the main thread. show spawns a hidden text display above the sender and mounts
 * it as a passenger. It reveals the display only to recipients in the same world, within the
 * radius, who have not opted out. The bubbles map holds each sender's current display id. show,
 * the delayed cleanup, quit and removeAll all go through remove, which drops the map entry and the
 * entity together.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Speech bubbles: chat text that floats above the sender's head.
 *
 * <p>It rides on chat without rewriting it — after delivery, the same line
 * is shown as a floating text near the sender, for the players who are near
 * and who want bubbles. Whoever turns bubbles off still gets the line.</p>
 *
 * <p>One {@code TEXT_DISPLAY} per sender, hidden by default and shown only
 * to the players in range.</p>
 */
final class SpeechBubbles implements Listener {

    /** user pref: does this player see bubbles? */
    static final String PREF = "bubbles";

    private final ChatPlugin plugin;

    /** Current bubble per player — a new line removes the old one. */
    private final Map<UUID, UUID> bubbles = new HashMap<>();

    SpeechBubbles(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    boolean enabled() {
        // Off when the config disables bubbles or when the plugin reports the CHAT feature off.
        return plugin.getConfig().getBoolean("bubbles.enabled", true)
                && !plugin.off(Settings.Feature.CHAT);
    }

    /** Bubbles show unless the player turned them off (opt-out). */
    boolean wants(Player player) {
        try {
            // The default true makes bubbles opt-out, and any runtime failure of the lookup also
            // counts as wanting them.
            return plugin.core().settings().prefs().bool(plugin.owner(), player, PREF, true);
        } catch (RuntimeException lateCall) {
            return true;
        }
    }

    void setWants(Player player, boolean on) {
        try {
            plugin.core().settings().prefs().setBool(plugin.owner(), player, PREF, on);
        } catch (RuntimeException ignored) {
            // No preference store, nothing to save.
        }
    }

    /** Shows the speech bubble on the sender after the message went out. */
    void after(Delivery delivery) {
        if (!enabled()) return;

        // Whitelist, not blacklist — config can confine bubbles to what it names.
        List<String> channels = plugin.getConfig().getStringList("bubbles.channels");
        // An empty or missing list falls back to global, local and world.
        if (channels.isEmpty()) channels = List.of("global", "local", "world");
        if (!channels.contains(delivery.channel.id())) return;

        // Entities are only touched on the main thread.
        String text = delivery.plain;
        // Copied now, because the task runs later and must not depend on the delivery's map.
        Set<UUID> reach = new HashSet<>(delivery.reach.keySet());
        Player sender = delivery.sender;

        Bukkit.getScheduler().runTask(plugin.owner(), () -> show(sender, text, reach));
    }

    void show(Player sender, String plain, Set<UUID> reach) {
        // Checked again on the main thread, since the sender may have left or died after delivery.
        if (sender == null || !sender.isOnline() || sender.isDead()
                || plain == null || plain.isBlank()) {
            return;
        }

        if (!enabled() || !plugin.flags().allowsSpeechBubbles(sender)) return;

        // New line, old bubble gone — one bubble per player is all there is.
        remove(sender.getUniqueId());

        // Config values are clamped: seconds 1 to 30, radius 4 to 128 blocks, width 10 to 60
        // characters. Example: seconds 90 becomes 30.
        int seconds = Math.clamp(plugin.getConfig().getInt("bubbles.seconds", 5), 1, 30);
        double radius = Math.clamp(plugin.getConfig().getDouble("bubbles.radius", 24.0), 4.0, 128.0);
        int width = Math.clamp(plugin.getConfig().getInt("bubbles.width", 24), 10, 60);

        String text = String.join("\n", wrap(plain, width, 3));

        // Spawned hidden at the sender's head, then shown selectively —
        // between these lines lies no tick, so nobody sees it briefly.
        TextDisplay display;
        try {
            // The consumer sets the entity up before it enters the world. Non-persistent means it
            // is never saved with the chunk.
            display = sender.getWorld().spawn(sender.getLocation().add(0, sender.getHeight() + 0.4, 0),
                    TextDisplay.class, td -> {
                        td.setPersistent(false);
                        td.setVisibleByDefault(false);
                        td.setBillboard(Display.Billboard.CENTER);
                        plugin.core().compat().platform().text(td, Component.text(text, NamedTextColor.WHITE));
                        // Alpha 110 of 255 gives a translucent black background.
                        td.setBackgroundColor(Color.fromARGB(110, 0, 0, 0));
                        td.setShadowed(true);
                    });
        } catch (RuntimeException | LinkageError offline) {
            // A failed spawn silently drops the bubble; the chat line itself was already
            // delivered.
            return;
        }

        // As a passenger the text moves with the sender's head.
        sender.addPassenger(display);

        // Delivery already decided who hears the line — the bubble follows
        // that decision, plus a radius cut.
        double r2 = radius * radius;
        // The squared radius lets the loop compare squared distances without a square root per
        // player. The sender is skipped, so nobody sees their own bubble.
        for (UUID id : reach) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && !p.equals(sender) && p.getWorld().equals(sender.getWorld())
                    && p.getLocation().distanceSquared(sender.getLocation()) <= r2
                    && wants(p)) {
                p.showEntity(plugin.owner(), display);
            }
        }

        // Recorded before the timer is scheduled, so the timer can tell whether its bubble is
        // still the current one.
        bubbles.put(sender.getUniqueId(), display.getUniqueId());
        final UUID shown = display.getUniqueId();
        // seconds * 20 converts to server ticks at 20 per second.
        Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> {
            // Only removes its own bubble — meanwhile a newer one may have arrived.
            if (shown.equals(bubbles.get(sender.getUniqueId()))) remove(sender.getUniqueId());
        }, seconds * 20L);
    }

    private void remove(UUID player) {
        // The map entry goes first, so a second call for the same player finds nothing and does
        // nothing.
        UUID id = bubbles.remove(player);
        Entity e = id == null ? null : Bukkit.getEntity(id);
        if (e != null) e.remove();
    }

    void removeAll() {
        // Copies the keys, because remove changes the map during the loop.
        for (UUID id : List.copyOf(bubbles.keySet())) remove(id);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Quitting removes the bubble at once instead of waiting for its timer.
        remove(event.getPlayer().getUniqueId());
    }

    /** Word-wraps to at most {@code lines} lines of {@code width} characters. */
    static List<String> wrap(String text, int width, int lines) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();

        // Example with width 5: "aaaaaaaaaaaa bb" yields "aaaaa", "aaaaa", "aa bb". Blank input
        // strips to one empty word that is never added, so the result is an empty list.
        for (String word : text.strip().split("\\s+")) {
            // A word longer than a line gets cut instead of overflowing the bubble.
            while (word.length() > width) {
                if (!line.isEmpty()) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                // Fills a whole line with the first width characters, then loops on the remainder.
                out.add(word.substring(0, width));
                word = word.substring(width);
            }

            // The +1 counts the joining space only when the line already holds text.
            if (line.length() + word.length() + (line.isEmpty() ? 0 : 1) > width) {
                out.add(line.toString());
                line.setLength(0);
            }

            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }

        if (!line.isEmpty()) out.add(line.toString());
        out.removeIf(String::isEmpty);

        if (out.size() > lines) {
            // The rest belongs in the chat — a bubble is not a wall of text.
            List<String> cut = new ArrayList<>(out.subList(0, lines));
            String last = cut.getLast();
            // The ellipsis replaces the last character when the line is full, so the line stays
            // within width. Example with width 10: "abcdefghij" becomes "abcdefghi…".
            cut.set(lines - 1, (last.length() >= width ? last.substring(0, width - 1) : last) + "…");
            return cut;
        }

        return out;
    }
}
