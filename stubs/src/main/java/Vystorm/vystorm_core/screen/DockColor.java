/*
 * Stand-in for Vystorm Core's dock colours: the dock's own text colours, then the 16 legacy
 * colours in code order (BLACK is code 0).
 */
package Vystorm.vystorm_core.screen;

/** A dock text colour. */
public enum DockColor {
    TEXT(0xE6E6E6), MUTED(0x8C8C8C), PINK(0xFF8FD0), ORANGE(0xFF8C1A),
    BLACK(0x000000), DARK_BLUE(0x0000AA), DARK_GREEN(0x00AA00), DARK_AQUA(0x00AAAA), DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555), BLUE(0x5555FF),
    GREEN(0x55FF55), AQUA(0x55FFFF), RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), WHITE(0xFFFFFF);

    public final int rgb;

    DockColor(int rgb) { this.rgb = rgb; }

    /** The colour closest to an RGB value. */
    public static DockColor nearest(int rgb) {
        DockColor best = TEXT;
        long bestDistance = Long.MAX_VALUE;
        for (DockColor colour : values()) {
            long r = ((rgb >> 16) & 255) - ((colour.rgb >> 16) & 255);
            long g = ((rgb >> 8) & 255) - ((colour.rgb >> 8) & 255);
            long b = (rgb & 255) - (colour.rgb & 255);
            long distance = r * r + g * g + b * b;
            if (distance < bestDistance) {
                best = colour;
                bestDistance = distance;
            }
        }
        return best;
    }
}
