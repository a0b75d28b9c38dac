/*
 * Stand-in for Vystorm Core's dock tile declaration.
 */
package Vystorm.vystorm_core.screen;

import net.kyori.adventure.text.Component;

/** A tile of the HUD dock: id, title, height in rows, whether it is pinned, and the hub tab it also shows in. */
public record DockTile(String id, Component title, int height, boolean pin, String hubTab) {
    public static DockTile of(String id, Component title, int height) { return new DockTile(id, title, height, false, null); }

    /** Always shown, never folded away. */
    public DockTile pinned() { return new DockTile(id, title, height, true, hubTab); }

    public DockTile inHubTab(String tab) { return new DockTile(id, title, height, pin, tab); }
}
