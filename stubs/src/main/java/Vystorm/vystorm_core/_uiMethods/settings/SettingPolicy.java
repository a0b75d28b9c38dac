/*
 * Stand-in for Vystorm Core's setting policies.
 */
package Vystorm.vystorm_core._uiMethods.settings;

/** How edited settings take effect. */
public final class SettingPolicy {
    private SettingPolicy() {}

    /** RESTART: the change needs a server restart. */
    public enum Activation { RESTART }
}
