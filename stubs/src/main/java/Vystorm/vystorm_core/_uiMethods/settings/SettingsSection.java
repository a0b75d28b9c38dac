/*
 * Stand-in for Vystorm Core's settings section: a titled list of player settings.
 */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.List;

/** A section of player settings; title and description are language refs or text. */
public record SettingsSection(String id, String title, String description, List<Setting> settings) {
    public static SettingsSection player(String id, String title, String description, List<Setting> settings) {
        return new SettingsSection(id, title, description, List.copyOf(settings));
    }
}
