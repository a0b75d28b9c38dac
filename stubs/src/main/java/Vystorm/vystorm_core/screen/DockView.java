/*
 * Stand-in for Vystorm Core's dock view: what a dock tile shows to one player.
 */
package Vystorm.vystorm_core.screen;

import java.util.List;

/** The rows of a tile; EMPTY hides it; a highlighted view draws attention. */
public record DockView(List<DockLine> lines, boolean highlight) {
    public static final DockView EMPTY = new DockView(List.of(), false);

    public static DockView of(List<DockLine> lines) { return new DockView(List.copyOf(lines), false); }

    public DockView highlighted() { return new DockView(lines, true); }
}
