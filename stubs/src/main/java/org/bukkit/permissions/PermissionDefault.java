/* Stand-in for org.bukkit.permissions.PermissionDefault: who holds a permission nobody set. */
package org.bukkit.permissions;

import java.util.Locale;

/** The default holder of a permission. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** The value of a plugin.yml "default:" entry ("true", "op", "not op", …); null when unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "notop", "isnotop", "notoperator" -> NOT_OP;
            default -> null;
        };
    }
}
