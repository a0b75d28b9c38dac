/*
 * Stand-in for Vystorm Core's hub canvas: the cells a hub tab draws into.
 */
package Vystorm.vystorm_core.hub;

import net.kyori.adventure.text.Component;

/** A grid of text rows a hub tab draws on. */
public interface HubCanvas {
    int height();

    /** A label and its value on row y, from column x. */
    void statLine(int x, int y, Component label, Component value);

    /** A button on row y, from column x. */
    void button(int x, int y, Component label, Runnable onClick);
}
