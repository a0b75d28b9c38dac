/*
 * Stand-in for Vystorm Core's config editor registry: which plugin files can be edited in game,
 * with labels, ranges, policies and hidden paths.
 */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

/** The shared config editor. */
public interface ConfigEditorInterface {
    /** Offers a file of the plugin's data folder; onSave runs after an edit was saved. */
    void register(Plugin owner, String file, Runnable onSave);

    /** A feature switch (boolean path) with its label and description. */
    void feature(Plugin owner, String path, String label, String description);

    void label(Plugin owner, String path, String label, String description);

    void activation(Plugin owner, String path, SettingPolicy.Activation activation);

    void range(Plugin owner, String path, double min, double max, double step);

    /** A path the editor never shows, e.g. a token. */
    void hidden(Plugin owner, String path);
}
