/*
 * Stand-in for Vystorm Core's panels: per-plugin panel registries; an opened panel's Ui tree is
 * rendered to its player as text lines (elements named by id), and clicks come by element id from
 * the console verb "panel"; handler results, refreshes and close-then tasks run as Core runs them.
 * Players named in --core-chest-players=a,b have clients without panels: they get the spec's fallback.
 */
package standin.core;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.server.StandInServer;

/** Panel registries by owner, and the panel each player has open. */
final class CorePanels implements API.PanelRegistry {
    final Map<Plugin, Registry> owners = new ConcurrentHashMap<>();
    private final Map<UUID, View> views = new ConcurrentHashMap<>();

    @Override
    public Panels of(Plugin owner) { return owners.computeIfAbsent(owner, Registry::new); }

    @Override
    public void release(Plugin owner) {
        Registry registry = owners.remove(owner);
        views.values().removeIf(view -> view.registry == registry);
    }

    void forget(UUID player) { views.remove(player); }

    /** One plugin's panels. */
    final class Registry implements Panels {
        final Plugin owner;
        final Map<String, PanelSpec> specs = new LinkedHashMap<>();

        Registry(Plugin owner) { this.owner = owner; }

        @Override public void register(String name, PanelSpec spec) { specs.put(name, spec); }

        @Override public void unregister(String name) { specs.remove(name); }

        @Override
        public PanelOpenResult open(Player player, String name, String arg) {
            PanelSpec spec = specs.get(name);
            if (spec == null || !spec.access().test(player)) return PanelOpenResult.NONE;
            if (spec.fallback() != null && List.of(StandInServer.current().option("core-chest-players", "").split(","))
                    .contains(player.getName())) {
                spec.fallback().accept(player);
                return PanelOpenResult.FALLBACK;
            }
            View view = new View(this, spec, name, arg == null ? "" : arg, player);
            views.put(player.getUniqueId(), view);
            view.render();
            return PanelOpenResult.PANEL;
        }
    }

    /** An open panel. */
    private final class View implements PanelContext {
        final Registry registry;
        final PanelSpec spec;
        final String name;
        final String arg;
        final Player player;
        final Map<String, Ui.Element<?>> elements = new HashMap<>();
        final Map<String, List<String>> items = new HashMap<>();

        View(Registry registry, PanelSpec spec, String name, String arg, Player player) {
            this.registry = registry;
            this.spec = spec;
            this.name = name;
            this.arg = arg;
            this.player = player;
        }

        @Override public Player player() { return player; }
        @Override public String arg() { return arg; }

        @Override
        public String text(String key, Object... placeholders) {
            CoreLang lang = CoreLang.BY_PLUGIN.get(CorePlugin.id(registry.owner));
            String text = lang == null ? null : lang.plain(player, key, placeholders);
            return text == null ? key : text;
        }

        void render() {
            elements.clear();
            items.clear();
            Panel panel = spec.render().apply(this);
            List<String> lines = new ArrayList<>();
            lines.add("panel " + name + ": " + panel.title + (panel.subtitle.isEmpty() ? "" : " - " + panel.subtitle));
            panel.children.forEach(child -> draw(child, 1, lines));
            if (!panel.footer.isEmpty()) lines.add("  footer:");
            panel.footer.forEach(button -> draw(button, 2, lines));
            lines.forEach(line -> CorePlugin.print(player, line));
        }

        private void draw(Ui.Element<?> element, int depth, List<String> out) {
            String pad = "  ".repeat(depth);
            if (!element.id.isEmpty()) elements.putIfAbsent(element.id, element);
            switch (element) {
                case Ui.Box box -> box.children.forEach(child -> draw(child, depth, out));
                case Ui.Kv kv -> kv.rows.forEach(row -> out.add(pad + row[0] + ": " + value(row[1])));
                case Ui.ListView list -> {
                    out.add(pad + "list " + list.id + ":" + (list.items.isEmpty() ? " " + list.empty : ""));
                    List<String> ids = new ArrayList<>();
                    for (Ui.ListItem item : list.items) {
                        ids.add(item.id);
                        out.add(pad + (item.id.equals(list.selected) ? "> " : "- ") + item.id + ": " + item.title
                                + (item.subtitle.isBlank() ? "" : " (" + item.subtitle + ")"));
                    }
                    items.put(list.id, ids);
                }
                case Ui.ItemIcon icon -> out.add(pad + "item " + icon.material
                        + (icon.tooltip.isEmpty() ? "" : ": " + String.join(" / ", icon.tooltip.stream().map(CoreDialogs::plain).toList())));
                case Ui.Label label -> out.add(pad + switch (label.kind) {
                    case "heading" -> "# " + label.text;
                    case "badge" -> "(" + label.text + ")";
                    default -> label.text;
                });
                case Ui.Tabs tabs -> {
                    StringBuilder bar = new StringBuilder(pad + "tabs " + tabs.id + ":");
                    tabs.tabs.forEach(tab -> bar.append(tab.id().equals(tabs.selected) ? " [" : " ").append(tab.id())
                            .append('=').append(tab.label()).append(tab.id().equals(tabs.selected) ? "]" : ""));
                    out.add(bar.toString());
                    items.put(tabs.id, tabs.tabs.stream().map(Ui.Tabs.Tab::id).toList());
                    tabs.tabs.stream().filter(tab -> tab.id().equals(tabs.selected) && tab.content() != null)
                            .forEach(tab -> draw(tab.content(), depth + 1, out));
                }
                case Ui.Button button -> out.add(pad + "button " + button.id + ": " + button.label
                        + (button.disabled ? " (disabled)" : "") + (button.confirmText == null ? "" : " (asks: " + button.confirmText + ")"));
                case Ui.Toggle toggle -> out.add(pad + "toggle " + toggle.id + ": " + toggle.label + " = " + (toggle.value ? "on" : "off"));
                case Ui.NumberField number -> out.add(pad + "number " + number.id + ": " + number.label + " = "
                        + String.format(java.util.Locale.ROOT, "%." + number.decimals + "f", number.value));
                case Ui.Form form -> {
                    out.add(pad + "form " + form.id + ": " + form.label);
                    form.children.forEach(child -> draw(child, depth + 1, out));
                }
                case Ui.Input input -> out.add(pad + "input " + input.id + ": " + value(input.hint));
                default -> out.add(pad + element.getClass().getSimpleName());
            }
        }

