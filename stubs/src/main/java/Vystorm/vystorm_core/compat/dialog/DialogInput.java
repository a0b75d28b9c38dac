/*
 * Stand-in for Vystorm Core's dialog input (a text field).
 */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A text field of a dialog. */
public record DialogInput(String key, Component label, String initial, int maxLength, int width) {
    public static Builder text(String key, Component label) { return new Builder(key, label); }

    /** Text field builder. */
    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 256;
        private int width = 200;

        private Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String text) { initial = text; return this; }

        public Builder maxLength(int length) { maxLength = length; return this; }

        public Builder width(int pixels) { width = pixels; return this; }

        public DialogInput build() { return new DialogInput(key, label, initial, maxLength, width); }
    }
}
