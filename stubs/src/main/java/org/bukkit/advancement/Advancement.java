/* Stand-in for org.bukkit.advancement.Advancement: an advancement's key and display (public class: read reflectively). */
package org.bukkit.advancement;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;

/** An advancement. */
public final class Advancement {
    /** How the advancement shows; null title means none was given. */
    public static final class Display {
        private final Component title;
        private final boolean announce;

        public Display(Component title, boolean announce) {
            this.title = title;
            this.announce = announce;
        }

        public Component title() { return title; }
        public boolean doesAnnounceToChat() { return announce; }
    }

    private final NamespacedKey key;
    private final Display display;

    public Advancement(NamespacedKey key, Display display) {
        this.key = key;
        this.display = display;
    }

    public NamespacedKey getKey() { return key; }
    /** Null for hidden (recipe-like) advancements. */
    public Display getDisplay() { return display; }
}
