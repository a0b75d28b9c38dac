/* Stand-in for org.bukkit.event.server.ServerCommandEvent: a console command (no slash) before it runs. */
package org.bukkit.event.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A console command line. */
public class ServerCommandEvent extends Event implements Cancellable {
    private String command;
    private boolean cancelled;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
