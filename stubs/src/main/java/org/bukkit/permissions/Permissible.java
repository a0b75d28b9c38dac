/* Stand-in for org.bukkit.permissions.Permissible: something that holds permissions and may be an operator. */
package org.bukkit.permissions;

/** Holds permissions. */
public interface Permissible {
    boolean hasPermission(String permission);
    boolean isOp();
}
