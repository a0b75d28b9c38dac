/*
 * Stand-in for Vystorm Core's dialog body element.
 */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A text block of a dialog. */
public record DialogBody(Component text, int width) {
    public static DialogBody plainMessage(Component text, int width) { return new DialogBody(text, width); }
}
