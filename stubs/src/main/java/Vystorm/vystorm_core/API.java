/*
 * Stand-in for Vystorm Core's API facade: the services a plugin reaches through CoreApi.api().
 * The Core stand-in plugin implements it (standin.core.CorePlugin).
 */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.areaHandler.AreaInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._uiMethods.settings.SettingsInterface;
import Vystorm.vystorm_core.chat.ChatChannels;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.hub.HubTab;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.screen.Dock;
import Vystorm.vystorm_core.screen.HudCard;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/** Core's services. */
public interface API {
    Compat compat();
    LangService lang();
    Tasks tasks();
    Data data();
    SettingsInterface settings();
    PlaceholderInterface placeholders();
    Commands command();
    Gui gui();
    DialogInterface dialogs();
    Messages message();
    Priority priority();
    AreaInterface area();
    Parties parties();
    /** Adds the plugin's page to Core's tutorial menu. */
    void registerTutorial(Plugin owner);

    /** Server and item compatibility helpers. */
    interface Compat {
        PlatformCompatInterface platform();
        ServerInfo server();
        InventoryCompatInterface inventory();
    }

    /** What the running server can do. */
    interface ServerInfo {
        boolean hasDialogs();
    }

    /** Per-plugin language files. */
    interface LangService {
        Lang register(Plugin owner);
    }

    /** Per-plugin task groups. */
    interface Tasks {
        TaskGroup of(Plugin owner, String name);
    }

    /** Data storage. */
    interface Data {
        AtomicFilesInterface files();
    }

    /** The command registry. */
    interface Commands {
        void register(Plugin owner, Lang lang, CommandSpec spec);
        /** Sends the command lists to the players again. */
        void refresh();
        /** The registration a label (name or alias) resolves to. */
        Optional<CommandSpec.Registration> find(String label);
    }

    /** Menus, panels, dock, HUD and hub. */
    interface Gui {
        PlayerMenuInterface playerMenu();
        PanelRegistry panels();
        DockRegistry dock();
        Hub hub();
        Huds huds();
        void registerMenu(Plugin owner, String id, String title, Material icon, Predicate<Player> visible,
                          Consumer<Player> open, String group, String description);
        void unregisterMenu(Plugin owner, String id);
    }

    /** Panel registries by owner. */
    interface PanelRegistry {
        Panels of(Plugin owner);
        void release(Plugin owner);
    }

    /** Dock clients by owner. */
    interface DockRegistry {
        Dock of(Plugin owner);
    }

    /** The hub's tabs. */
    interface Hub {
        void tab(Plugin owner, HubTab tab);
        void removeTab(Plugin owner, String id);
    }

    /** HUD corner windows by owner. */
    interface Huds {
        Hud of(Plugin owner);
    }

    /** One plugin's HUD corner window. */
    interface Hud {
        void show(Player player, HudCard card, int ticks);
        void hide(Player player);
    }

    /** Chat helpers. */
    interface Messages {
        ChatChannels channels();
        ChatHelpers chat();
    }

    /** Chat components. */
    interface ChatHelpers {
        Component location(Location location);
    }

    /** Event priority helpers. */
    interface Priority {
        Stages stages();
    }

    /** Event stages: handlers that run at a fixed point after the listeners. */
    interface Stages {
        <T extends Event> void handle(Plugin owner, Class<T> type, EventStage stage, Consumer<T> handler);
        <T extends Event> void handle(Plugin owner, Class<T> type, EventStage stage, boolean cancelled,
                                      Consumer<T> handler);
    }

    /** Core's parties. */
    interface Parties {
        boolean available();
        Optional<Party> partyOf(UUID player);
    }

    /** One party. */
    interface Party {
        UUID id();
        String name();
    }
}
