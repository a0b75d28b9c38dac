/* Stand-in for org.bukkit.event.EventPriority: the order listeners run in, LOWEST first, MONITOR last. */
package org.bukkit.event;

/** Listener order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
