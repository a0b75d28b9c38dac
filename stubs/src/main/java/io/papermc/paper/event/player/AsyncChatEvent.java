/* Stand-in for io.papermc.paper.event.player.AsyncChatEvent: Paper's component chat event with viewers and a renderer. */
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A chat message; each viewer gets renderer().render(…, viewer). */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private ChatRenderer renderer;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, ChatRenderer renderer,
                          Component message, Component originalMessage) {
        super(player);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
    /**
     * This stub stores a null message as given, unlike Paper, which rejects null here.
     */
    public void message(Component message) { this.message = message; }
    public Component originalMessage() { return originalMessage; }
    public ChatRenderer renderer() { return renderer; }
    /**
     * This stub also accepts a null renderer, which Paper rejects.
     */
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
