/*
 * Stand-in for Vystorm Core's panel registry of one plugin.
 */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** One plugin's panels by name. */
public interface Panels {
    void register(String name, PanelSpec spec);

    void unregister(String name);

    PanelOpenResult open(Player player, String name, String arg);
}
