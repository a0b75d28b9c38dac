/* Stand-in for org.bukkit.entity.TextDisplay: a floating text entity (Paper's text(Component)). */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

/** A display showing text. */
public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setBackgroundColor(Color color);
    void setShadowed(boolean shadowed);
}
