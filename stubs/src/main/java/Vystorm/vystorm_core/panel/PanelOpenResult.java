/*
 * Stand-in for Vystorm Core's panel open outcome.
 */
package Vystorm.vystorm_core.panel;

/** How a panel was opened: as a PANEL, through the chest FALLBACK, or NONE at all. */
public enum PanelOpenResult { PANEL, FALLBACK, NONE }
