/*
 * Stand-in for Vystorm Core's command declaration: a tree of named nodes with aliases,
 * permission, arguments, sub-nodes, visibility and an executor, and the registration Core keeps
 * for a registered tree.
 */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A command node, built once. */
public final class CommandSpec {
    /** What a node runs. */
    @FunctionalInterface
    public interface Executor {
        void run(CommandContext ctx);
    }

    /** What Core knows about a registered root. */
    public interface Registration {
        Plugin plugin();
        /** The English root label. */
        String label();
        CommandSpec spec();
        /** The plugin owning the label instead, or null when the label is this command's. */
        String labelConflict();
        /** Sends a help page of the root to the sender. */
        void help(CommandSender sender, String label, int page);
    }

    public final String name;
    public final String langPath;
    public final List<String> aliases;
    public final String permission;
    public final boolean playerOnly;
    public final BooleanSupplier visible;
    public final List<Arg> args;
    public final Map<String, CommandSpec> subs;
    public final Executor executor;

    private CommandSpec(Builder b) {
        name = b.name;
        langPath = b.langPath;
        aliases = List.copyOf(b.aliases);
        permission = b.permission;
        playerOnly = b.playerOnly;
        visible = b.visible;
        args = List.copyOf(b.args);
        subs = new LinkedHashMap<>(b.subs);
        executor = b.executor;
    }

    /** The language path of the node's texts, e.g. "commands.msg". */
    public String langPath() { return langPath; }

    public static Builder command(String name) { return new Builder(name); }

    /** Node builder. */
    public static final class Builder {
        private final String name;
        private String langPath = "";
        private final List<String> aliases = new ArrayList<>();
        private String permission = "";
        private boolean playerOnly;
        private BooleanSupplier visible = () -> true;
        private final List<Arg> args = new ArrayList<>();
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
        private Executor executor;

        private Builder(String name) { this.name = name; }

        public Builder lang(String path) { langPath = path; return this; }

        public Builder aliases(String... names) { aliases.addAll(List.of(names)); return this; }

        public Builder permission(String node) { permission = node; return this; }

        public Builder playerOnly() { playerOnly = true; return this; }

        public Builder visibleWhen(BooleanSupplier test) { visible = test; return this; }

        public Builder arg(Arg arg) { args.add(arg); return this; }

        public Builder executes(Executor run) { executor = run; return this; }

        /** A sub-node, configured by {@code setup}. */
        public Builder sub(String sub, Consumer<Builder> setup) {
            Builder child = new Builder(sub);
            setup.accept(child);
            subs.put(sub, child.build());
            return this;
        }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
