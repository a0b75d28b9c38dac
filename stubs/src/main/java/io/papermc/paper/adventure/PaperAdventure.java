/*
 * Stand-in for Paper's Adventure bridge: turns an Adventure component into the server's own component.
 */
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;

/** Adventure to server components. */
public final class PaperAdventure {
    private PaperAdventure() {}

    public static net.minecraft.network.chat.Component asVanilla(Component text) {
        return new net.minecraft.network.chat.Component(text);
    }
}
