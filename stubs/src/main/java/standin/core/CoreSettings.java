/*
 * Stand-in for Vystorm Core's settings: player setting sections (/vsettings), stored player
 * preferences (prefs.yml in Core's data folder) and the config editor (/vconfig), which writes a
 * registered plugin file atomically and runs the plugin's save callback.
 */
package standin.core;

import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core._uiMethods.settings.SettingsRegistry;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Settings sections, preferences and the config editor. */
final class CoreSettings implements SettingsRegistry, ConfigEditorInterface, SettingsRegistry.Prefs {
    private final CorePlugin core;
    private final Map<String, SettingsSection> sections = new ConcurrentHashMap<>();
    /** The section each player has open. */
    private final Map<UUID, String> open = new ConcurrentHashMap<>();
    private final YamlConfiguration prefs;
    /** Editable files by plugin id: file, save callback, and per path label, range, policy, hidden. */
    private final Map<String, Editable> files = new ConcurrentHashMap<>();

    private static final class Editable {
        final Plugin owner;
        String file;
        Runnable onSave = () -> {};
        final Map<String, String> labels = new TreeMap<>();
        final Map<String, double[]> ranges = new ConcurrentHashMap<>();
        final Set<String> restart = ConcurrentHashMap.newKeySet();
        final Set<String> hidden = ConcurrentHashMap.newKeySet();

        Editable(Plugin owner) { this.owner = owner; }
    }

    CoreSettings(CorePlugin core) {
        this.core = core;
        prefs = YamlConfiguration.loadConfiguration(new File(core.getDataFolder(), "prefs.yml"));
    }

    private static String key(Plugin owner, String id) { return CorePlugin.id(owner) + ":" + id; }

    @Override
    public void register(Plugin owner, SettingsSection section) { sections.put(key(owner, section.id()), section); }

    @Override
    public void unregister(Plugin owner, String id) { sections.remove(key(owner, id)); }

    @Override
    public boolean openSection(Player player, String id) {
        SettingsSection section = sections.get(id);
        if (section == null) return false;
        open.put(player.getUniqueId(), id);
        CorePlugin.print(player, "settings " + id + ": " + CoreLang.plainText(section.title()) + " - "
                + CoreLang.plainText(section.description()));
        for (Setting setting : section.settings()) {
            if (!setting.permission().isEmpty() && !player.hasPermission(setting.permission())) continue;
            CorePlugin.print(player, "settings: " + setting.id() + ": " + CoreLang.plainText(setting.label()) + " = "
                    + (setting.getter().test(player) ? "on" : "off"));
        }
        return true;
    }

    @Override
    public void changed(Player player) {
        String id = open.get(player.getUniqueId());
        if (id != null) openSection(player, id);
    }

    void forget(UUID player) { open.remove(player); }

    /** /vsettings [section [setting [on|off]]]: lists sections, opens one, or changes a toggle. */
    void command(CommandSender sender, List<String> args) {
        if (!(sender instanceof Player player)) return;
        if (args.isEmpty()) {
            sections.forEach((id, s) -> CorePlugin.print(player, "settings: " + id + " - " + CoreLang.plainText(s.title())));
            return;
        }
        SettingsSection section = sections.get(args.get(0));
        if (section == null || args.size() == 1) {
            if (!openSection(player, args.get(0))) CorePlugin.print(player, "settings: no section " + args.get(0));
            return;
        }
        Setting setting = section.settings().stream().filter(s -> s.id().equals(args.get(1))
                && (s.permission().isEmpty() || player.hasPermission(s.permission()))).findFirst().orElse(null);
        if (setting == null) {
            CorePlugin.print(player, "settings: no setting " + args.get(1));
            return;
        }
        boolean value = args.size() > 2 ? args.get(2).equals("on") || args.get(2).equals("true") : !setting.getter().test(player);
        String refused = setting.setter().apply(player, value);
        if (refused != null) player.sendMessage(CoreLang.render(refused));
        openSection(player, args.get(0));
    }

