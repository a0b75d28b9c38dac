/*
 * Stand-in for Vystorm Core's main-menu categories.
 */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** A group of entries in Core's main menu. */
public enum MenuCategory {
    COMMUNITY;

    /** The group id entries are filed under. */
    public String group() { return name().toLowerCase(Locale.ROOT); }
}
