/* Stand-in for org.bukkit.configuration.ConfigurationSection: a dotted-path view of nested YAML maps. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by dotted path ("a.b.c"); getters fall back to the root's defaults. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    /** With ignoreDefault, only a value set in this configuration counts. */
    boolean contains(String path, boolean ignoreDefault);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    boolean isInt(String path);
    boolean isLong(String path);
    boolean isBoolean(String path);
    boolean isList(String path);
}
