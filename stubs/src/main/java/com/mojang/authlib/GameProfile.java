/*
 * Stand-in for the login library's player profile (com.mojang.authlib): an id and a name; the client sorts
 * tab list rows of equal order by this name.
 */
package com.mojang.authlib;

import java.util.UUID;

/** A player profile. */
public record GameProfile(UUID id, String name) {
}
