/*
 * Stand-in for Vystorm Core's command framework: CommandSpec trees registered as Bukkit commands,
 * with sub-nodes, arguments, permissions, player-only nodes, visibility, help pages and
 * completions, answering in the owning plugin's language.
 */
package standin.core;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The command registry. */
final class CoreCommands implements API.Commands {
    private static final int PAGE = 8;
    private final List<Root> roots = new CopyOnWriteArrayList<>();

    @Override
    public void register(Plugin owner, Lang lang, CommandSpec spec) {
        Root root = new Root(owner, lang, spec);
        roots.add(root);
        Bukkit.getServer().getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), root.command);
    }

    /** Players have no client command list here; nothing to send again. */
    @Override
    public void refresh() {}

    @Override
    public Optional<CommandSpec.Registration> find(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        l = l.substring(l.indexOf(':') + 1);
        for (Root root : roots) {
            if (root.spec.name.equalsIgnoreCase(l) || root.spec.aliases.stream().anyMatch(l::equalsIgnoreCase)) {
                return Optional.of(root);
            }
        }
        return Optional.empty();
    }

    /** A plain command of Core itself. */
    static void plain(Plugin owner, String name, String permission, BiConsumer<CommandSender, List<String>> run) {
        Command command = new Command(name, "Vystorm Core", "/" + name, List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!testPermissionSilent(sender)) sender.sendMessage("You may not use /" + name + ".");
                else run.accept(sender, words(args));
                return true;
            }
        };
        command.setPermission(permission);
        Bukkit.getServer().getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), command);
    }

    static List<String> words(String[] args) {
        return Arrays.stream(args).filter(word -> !word.isBlank()).toList();
    }

    /** The error a node throws through ctx.fail. */
    static final class Failure extends RuntimeException {
        final String key;
        final transient Object[] placeholders;

        Failure(String key, Object[] placeholders) {
            super(key, null, false, false);
            this.key = key;
            this.placeholders = placeholders;
        }
    }

    /** One registered root. */
    private final class Root implements CommandSpec.Registration {
        final Plugin owner;
        final Lang lang;
        final CommandSpec spec;
        final Node command;

        Root(Plugin owner, Lang lang, CommandSpec spec) {
            this.owner = owner;
            this.lang = lang;
            this.spec = spec;
            command = new Node();
        }

        @Override public Plugin plugin() { return owner; }
        @Override public String label() { return spec.name; }
        @Override public CommandSpec spec() { return spec; }

        @Override
        public String labelConflict() {
            Command holder = Bukkit.getServer().getCommandMap().getCommand(spec.name);
            if (holder == null || holder == command) return null;
            return holder instanceof PluginIdentifiableCommand other ? other.getPlugin().getName() : "server";
        }

        String path(CommandSpec node, String parent) {
            return parent == null ? (spec.langPath.isEmpty() ? "commands." + spec.name : spec.langPath) : parent + "." + node.name;
        }

        boolean usable(CommandSender sender, CommandSpec node) {
            return node.visible.getAsBoolean()
                    && (node.permission.isEmpty() || sender.hasPermission(node.permission));
        }

        CommandSpec sub(CommandSpec node, String word) {
            for (CommandSpec sub : node.subs.values()) {
                if ((sub.name.equalsIgnoreCase(word) || sub.aliases.stream().anyMatch(word::equalsIgnoreCase))
                        && sub.visible.getAsBoolean()) return sub;
            }
            return null;
        }

        String usage(String label, List<String> subs, CommandSpec node) {
            StringBuilder out = new StringBuilder("/").append(label);
            subs.forEach(sub -> out.append(' ').append(sub));
            for (Arg arg : node.args) {
                String name = arg.name + (arg.kind == Arg.Kind.GREEDY ? "..." : "");
                out.append(' ').append(arg.optional ? "[" + name + "]" : "<" + name + ">");
            }
            return out.toString();
        }

        void run(CommandSender sender, String label, List<String> words) {
            CommandSpec node = spec;
            String path = path(spec, null);
            List<String> subs = new ArrayList<>();
            int i = 0;
            boolean playerOnly = spec.playerOnly;
            if (!spec.visible.getAsBoolean()) {
                lang.send(sender, "commands.unknown", "command", "/" + label);
                return;
            }
            while (true) {
                if (!node.permission.isEmpty() && !sender.hasPermission(node.permission)) {
                    lang.send(sender, "no-permission");
                    return;
                }
                CommandSpec next = i < words.size() ? sub(node, words.get(i)) : null;
                if (next == null) break;
                node = next;
                playerOnly |= next.playerOnly;
                path = path(next, path);
                subs.add(words.get(i++));
            }
            if (playerOnly && !(sender instanceof Player)) {
                lang.send(sender, "player-only");
                return;
            }
            Map<String, String> values = new HashMap<>();
            for (Arg arg : node.args) {
                if (i >= words.size()) {
                    if (arg.optional) continue;
                    lang.send(sender, "commands.usage", "usage", usage(label, subs, node));
                    return;
                }
                values.put(arg.name, arg.kind == Arg.Kind.GREEDY
                        ? String.join(" ", words.subList(i, words.size())) : words.get(i));
                i = arg.kind == Arg.Kind.GREEDY ? words.size() : i + 1;
            }
            if (i < words.size()) {
                if (node == spec && words.get(i).equalsIgnoreCase("help") && words.size() - i <= 2) {
                    help(sender, label, i + 1 < words.size() && words.get(i + 1).matches("\\d{1,3}") ? Integer.parseInt(words.get(i + 1)) : 1);
                } else if (!node.subs.isEmpty()) lang.send(sender, "commands.unknown", "command", words.get(i));
                else lang.send(sender, "commands.usage", "usage", usage(label, subs, node));
                return;
            }
            if (node.executor == null) {
                help(sender, label, 1);
                return;
            }
            try {
                node.executor.run(new Context(sender, label, values, this));
            } catch (Failure failure) {
                lang.send(sender, failure.key, failure.placeholders);
            }
        }

        @Override
        public void help(CommandSender sender, String label, int page) {
            List<String[]> entries = new ArrayList<>();
            String rootPath = path(spec, null);
            if (spec.executor != null) entries.add(new String[] {usage(label, List.of(), spec), rootPath});
            for (CommandSpec sub : spec.subs.values()) {
                if (usable(sender, sub)) entries.add(new String[] {usage(label, List.of(sub.name), sub), path(sub, rootPath)});
            }
            int pages = Math.max(1, (entries.size() + PAGE - 1) / PAGE);
            int shown = Math.clamp(page, 1, pages);
            lang.send(sender, "commands.help-header", "command", label, "page", shown, "pages", pages);
            for (String[] entry : entries.subList((shown - 1) * PAGE, Math.min(entries.size(), shown * PAGE))) {
                String description = lang.plain(sender, entry[1] + ".description");
                lang.send(sender, "commands.help-entry", "usage", entry[0], "description", description == null ? "" : description);
            }
        }

        List<String> complete(CommandSender sender, String label, List<String> words, String last) {
            CommandSpec node = spec;
            int i = 0;
            while (i < words.size() && sub(node, words.get(i)) != null && usable(sender, sub(node, words.get(i)))) {
                node = sub(node, words.get(i++));
            }
            List<String> out = new ArrayList<>();
            if (!usable(sender, node)) return out;
            if (i == words.size()) {
                for (CommandSpec sub : node.subs.values()) if (usable(sender, sub)) out.add(sub.name);
            }
            int index = words.size() - i;
            Arg arg = null;
            for (int a = 0; a < node.args.size(); a++) {
                if (a == index || a < index && node.args.get(a).kind == Arg.Kind.GREEDY) {
                    arg = node.args.get(a);
                    break;
                }
            }
            Context ctx = new Context(sender, label, Map.of(), this);
            if (arg != null && arg.suggester != null) out.addAll(arg.suggester.suggest(ctx, last));
            else if (arg != null && arg.kind == Arg.Kind.PLAYER) Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
            String prefix = last.toLowerCase(Locale.ROOT);
            return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().toList();
        }

        /** The Bukkit command of the root. */
        final class Node extends Command implements PluginIdentifiableCommand {
            Node() { super(spec.name, "", "/" + spec.name, spec.aliases); }

            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                run(sender, label.substring(label.indexOf(':') + 1), words(args));
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                if (args.length == 0) return List.of();
                List<String> before = words(Arrays.copyOf(args, args.length - 1));
                return complete(sender, alias, before, args[args.length - 1]);
            }

            @Override public Plugin getPlugin() { return owner; }
        }
    }

    /** One run of a node. */
    private record Context(CommandSender sender, String label, Map<String, String> values, Root root)
            implements CommandContext {
        @Override public Player player() { return (Player) sender; }
        @Override public String get(String name) { return values.get(name); }
        @Override public Optional<String> optional(String name) { return Optional.ofNullable(values.get(name)); }
        @Override public void reply(String key, Object... placeholders) { root.lang.send(sender, key, placeholders); }
        @Override public RuntimeException fail(String key, Object... placeholders) { return new Failure(key, placeholders); }
        @Override public CommandSpec.Registration registration() { return root; }

        @Override
        public String valueName(String word) {
            String local = root.lang.plain(sender, "commands.values." + word);
            return local == null ? word : local;
        }

        @Override
        public String keyword(String input, String... words) {
            for (String word : words) {
                if (word.equalsIgnoreCase(input) || valueName(word).equalsIgnoreCase(input)) return word;
            }
            return null;
        }
    }
}
