/* Stand-in for org.bukkit.Material: the item types the plugin names, the channel icons of its config.yml and a few items to hold. */
package org.bukkit;

import java.util.Locale;

/** Item types. */
public enum Material {
    AIR, ARROW, BARRIER, BELL, BOOK, BOOKSHELF, CHEST, CLOCK, COMPARATOR, COMPASS, EMERALD, ENDER_EYE, ENDER_PEARL,
    FEATHER, GRAY_DYE, GRAY_STAINED_GLASS_PANE, IRON_BARS, LEAD, LIME_DYE, NAME_TAG, OAK_SIGN, PAPER, PLAYER_HEAD,
    SHEARS, SPONGE, SPYGLASS, STRUCTURE_VOID, TRIPWIRE_HOOK, WRITABLE_BOOK,
    GRASS_BLOCK, MAP, SHIELD, CAKE, BRICKS, RED_BANNER, DIAMOND, DIAMOND_SWORD, STONE;

    public boolean isAir() { return this == AIR; }

    /** The type for a name such as "diamond_sword", "DIAMOND SWORD" or "minecraft:diamond_sword", or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.strip().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ \\-]+", "_");
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }
}
