/* Stand-in for org.bukkit.Color: an ARGB colour value. */
package org.bukkit;

/** An ARGB colour. */
public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }
}