    @Override public ConfigEditorInterface config() { return this; }

    @Override public Prefs prefs() { return this; }

    @Override
    public boolean bool(Plugin owner, Player player, String key, boolean fallback) {
        return prefs.getBoolean(CorePlugin.id(owner) + "." + player.getUniqueId() + "." + key, fallback);
    }

    @Override
    public void setBool(Plugin owner, Player player, String key, boolean value) {
        prefs.set(CorePlugin.id(owner) + "." + player.getUniqueId() + "." + key, value);
        try {
            core.write(core.getDataFolder().toPath().resolve("prefs.yml"), prefs);
        } catch (IOException failed) {
            core.getLogger().warning("prefs.yml not saved: " + failed.getMessage());
        }
    }

    private Editable editable(Plugin owner) { return files.computeIfAbsent(CorePlugin.id(owner), id -> new Editable(owner)); }

    @Override
    public void register(Plugin owner, String file, Runnable onSave) {
        Editable e = editable(owner);
        e.file = file;
        e.onSave = onSave;
    }

    @Override
    public void feature(Plugin owner, String path, String label, String description) { label(owner, path, label, description); }

    @Override
    public void label(Plugin owner, String path, String label, String description) {
        editable(owner).labels.put(path, label + "\u0000" + description);
    }

    @Override
    public void activation(Plugin owner, String path, SettingPolicy.Activation activation) {
        if (activation == SettingPolicy.Activation.RESTART) editable(owner).restart.add(path);
    }

    @Override
    public void range(Plugin owner, String path, double min, double max, double step) {
        editable(owner).ranges.put(path, new double[] {min, max, step});
    }

    @Override
    public void hidden(Plugin owner, String path) { editable(owner).hidden.add(path); }

    /** /vconfig [plugin [path value]]: lists editable files, shows a file's labelled paths, or sets one. */
    void editor(CommandSender sender, List<String> args) {
        if (args.isEmpty()) {
            files.forEach((id, e) -> CorePlugin.print(sender, "config: " + id + " " + e.file));
            return;
        }
        Editable e = files.get(args.get(0).toLowerCase(java.util.Locale.ROOT));
        if (e == null || e.file == null) {
            CorePlugin.print(sender, "config: no editable file of " + args.get(0));
            return;
        }
        File file = new File(e.owner.getDataFolder(), e.file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (args.size() < 3) {
            e.labels.forEach((path, text) -> {
                String[] parts = text.split("\u0000", 2);
                CorePlugin.print(sender, "config: " + path + " = " + yaml.get(path) + " - " + CoreLang.plainText(parts[0])
                        + ": " + CoreLang.plainText(parts[1]) + (e.restart.contains(path) ? " (restart)" : ""));
            });
            return;
        }
        String path = args.get(1);
        String raw = String.join(" ", args.subList(2, args.size()));
        if (e.hidden.stream().anyMatch(h -> path.equals(h) || path.startsWith(h + "."))) {
            CorePlugin.print(sender, "config: " + path + " can't be edited here");
            return;
        }
        Object value = raw.equals("true") || raw.equals("false") ? Boolean.valueOf(raw)
                : raw.matches("-?\\d+") ? Integer.valueOf(raw) : raw.matches("-?\\d+\\.\\d+") ? Double.valueOf(raw) : raw;
        double[] range = e.ranges.get(path);
        if (range != null && !(value instanceof Number n && n.doubleValue() >= range[0] && n.doubleValue() <= range[1])) {
            CorePlugin.print(sender, "config: " + path + " takes " + range[0] + " to " + range[1]);
            return;
        }
        yaml.set(path, value);
        try {
            core.write(file.toPath(), yaml);
        } catch (IOException failed) {
            CorePlugin.print(sender, "config: not saved: " + failed.getMessage());
            return;
        }
        CorePlugin.print(sender, "config: saved " + path + " = " + value + (e.restart.contains(path) ? " (takes effect after a restart)" : ""));
        e.onSave.run();
    }
}
