/*
 * Stand-in for Vystorm Core's settings registry, the settings service that can also remove sections.
 */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

/** Settings with removal. */
public interface SettingsRegistry extends SettingsInterface {
    void unregister(Plugin owner, String id);
}
