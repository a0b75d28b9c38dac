/*
 * Stand-in for the server's game modes (net.minecraft); NmsFakeEntries reads SURVIVAL by reflection.
 */
package net.minecraft.world.level;

/** A game mode. */
public enum GameType { SURVIVAL }
