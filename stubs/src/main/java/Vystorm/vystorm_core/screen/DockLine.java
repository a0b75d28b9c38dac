/*
 * Stand-in for Vystorm Core's dock line: coloured pieces from the left, and optional right-aligned text.
 */
package Vystorm.vystorm_core.screen;

import java.util.ArrayList;
import java.util.List;

/** An immutable row of a dock tile. */
public record DockLine(List<Piece> pieces, Piece right) {
    /** A coloured piece of text. */
    public record Piece(String text, DockColor colour) {}

    public static DockLine empty() { return new DockLine(List.of(), null); }

    public static DockLine text(String text, DockColor colour) { return empty().then(text, colour); }

    /** This line with more text appended. */
    public DockLine then(String text, DockColor colour) {
        List<Piece> more = new ArrayList<>(pieces);
        more.add(new Piece(text, colour));
        return new DockLine(List.copyOf(more), right);
    }

    /** This line with text at its right edge. */
    public DockLine right(String text, DockColor colour) { return new DockLine(pieces, new Piece(text, colour)); }
}
