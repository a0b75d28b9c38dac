/* Stand-in for org.bukkit.Statistic: the statistics the plugin reads. */
package org.bukkit;

/** Player statistics; PLAY_ONE_MINUTE counts ticks played. */
public enum Statistic { PLAY_ONE_MINUTE }
