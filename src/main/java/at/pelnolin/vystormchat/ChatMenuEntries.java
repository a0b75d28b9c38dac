/*
 * Adds three entries (private message, ignore toggle and mute toggle) to the shared player menu.
 * Each entry carries a visibility test that checks a permission and a feature switch, an icon
 * built from the current viewer and target state, and a click handler. The handler's return value
 * tells the menu whether to redraw (REFRESH) or leave the view as is (KEEP).
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;

import org.bukkit.Material;

/**
 * Registers the chat entries in vystorm_core's shared player menu: private message, ignore
 * toggle and mute toggle.
 */
final class ChatMenuEntries {

    /**
     * Not instantiable; the class only exposes the static register method.
     */
    private ChatMenuEntries() {
    }

    /**
     * Lang and the menu interface are fetched once here and captured by every lambda below.
     */
    static void register(ChatPlugin plugin) {
        Lang lang = plugin.lang();
        PlayerMenuInterface playerMenu = plugin.core().gui().playerMenu();

        // Private message — opens the composer dialog pre-filled with the clicked player.
        playerMenu.register(plugin.owner(), PlayerMenuEntry.builder("chat-message")
                .priority(20)
                .visibleWhen((viewer, target) -> viewer.hasPermission("vystormchat.msg")
                        && !plugin.off(Settings.Feature.PRIVATE_MESSAGES))
                .icon((viewer, target) -> Menu.item(lang, viewer, Material.WRITABLE_BOOK,
                        "player-menu.message", "player-menu.message-lore", "player", target.getName()))
                .onClick((viewer, target, click) -> {
                    // Returns KEEP because the click changes nothing the icon reads; the dialog
                    // does the actual messaging.
                    plugin.menu().messageDialog(viewer, target.getName());
                    return PlayerMenu.Result.KEEP;
                })
                .build());

        // Ignore toggle.
        playerMenu.register(plugin.owner(), PlayerMenuEntry.builder("chat-ignore")
                .priority(30)
                .visibleWhen((viewer, target) -> viewer.hasPermission("vystormchat.ignore")
                        && !target.hasPermission("vystormchat.ignore.exempt")
                        && !plugin.off(Settings.Feature.IGNORE))
                .icon((viewer, target) -> {
                    // Read at render time from the viewer's profile, so after a toggle the REFRESH
                    // result redraws the icon: lime dye and "unignore" while ignoring, gray dye
                    // and "ignore" otherwise.
                    boolean ignoring = plugin.profiles().get(viewer.getUniqueId()).ignores(target.getUniqueId());
                    return Menu.item(lang, viewer, ignoring ? Material.LIME_DYE : Material.GRAY_DYE,
                            ignoring ? "player-menu.unignore" : "player-menu.ignore",
                            ignoring ? "player-menu.unignore-lore" : "player-menu.ignore-lore",
                            "player", target.getName());
                })
                .onClick((viewer, target, click) -> {
                    plugin.toggleIgnore(viewer, target);
                    return PlayerMenu.Result.REFRESH;
                })
                .build());

        // Mute — unmutes directly when the target is muted, otherwise opens the mute dialog.
        playerMenu.register(plugin.owner(), PlayerMenuEntry.builder("chat-mute")
                .priority(250)
                .visibleWhen((viewer, target) -> viewer.hasPermission("vystormchat.mute")
                        && !plugin.off(Settings.Feature.MUTES))
                .icon((viewer, target) -> {
                    // Looked up against the current time, so a mute that has lapsed gives null and
                    // shows the mute icon.
                    MuteStore.Mute mute = plugin.mutes().active(target.getUniqueId(), System.currentTimeMillis());
                    return Menu.item(lang, viewer, mute != null ? Material.TRIPWIRE_HOOK : Material.LEAD,
                            mute != null ? "player-menu.unmute" : "player-menu.mute",
                            mute != null ? "player-menu.unmute-lore" : "player-menu.mute-lore",
                            "player", target.getName());
                })
                .onClick((viewer, target, click) -> {
                    // Re-checked at click time instead of trusting the drawn icon, since a mute
                    // can expire between render and click.
                    if (plugin.mutes().active(target.getUniqueId(), System.currentTimeMillis()) != null) {
                        plugin.unmute(viewer, target);
                        return PlayerMenu.Result.REFRESH;
                    }
                    // Target is not muted: open the mute dialog with the name pre-filled and keep
                    // the menu as shown.
                    plugin.menu().muteDialog(viewer, target.getName());
                    return PlayerMenu.Result.KEEP;
                })
                .build());
    }
}
