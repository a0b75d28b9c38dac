/*
 * Stand-in for Vystorm Core's player menu registry.
 */
package Vystorm.vystorm_core.playermenu;

import org.bukkit.plugin.Plugin;

/** Plugins add entries to the player menu. */
public interface PlayerMenuInterface {
    void register(Plugin owner, PlayerMenuEntry entry);
}
