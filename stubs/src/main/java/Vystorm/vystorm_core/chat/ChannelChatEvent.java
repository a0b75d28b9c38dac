/*
 * Stand-in for Vystorm Core's channel chat event, fired when a player writes into one of Core's
 * own chat channels (e.g. trade); cancelling it keeps Core from sending the line.
 */
package Vystorm.vystorm_core.chat;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player's line in a Core channel. */
public class ChannelChatEvent extends Event implements Cancellable {
    private final Player player;
    private final ChatChannels.Channel channel;
    private final Component message;
    private boolean cancelled;

    public ChannelChatEvent(Player player, ChatChannels.Channel channel, Component message) {
        this.player = player;
        this.channel = channel;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public ChatChannels.Channel channel() { return channel; }

    public Component message() { return message; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
