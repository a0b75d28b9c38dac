/*
 * Stand-in for Vystorm Core's settings service (/vsettings): sections of player settings, stored
 * player preferences and the config editor.
 */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Player settings. */
public interface SettingsInterface {
    void register(Plugin owner, SettingsSection section);

    /** Opens a section ({@code plugin:id}) for the player; false when there is none. */
    boolean openSection(Player player, String id);

    /** A setting of the player changed elsewhere: redraw open views. */
    void changed(Player player);

    ConfigEditorInterface config();

    Prefs prefs();

    /** Small per-player preferences Core stores for plugins. */
    interface Prefs {
        boolean bool(Plugin owner, Player player, String key, boolean fallback);

        void setBool(Plugin owner, Player player, String key, boolean value);
    }
}
