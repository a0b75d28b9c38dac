/* Stand-in for org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml (name, version, main, dependencies, permissions). */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** The parsed plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream yaml) {
        Map<?, ?> map = new Yaml().load(yaml);
        if (map == null || map.get("name") == null || map.get("version") == null || map.get("main") == null) {
            // Throws IllegalArgumentException, where Bukkit throws its checked
            // InvalidDescriptionException for a bad plugin.yml.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        PermissionDefault fallback = map.get("default-permission") == null ? PermissionDefault.OP
                : PermissionDefault.getByName(map.get("default-permission").toString());
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((key, value) -> permission(key.toString(), value, fallback));
        }
    }

    private void permission(String key, Object value, PermissionDefault fallback) {
        Map<?, ?> entry = value instanceof Map<?, ?> m ? m : Map.of();
        // An unknown default yields null, which Permission then turns into OP; Bukkit throws for
        // an unknown value.
        PermissionDefault def = entry.get("default") == null ? fallback : PermissionDefault.getByName(entry.get("default").toString());
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (entry.get("children") instanceof Map<?, ?> kids) {
            kids.forEach((child, on) -> {
                // Any value but false, including null or text, counts as true; Bukkit rejects a
                // child value that is neither a boolean nor a map.
                children.put(child.toString(), !Boolean.FALSE.equals(on instanceof Map ? null : on));
                if (on instanceof Map<?, ?>) permission(child.toString(), on, fallback);
            });
        } else if (entry.get("children") instanceof List<?> kids) {
            kids.forEach(child -> children.put(child.toString(), true));
        }
        permissions.add(new Permission(key, def, children));
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) list.forEach(item -> out.add(item.toString()));
        else if (value != null) out.add(value.toString());
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<Permission> getPermissions() { return permissions; }
}