        private String value(Object value) {
            return value instanceof Component c ? CoreDialogs.plain(c) : String.valueOf(value);
        }

        /** Runs the handler of a clicked element, then closes, refreshes or keeps the panel. */
        void click(String id, String value) {
            Ui.Element<?> element = elements.get(id);
            List<String> choices = items.get(id);
            if (element == null || choices != null && !choices.contains(value)) {
                CorePlugin.print(player, "panel: nothing to click at " + id + (value == null ? "" : " " + value));
                return;
            }
            Action action = new Action(player);
            Result result = switch (element) {
                case Ui.ListView list -> list.onSelect == null ? null : list.onSelect.apply(action, value);
                case Ui.Tabs tabs -> tabs.onTab == null ? null : tabs.onTab.apply(action, value);
                case Ui.Button button when button.disabled -> Result.error(button.label + " is disabled");
                case Ui.Button button when button.confirmText != null && !"yes".equals(value) -> {
                    CorePlugin.print(player, "panel: " + button.confirmTitle + "? " + button.confirmText + " (panel "
                            + player.getName() + " " + id + " yes)");
                    yield null;
                }
                case Ui.Button button -> button.onClick == null ? null : button.onClick.apply(action);
                case Ui.Toggle toggle -> toggle.onChange == null ? null : toggle.onChange.apply(action,
                        value == null ? !toggle.value : value.equals("on") || value.equals("true"));
                case Ui.NumberField number -> {
                    double parsed;
                    try {
                        parsed = Double.parseDouble(value);
                    } catch (NumberFormatException | NullPointerException bad) {
                        yield Result.error("not a number: " + value);
                    }
                    yield parsed < number.min || parsed > number.max ? Result.error("out of range: " + value)
                            : number.onChange == null ? null : number.onChange.apply(action, parsed);
                }
                case Ui.Form form -> {
                    Map<String, Object> values = new HashMap<>();
                    form.children.stream().filter(Ui.Input.class::isInstance).findFirst()
                            .ifPresent(input -> values.put(input.id, value == null ? "" : value));
                    yield form.onSubmit == null ? null : form.onSubmit.apply(action, values);
                }
                default -> null;
            };
            if (result != null && (!result.success() || !result.message().isEmpty())) {
                CorePlugin.print(player, "panel: " + (result.success() ? "" : "error: ") + result.message());
            }
            if (action.then != null) {
                views.remove(player.getUniqueId(), this);
                CorePlugin.print(player, "panel: closed");
                action.then.accept(player);
            } else if (action.refresh && views.get(player.getUniqueId()) == this) {
                render();
            }
        }
    }

    /** The click being handled. */
    private static final class Action implements PanelAction {
        final Player player;
        boolean refresh;
        Consumer<Player> then;

        Action(Player player) { this.player = player; }

        @Override public Player player() { return player; }
        @Override public void refresh() { refresh = true; }
        @Override public void closeAndThen(Consumer<Player> task) { then = task; }
    }

    /** Console verb: {@code panel <player> <element-id> [value...]} or {@code panel <player> close}. */
    void verb(List<String> args) {
        Player player = args.isEmpty() ? null : Bukkit.getPlayerExact(args.get(0));
        View view = player == null ? null : views.get(player.getUniqueId());
        if (view == null || args.size() < 2) {
            CorePlugin.print("console", "panel: usage panel <player> <element-id> [value] | close (player needs an open panel)");
            return;
        }
        if (args.get(1).equals("close")) {
            views.remove(player.getUniqueId());
            CorePlugin.print(player, "panel: closed");
            return;
        }
        view.click(args.get(1), args.size() > 2 ? String.join(" ", args.subList(2, args.size())) : null);
    }
}
