/*
 * Stand-in for Vystorm Core's player menu (the menu opened on a clicked player).
 */
package Vystorm.vystorm_core.playermenu;

/** The player menu's types. */
public final class PlayerMenu {
    private PlayerMenu() {}

    /** After a click: KEEP leaves the menu as it is, REFRESH redraws it. */
    public enum Result { KEEP, REFRESH }
}
