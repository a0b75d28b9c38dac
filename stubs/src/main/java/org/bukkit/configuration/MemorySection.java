/* Stand-in for org.bukkit.configuration.MemorySection: ConfigurationSection kept in ordered maps. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested maps; the root may carry a default configuration. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    /** A root section. */
    protected MemorySection() {
        root = this;
        fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** Values used where the root has none of its own. */
    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) keys.add(key + "." + sub);
            }
        });
        return keys;
    }

    /** The value set here (no defaults), or null. */
    private Object own(String path) {
        MemorySection section = this;
        // The path separator is fixed at a dot here, while Bukkit takes it from the root's
        // options, where it defaults to a dot.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    private Object fallback(String path) {
        ConfigurationSection def = root.defaults;
        return def == null ? null : def.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? own(path) : get(path)) != null; }
    @Override public Object get(String path) { return get(path, fallback(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Object value = own(path);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : (MemorySection) section(path.substring(0, dot), value != null);
        if (section == null) return;
        String key = path.substring(dot + 1);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return section(path, true);
    }

    /** The section at the path, created (replacing other values) when create is set. */
    private ConfigurationSection section(String path, boolean create) {
        MemorySection section = this;
        for (String part : path.split("\\.")) {
            Object next = section.map.get(part);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                String child = section.fullPath.isEmpty() ? part : section.fullPath + "." + part;
                next = new MemorySection(root, child);
                section.map.put(part, next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return fallback(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private static boolean scalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // Only a string, number, boolean or character is turned into text here, whereas Bukkit's
        // getString returns the toString of any value that is not null, such as a list.
        return scalar(value) ? value.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0.0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (scalar(item)) out.add(item.toString());
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (item instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public boolean isLong(String path) { return get(path) instanceof Long; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
}
