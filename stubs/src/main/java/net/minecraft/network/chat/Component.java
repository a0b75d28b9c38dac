/*
 * Stand-in for the server's own chat component (net.minecraft), made from an Adventure component by
 * PaperAdventure.asVanilla.
 */
package net.minecraft.network.chat;

/** A text as the server's packets carry it. */
public record Component(net.kyori.adventure.text.Component text) {
}
