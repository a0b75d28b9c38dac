/*
 * Stand-in for Vystorm Core's static platform helpers.
 */
package Vystorm.vystorm_core.compat;

import Vystorm.vystorm_core.CoreApi;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** Static shortcuts to the platform layer. */
public final class PlatformCompat {
    private PlatformCompat() {}

    /** Sends plain text. */
    public static void sendMessage(CommandSender to, String message) {
        CoreApi.api().orElseThrow().compat().platform().sendMessage(to, Component.text(message));
    }
}
