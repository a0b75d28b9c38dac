/* Stand-in for org.bukkit.configuration.file.YamlConfiguration: YAML through SnakeYAML, whose error text is kept. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file; nested maps become sections. */
public class YamlConfiguration extends FileConfiguration {

    /** Written without anchors and aliases, read without a limit on them, as Bukkit does. */
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        options.setDereferenceAliases(true);
        LoaderOptions loading = new LoaderOptions();
        loading.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(loading, options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = plain(this);
        // Only the values are written, unlike Bukkit, whose saved text can also begin with the
        // header set in its options.
        return plain.isEmpty() ? "" : yaml().dump(plain);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            out.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException broken) {
            throw new InvalidConfigurationException(broken.getMessage(), broken);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        map.clear();
        if (loaded != null) fill(this, (Map<?, ?>) loaded);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) fill(section.createSection(String.valueOf(key)), child);
            else section.set(String.valueOf(key), value instanceof List<?> list ? new ArrayList<>(list) : value);
        });
    }

    /** The file's configuration; empty when it is missing, and logged and empty when it is unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException missing) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException broken) {
            // Only the message is logged, without the exception, whereas Bukkit passes the
            // exception itself to the log call.
            logger().log(Level.SEVERE, "Cannot load " + file + ": " + broken.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException broken) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream: " + broken.getMessage());
        }
        return config;
    }

    private static Logger logger() {
        return Bukkit.getServer() == null ? Logger.getGlobal() : Bukkit.getServer().getLogger();
    }
}
