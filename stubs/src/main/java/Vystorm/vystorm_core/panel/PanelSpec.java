/*
 * Stand-in for Vystorm Core's panel declaration: title, access test, renderer, chest fallback and
 * an optional main-menu entry.
 */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A panel; the title and menu text are language refs or text. */
public record PanelSpec(String title, boolean dialogFallback, Predicate<Player> access,
                        Function<PanelContext, Panel> render, Consumer<Player> fallback,
                        MenuCategory menuCategory, Material menuIcon, String menuDescription) {
    public static Builder builder(String title) { return new Builder(title); }

    /** Panel builder. */
    public static final class Builder {
        private final String title;
        private boolean dialogFallback;
        private Predicate<Player> access = p -> true;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;
        private MenuCategory category;
        private Material icon;
        private String description;

        private Builder(String title) { this.title = title; }

        /** May be shown as a dialog where panels can't be. */
        public Builder dialogFallback(boolean on) { dialogFallback = on; return this; }

        public Builder access(Predicate<Player> test) { access = test; return this; }

        public Builder render(Function<PanelContext, Panel> renderer) { render = renderer; return this; }

        /** Opened instead when the player's client can't show panels. */
        public Builder fallback(Consumer<Player> open) { fallback = open; return this; }

        /** Lists the panel in Core's main menu. */
        public Builder menu(MenuCategory in, Material with, String text) {
            category = in;
            icon = with;
            description = text;
            return this;
        }

        public PanelSpec build() {
            return new PanelSpec(title, dialogFallback, access, render, fallback, category, icon, description);
        }
    }
}
