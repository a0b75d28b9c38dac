/*
 * Stand-in for Vystorm Core's screens besides dialogs and panels: the main menu (/vmenu), the
 * player menu (/vplayer), the hub (/vhub), the HUD dock tiles and the HUD corner window. Every
 * view is printed to its player as text lines.
 */
package standin.core;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.hub.HubCanvas;
import Vystorm.vystorm_core.hub.HubTab;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;
import Vystorm.vystorm_core.screen.Dock;
import Vystorm.vystorm_core.screen.DockLine;
import Vystorm.vystorm_core.screen.DockTile;
import Vystorm.vystorm_core.screen.DockView;
import Vystorm.vystorm_core.screen.HudCard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Menus, hub, dock and HUD. */
final class CoreScreens implements API.Gui, API.DockRegistry, API.Hub, PlayerMenuInterface {
    private final CorePlugin core;
    private final CorePanels panels;
    /** Main menu entries: owner, id, title (ref), group, description (ref), visibility, open. */
    private record Entry(Plugin owner, String id, String title, String group, String description,
                         Predicate<Player> visible, Consumer<Player> open) {}
    private final List<Entry> menu = new CopyOnWriteArrayList<>();
    private final List<PlayerMenuEntry> playerMenu = new CopyOnWriteArrayList<>();
    private final Map<String, HubTab> hubTabs = new ConcurrentHashMap<>();
    private final Map<String, Function<Player, DockView>> tiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> shownTiles = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> cards = new ConcurrentHashMap<>();

    CoreScreens(CorePlugin core, CorePanels panels) {
        this.core = core;
        this.panels = panels;
    }

    @Override public PlayerMenuInterface playerMenu() { return this; }
    @Override public API.PanelRegistry panels() { return core.without("panels") ? unsupported("panels") : panels; }
    @Override public API.DockRegistry dock() { return core.without("hud-dock") ? unsupported("hud-dock") : this; }
    @Override public API.Hub hub() { return this; }
    @Override public API.Huds huds() { return core.without("hud-window") ? unsupported("hud-window") : owner -> corner; }

    private static <T> T unsupported(String what) {
        throw new UnsupportedOperationException("this Core runs without " + what);
    }

    @Override
    public void registerMenu(Plugin owner, String id, String title, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String description) {
        unregisterMenu(owner, id);
        menu.add(new Entry(owner, id, title, group, description, visible, open));
    }

    @Override
    public void unregisterMenu(Plugin owner, String id) {
        menu.removeIf(entry -> entry.owner == owner && entry.id.equals(id));
    }

    /** The main menu's entries for a player: registered ones and panels with a menu entry. */
    private List<Entry> entries(Player player) {
        List<Entry> out = new ArrayList<>(menu);
        panels.owners.forEach((owner, registry) -> registry.specs.forEach((name, spec) -> {
            if (spec.menuCategory() != null) out.add(new Entry(owner, name, spec.title(), spec.menuCategory().group(),
                    spec.menuDescription(), spec.access(), p -> registry.open(p, name, "")));
        }));
        out.removeIf(entry -> !entry.visible.test(player));
        return out;
    }

    /** /vmenu [entry]: lists the main menu or opens an entry. */
    void vmenu(CommandSender sender, List<String> args) {
        if (!(sender instanceof Player player)) return;
        List<Entry> entries = entries(player);
        if (args.isEmpty()) {
            CorePlugin.print(player, "menu: " + entries.size() + " entries");
            entries.forEach(e -> CorePlugin.print(player, "menu: " + e.group + " " + CorePlugin.id(e.owner) + ":" + e.id
                    + " - " + CoreLang.plainText(e.title) + ": " + CoreLang.plainText(e.description)));
            return;
        }
        String wanted = args.get(0);
        entries.stream().filter(e -> wanted.equals(e.id) || wanted.equals(CorePlugin.id(e.owner) + ":" + e.id))
                .findFirst().ifPresentOrElse(e -> e.open.accept(player),
                        () -> CorePlugin.print(player, "menu: no entry " + wanted));
    }

    /** Adds the plugin's tutorial to the main menu: its lang lines "tutorial". */
    void tutorial(Plugin owner) {
        CoreLang lang = CoreLang.BY_PLUGIN.get(CorePlugin.id(owner));
        registerMenu(owner, "tutorial", owner.getName() + " tutorial", Material.BOOK, p -> true,
                p -> (lang == null ? List.of(Component.text(owner.getName())) : lang.lines(p, "tutorial"))
                        .forEach(line -> CorePlugin.print(p, "tutorial: " + CoreDialogs.plain(line))),
                "help", "");
    }

    @Override
    public void register(Plugin owner, PlayerMenuEntry entry) {
        playerMenu.removeIf(old -> old.id().equals(entry.id()));
        playerMenu.add(entry);
        playerMenu.sort(Comparator.comparingInt(PlayerMenuEntry::priority));
    }

