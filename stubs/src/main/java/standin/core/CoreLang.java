/*
 * Stand-in for Vystorm Core's language service: reads a plugin's lang/en.yml from its own jar
 * (nested sections, dot keys), renders MiniMessage with the placeholder pairs as tags, and
 * resolves the language refs other Core screens are given.
 */
package standin.core;

import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** One plugin's language file. */
final class CoreLang implements Lang {
    /** Language files by lower-case plugin name, for resolving refs. */
    static final Map<String, CoreLang> BY_PLUGIN = new ConcurrentHashMap<>();
    private static final Pattern REF = Pattern.compile("<lang:([^:>]+):([^>]+)>");
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** Core's own texts, for the commands it runs; a plugin's file may word them its own way. */
    private static final Map<String, String> CORE_TEXTS = Map.of(
            "commands.values.off", "off",
            "commands.usage", "<red>Usage: <white><usage>",
            "commands.unknown", "<red>Unknown command: <white><command>",
            "commands.help-header", "<gold>Help: /<command> <gray>(<page>/<pages>)",
            "commands.help-entry", "<white><usage></white> <gray>- <description>");

    private final JavaPlugin owner;
    private volatile Map<String, String> texts = Map.of();

    CoreLang(JavaPlugin owner) {
        this.owner = owner;
        reload();
    }

    @Override
    public void reload() {
        Map<String, String> read = new HashMap<>(CORE_TEXTS);
        try (InputStream in = owner.getResource("lang/en.yml")) {
            if (in != null) flatten("", new Yaml().load(in), read);
        } catch (IOException | RuntimeException broken) {
            owner.getLogger().warning("lang/en.yml not read: " + broken.getMessage());
        }
        texts = Map.copyOf(read);
    }

    private static void flatten(String prefix, Object node, Map<String, String> out) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> flatten(prefix + key + (value instanceof Map ? "." : ""), value, out));
        } else if (node instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            list.forEach(line -> lines.add(String.valueOf(line)));
            out.put(prefix, String.join("\n", lines));
        } else if (node != null) {
            out.put(prefix, node.toString());
        }
    }

    /** MiniMessage with the pairs as tags: components inserted, everything else as literal text. */
    static Component render(String text, Object... placeholders) {
        List<TagResolver> tags = new ArrayList<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String name = String.valueOf(placeholders[i]);
            Object value = placeholders[i + 1];
            tags.add(value instanceof Component c ? Placeholder.component(name, c)
                    : Placeholder.unparsed(name, String.valueOf(value)));
        }
        return MM.deserialize(expand(text), TagResolver.resolver(tags));
    }

    /** Replaces every {@code <lang:plugin:key>} ref by the referenced text. */
    static String expand(String text) {
        if (text == null || text.indexOf("<lang:") < 0) return text;
        Matcher m = REF.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            CoreLang lang = BY_PLUGIN.get(m.group(1));
            String found = lang == null ? null : lang.texts.get(m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(found == null ? m.group(2) : found));
        }
        return m.appendTail(out).toString();
    }

    /** A ref or MiniMessage text as plain text. */
    static String plainText(String text) {
        return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(render(text));
    }

    private Component text(String key, Object... placeholders) {
        String text = texts.get(key);
        return text == null ? Component.text(key) : render(text, placeholders);
    }

    @Override
    public void send(CommandSender to, String key, Object... placeholders) {
        to.sendMessage(text(key, placeholders));
    }

    @Override
    public void actionBar(Player to, String key, Object... placeholders) {
        to.sendActionBar(text(key, placeholders));
    }

    @Override
    public Component component(CommandSender viewer, String key, Object... placeholders) {
        return text(key, placeholders);
    }

    @Override
    public Component component(String language, String key, Object... placeholders) {
        return text(key, placeholders);
    }

    @Override
    public String plain(CommandSender viewer, String key, Object... placeholders) {
        return plain(language(viewer), key, placeholders);
    }

    @Override
    public String plain(String language, String key, Object... placeholders) {
        return has(key) ? PlainTextComponentSerializer.plainText().serialize(text(key, placeholders)) : null;
    }

    @Override
    public List<Component> lines(CommandSender viewer, String key, Object... placeholders) {
        String text = texts.get(key);
        if (text == null) return List.of(Component.text(key));
        List<Component> out = new ArrayList<>();
        for (String line : text.split("\n", -1)) out.add(render(line, placeholders));
        return out;
    }

    @Override
    public String raw(String language, String key) { return texts.get(key); }

    @Override
    public boolean has(String key) { return texts.containsKey(key); }

    @Override
    public String ref(String key) { return "<lang:" + CorePlugin.id(owner) + ":" + key + ">"; }

    /** The stand-in ships English only. */
    @Override
    public String language(CommandSender viewer) { return "en"; }
}
