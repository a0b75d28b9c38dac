/* Stand-in for org.bukkit.event.server.ServerLoadEvent: fired once all plugins are enabled. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** The server finished loading. */
public class ServerLoadEvent extends Event {}
