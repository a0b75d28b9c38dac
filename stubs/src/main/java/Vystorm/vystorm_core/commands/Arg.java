/*
 * Stand-in for Vystorm Core's command argument: a word, a player name or the rest of the line,
 * optional or required, with completions.
 */
package Vystorm.vystorm_core.commands;

import java.util.Collection;
import java.util.List;

/** One argument of a command node. */
public final class Arg {
    /** WORD: one word; PLAYER: one player name; GREEDY: everything that is left. */
    public enum Kind { WORD, PLAYER, GREEDY }

    /** Completions for an argument being typed. */
    @FunctionalInterface
    public interface Suggester {
        Collection<String> suggest(CommandContext ctx, String prefix);
    }

    public final String name;
    public final Kind kind;
    public final boolean optional;
    public final Suggester suggester;

    private Arg(String name, Kind kind, boolean optional, Suggester suggester) {
        this.name = name;
        this.kind = kind;
        this.optional = optional;
        this.suggester = suggester;
    }

    public static Arg word(String name) { return new Arg(name, Kind.WORD, false, null); }

    public static Arg playerName(String name) { return new Arg(name, Kind.PLAYER, false, null); }

    public static Arg greedy(String name) { return new Arg(name, Kind.GREEDY, false, null); }

    public Arg optional() { return new Arg(name, kind, true, suggester); }

    public Arg suggests(Suggester suggestions) { return new Arg(name, kind, optional, suggestions); }

    public Arg suggests(List<String> fixed) { return suggests((ctx, prefix) -> fixed); }
}
