/* Stand-in for org.bukkit.inventory.ItemStack: a type, an amount and optional meta (name, lore, skull owner). */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A stack of items; getItemMeta gives a copy that setItemMeta stores back. */
public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    /**
     * True once any meta is stored, even an empty one; Bukkit reports false for a meta equal to an
     * empty one.
     */
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a SkullMeta for player heads); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.copy() : type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).copy();
        // Always true, with no check that the meta fits the item type; Bukkit returns false for a
        // meta that does not fit.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    private static class Meta implements ItemMeta {
        Component name;
        List<Component> lore;
        Boolean glint;

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
        @Override public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
        @Override public Boolean getEnchantmentGlintOverride() { return glint; }

        Meta copy() {
            Meta copy = this instanceof Skull skull ? new Skull(skull.owner) : new Meta();
            copy.name = name;
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.glint = glint;
            return copy;
        }
    }

    private static final class Skull extends Meta implements SkullMeta {
        OfflinePlayer owner;

        Skull() {}
        Skull(OfflinePlayer owner) { this.owner = owner; }

        @Override public boolean setOwningPlayer(OfflinePlayer player) { owner = player; return true; }
    }
}