    /** /vplayer target [entry [right]]: shows the player menu about target, or clicks an entry. */
    void vplayer(CommandSender sender, List<String> args) {
        Player target = args.isEmpty() ? null : Bukkit.getPlayerExact(args.get(0));
        if (!(sender instanceof Player viewer) || target == null) {
            sender.sendMessage("Usage: /vplayer <online player> [entry] [right]");
            return;
        }
        List<PlayerMenuEntry> shown = playerMenu.stream().filter(e -> e.visible().test(viewer, target)).toList();
        if (args.size() > 1) {
            PlayerMenuEntry entry = shown.stream().filter(e -> e.id().equals(args.get(1))).findFirst().orElse(null);
            if (entry == null) {
                CorePlugin.print(viewer, "player-menu: no entry " + args.get(1));
                return;
            }
            ClickType click = args.size() > 2 && args.get(2).equals("right") ? ClickType.RIGHT : ClickType.LEFT;
            if (entry.click().run(viewer, target, click) == PlayerMenu.Result.KEEP) return;
        }
        CorePlugin.print(viewer, "player-menu " + target.getName() + ":");
        for (PlayerMenuEntry entry : shown) {
            ItemStack icon = entry.icon().apply(viewer, target);
            List<Component> lore = icon.hasItemMeta() ? core.platform().lore(icon.getItemMeta()) : null;
            CorePlugin.print(viewer, "player-menu: " + entry.id() + ": " + CoreDialogs.plain(core.platform().displayName(icon))
                    + (lore == null ? "" : " - " + String.join(" / ", lore.stream().map(CoreDialogs::plain).toList())));
        }
    }

    @Override
    public void tab(Plugin owner, HubTab tab) { hubTabs.put(tab.id(), tab); }

    @Override
    public void removeTab(Plugin owner, String id) { hubTabs.remove(id); }

    /** /vhub [tab [button]]: lists the hub tabs, shows one, or presses one of its buttons. */
    void vhub(CommandSender sender, List<String> args) {
        if (!(sender instanceof Player player)) return;
        if (args.isEmpty()) {
            hubTabs.values().stream().filter(t -> t.visible().test(player)).sorted(Comparator.comparingInt(HubTab::order))
                    .forEach(t -> CorePlugin.print(player, "hub: " + t.id() + " - " + CoreDialogs.plain(t.title().apply(player))));
            return;
        }
        HubTab tab = hubTabs.get(args.get(0));
        if (tab == null || !tab.visible().test(player)) {
            CorePlugin.print(player, "hub: no tab " + args.get(0));
            return;
        }
        Canvas canvas = new Canvas();
        tab.render().accept(canvas, player);
        if (args.size() > 1) {
            int index = args.get(1).matches("\\d+") ? Integer.parseInt(args.get(1)) - 1 : -1;
            if (index >= 0 && index < canvas.buttons.size()) canvas.buttons.get(index).run();
            else CorePlugin.print(player, "hub: no button " + args.get(1));
            return;
        }
        CorePlugin.print(player, "hub " + tab.id() + ": " + CoreDialogs.plain(tab.title().apply(player)));
        canvas.rows.values().forEach(row -> CorePlugin.print(player, "hub: " + row));
    }

    /** Rows of text a hub tab draws, with numbered buttons. */
    private static final class Canvas implements HubCanvas {
        final Map<Integer, String> rows = new TreeMap<>();
        final List<Runnable> buttons = new ArrayList<>();

        @Override public int height() { return 6; }

        @Override
        public void statLine(int x, int y, Component label, Component value) {
            rows.merge(y, CoreDialogs.plain(label) + ": " + CoreDialogs.plain(value), (a, b) -> a + "  " + b);
        }

        @Override
        public void button(int x, int y, Component label, Runnable onClick) {
            buttons.add(onClick);
            rows.merge(y, "[" + buttons.size() + "] " + CoreDialogs.plain(label), (a, b) -> a + "  " + b);
        }
    }

    @Override
    public Dock of(Plugin owner) {
        String prefix = CorePlugin.id(owner) + ":";
        return new Dock() {
            @Override
            public void register(DockTile tile, Function<Player, DockView> view) { tiles.put(prefix + tile.id(), view); }

            @Override
            public void unregister(String tile) { tiles.remove(prefix + tile); }

            @Override
            public void update(Player player, String tile) {
                Function<Player, DockView> view = tiles.get(prefix + tile);
                if (view != null) paint(player, prefix + tile, view.apply(player));
            }
        };
    }

    /** Prints a tile's view when it differs from what the player last saw. */
    private void paint(Player player, String tile, DockView view) {
        List<String> lines = new ArrayList<>();
        for (DockLine line : view.lines()) {
            StringBuilder text = new StringBuilder();
            line.pieces().forEach(piece -> text.append(piece.text()));
            if (line.right() != null) text.append("  ").append(line.right().text());
            lines.add(text.toString());
        }
        if (view.highlight()) lines.add(0, "(highlighted)");
        String key = player.getUniqueId() + "/" + tile;
        List<String> before = shownTiles.put(key, lines);
        if (lines.equals(before) || lines.isEmpty() && before == null) return;
        if (lines.isEmpty()) CorePlugin.print(player, "dock " + tile + ": (hidden)");
        lines.forEach(line -> CorePlugin.print(player, "dock " + tile + ": " + line));
    }

    /** The HUD corner window: one card per player, hidden after its display time. */
    private final API.Hud corner = new API.Hud() {
        @Override
        public void show(Player player, HudCard card, int ticks) {
            CorePlugin.print(player, "hud: " + card.title() + (card.value().isEmpty() ? "" : " " + card.value())
                    + (card.line() == null ? "" : " | " + card.line()) + (card.second() == null ? "" : " | " + card.second())
                    + (card.highlight() ? " (highlighted)" : ""));
            BukkitTask old = cards.put(player.getUniqueId(),
                    Bukkit.getScheduler().runTaskLater(core, () -> hide(player), Math.max(1, ticks)));
            if (old != null) old.cancel();
        }

        @Override
        public void hide(Player player) {
            BukkitTask task = cards.remove(player.getUniqueId());
            if (task == null) return;
            task.cancel();
            CorePlugin.print(player, "hud: (hidden)");
        }
    };

    void forget(UUID player) {
        shownTiles.keySet().removeIf(key -> key.startsWith(player + "/"));
        BukkitTask task = cards.remove(player);
        if (task != null) task.cancel();
    }
}
