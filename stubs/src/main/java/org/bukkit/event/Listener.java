/* Stand-in for org.bukkit.event.Listener: a class whose @EventHandler methods get events. */
package org.bukkit.event;

/** Marker for listeners. */
public interface Listener {}
