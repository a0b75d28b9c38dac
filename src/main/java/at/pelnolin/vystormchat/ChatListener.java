/*
 * Listens to platform events for the chat plugin. Command preprocessing blocks the configured
 * muted commands for muted players, with an exception for replies to the console. While the chat
 * feature is off, it rewrites uses of this plugin's own private-message command to vanilla msg,
 * for players and the console alike. The login, server-load, join and quit events load profiles
 * ahead of login, start the plugin once loading has finished, and add or evict the per-player
 * state that the other services keep.
 */
package at.pelnolin.vystormchat;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.ServerLoadEvent;

/** Platform hooks: muted commands, private messages while chat is off, and the player lifecycle. */
final class ChatListener implements Listener {

    private final ChatPlugin plugin;

    ChatListener(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Blocks the commands of the {@code mutedCommands} setting for a muted
     * player. The list is read at event time, so changes to it apply without
     * re-registering the listener.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // The message includes the leading slash, so anything shorter has no label to check.
        if (message.length() < 2) return;
        // The label is the first word, lowercased with Locale.ROOT so case matching does not
        // depend on the server locale.
        String label = message.substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // Strip any `namespace:` prefix to the bare label the list matches;
        // the command's English label is checked too.
        int colon = label.indexOf(':');
        // For example, "/plugin:msg" reduces to "msg".
        if (colon >= 0) label = label.substring(colon + 1);
        // Also matching the English label means a localized alias of a listed command is blocked
        // as well.
        if (!plugin.service().settings().mutedCommands.contains(label)
                && !plugin.service().settings().mutedCommands.contains(english(label))) return;
        // In recovery mode, every listed command is refused for everyone, muted or not, before the
        // mute is looked up.
        if (plugin.recoveryRequired()) {
            event.setCancelled(true);
            plugin.lang().send(event.getPlayer(), "chat-failed");
            return;
        }
        long now = System.currentTimeMillis();
        MuteStore.Mute mute = plugin.mutes().active(event.getPlayer(), now);
        // Not muted, so the command goes through.
        if (mute == null) return;
        if (PrivateMessages.CONSOLE.equals(plugin.messages().partner(event.getPlayer().getUniqueId()))) {
            // A muted player may still answer the console through our own reply command.
            String actual = message.substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
            Command registered = plugin.core().compat().platform().getCommandMap().getCommand(actual);
            // The exception holds only if the typed command belongs to this plugin and its label
            // resolves to this plugin's reply command.
            if (registered instanceof PluginIdentifiableCommand owned
                    && owned.getPlugin() == plugin.owner()
                    && plugin.core().command().find(label)
                            .filter(r -> r.plugin() == plugin.owner() && r.label().equals("reply"))
                            .isPresent()) return;
        }
        event.setCancelled(true);
        // The denial message key and placeholders come from the service, so the reply matches the
        // one for a muted chat message.
        ChatService.Denied denied = plugin.service().muted(mute, now);
        plugin.lang().send(event.getPlayer(), denied.key(), denied.placeholders());
    }

    /**
     * While the chat feature is off, rewrites a player's use of our own
     * private-message command to vanilla {@code minecraft:msg}.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPrivateMessageWhileOff(PlayerCommandPreprocessEvent event) {
        if (!plugin.off(Settings.Feature.CHAT)) return;
        String vanilla = vanillaMessage(event.getMessage(), this::ownMsgLabel);
        // A null result leaves the line unchanged.
        if (vanilla != null) event.setMessage(vanilla);
    }

    /** {@link #onPrivateMessageWhileOff} for console commands. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onConsolePrivateMessageWhileOff(ServerCommandEvent event) {
        if (!plugin.off(Settings.Feature.CHAT)) return;
        // Console lines usually have no slash; vanillaMessage keeps whatever form it was given.
        String vanilla = vanillaMessage(event.getCommand(), this::ownMsgLabel);
        if (vanilla != null) event.setCommand(vanilla);
    }

    /**
     * The pure decision of the two hooks above: a bare, unprefixed label that is
     * our own private-message command is rewritten to {@code minecraft:msg},
     * keeping the leading slash and the arguments as typed; otherwise
     * {@code null}, and the line stays as is.
     */
    static String vanillaMessage(String line, Predicate<String> ownMsgLabel) {
        boolean slash = line.startsWith("/");
        // Splitting with limit 2 keeps all the arguments as one untouched remainder.
        String[] parts = (slash ? line.substring(1) : line).split(" ", 2);
        String label = parts[0].toLowerCase(Locale.ROOT);
        // An empty label, any namespaced label and any label that is not this plugin's message
        // command all return null.
        if (label.isEmpty() || label.indexOf(':') >= 0 || !ownMsgLabel.test(label)) return null;
        // For example, "/m target hi", where m is this plugin's command, becomes "/minecraft:msg
        // target hi".
        return (slash ? "/" : "") + "minecraft:msg" + (parts.length > 1 ? " " + parts[1] : "");
    }

    /**
     * Whether the bare label names our own private-message command. When the
     * label is the command's own label, a label conflict on it means it does not.
     */
    private boolean ownMsgLabel(String label) {
        // The command must be registered by this plugin under the commands.msg language path.
        // Aliases always qualify, but the primary label qualifies only while it has no label
        // conflict.
        return plugin.core().command().find(label)
                .filter(r -> r.plugin() == plugin.owner() && "commands.msg".equals(r.spec().langPath()))
                .filter(r -> !label.equals(r.label()) || r.labelConflict() == null)
                .isPresent();
    }

    /** The English label of the command {@code label} names, or {@code label} itself. */
    private String english(String label) {
        // An unknown label falls back to itself, so the muted-list check repeats the same lookup.
        return plugin.core().command().find(label).map(r -> r.label()).orElse(label);
    }

    /**
     * Pre-loads the joining player's profile while the login is still
     * asynchronous, waiting at most five seconds.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Denied logins get no profile load.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        UUID id = event.getUniqueId();
        try {
            // Blocks the asynchronous login thread for up to five seconds. A timeout, interruption
            // or failed load is caught here.
            plugin.profiles().load(id).get(5, TimeUnit.SECONDS);
        } catch (Exception slow) {
            // Not fatal: the login goes on and the profile arrives later.
            plugin.getLogger().log(Level.FINE,
                    "Chat profile of " + id + " loads late", slow);
        }
    }

    /** Loads the plugin once the server has finished loading and logs the hooks found. */
    @EventHandler
    public void onServerLoaded(ServerLoadEvent event) {
        // The plugin loads only after this event, so everything it needs from the server is in
        // place.
        plugin.load();
        plugin.getLogger().info("Hooks: " + plugin.hooks().summary());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // LOWEST priority runs this before most other join handlers see the player.
        plugin.join(player);
    }

    /** Evicts every per-player state entry of the leaving player. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // MONITOR priority runs after the other quit handlers. Each following call drops one
        // per-player store, so none keeps entries for players who are gone.
        plugin.states().quit(player);
        plugin.profiles().unload(player.getUniqueId());
        plugin.service().forget(player.getUniqueId());
        plugin.messages().forget(player.getUniqueId());
        plugin.forgetPanels(player.getUniqueId());
        plugin.forgetHistory(player.getUniqueId());
    }
}
