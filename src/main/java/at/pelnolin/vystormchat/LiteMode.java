/*
 * Bukkit listener for plain chat handling without the core plugin. It tells operators on join that
 * Lite mode is active and rewrites lines in the async chat event. A "#" line goes only to
 * recipients with the staff permission and cancels the normal broadcast. A leading "!" is simply
 * stripped, and every non-staff line gets a fixed global format.
 */
package at.pelnolin.vystormchat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Plain chat handling for servers without Vystorm Core.
 *
 * <p>A leading <i>#</i> sends the line to staff chat, a leading <i>!</i>
 * marks global chat. The marker is stripped and the line is formatted in
 * place.
 */
final class LiteMode implements Listener {

    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus,"
            + " settings and more: https://www.spigotmc.org/resources/vystorm-core.139848/";

    private static final String STAFF = "vystormchat.channel.staff";

    @EventHandler
    public void join(PlayerJoinEvent event) {
        // Only operators see the notice.
        if (event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(NOTICE);
        }
    }

    /**
     * ignoreCancelled leaves chat that another listener already cancelled untouched.
     */
    @EventHandler(ignoreCancelled = true)
    public void chat(AsyncPlayerChatEvent event) {
        String message = event.getMessage();
        boolean staff = message.startsWith("#");
        // Permission is checked before the marker is stripped, so "# hi" from a player without the
        // permission is cancelled with a notice.
        if (staff && !event.getPlayer().hasPermission(STAFF)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("You do not have permission to use staff chat.");
            return;
        }
        // Strip the channel marker.
        if (staff || message.startsWith("!")) {
            // "#   hello" becomes "hello"; a line that is only a marker is blank afterwards and is
            // cancelled silently.
            message = message.substring(1).stripLeading();
            if (message.isBlank()) {
                event.setCancelled(true);
                return;
            }
        }
        if (staff) {
            event.setCancelled(true);
            String line = "[Staff] " + event.getPlayer().getName() + ": " + message;
            // Only players already among the event's recipients are considered, so the sender sees
            // the line only if they are one of them and hold the permission.
            for (Player player : event.getRecipients()) {
                if (player.hasPermission(STAFF)) {
                    player.sendMessage(line);
                }
            }
            return;
        }
        event.setMessage(message);
        // Bukkit fills %1$s with the sender's display name and %2$s with the message.
        event.setFormat("[G] %1$s: %2$s");
    }
}
