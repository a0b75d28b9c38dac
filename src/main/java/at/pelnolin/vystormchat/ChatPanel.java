/*
 * Builds the chat panel for one viewer and keeps that viewer's view state between renders. render
 * turns a Data snapshot into a page with an optional summary, a paged list with a detail column
 * for the chosen row, and a column of controls. These are laid out as fixed tabs, a bar of choice
 * tabs or plain content, under a footer of paging and extra buttons. The selected row, page and
 * open tab live in three maps keyed by player UUID. Click handlers write these maps before calling
 * refresh, so the next render reads them back. Every handler asks Actions.allowed first, and
 * commands go through Actions.run.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.PlatformCompat;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

final class ChatPanel {
    /**
     * Rows per list page; the page count, the slice bounds and the paging buttons all derive from
     * it.
     */
    static final int PAGE_SIZE = 8;

    /**
     * Row id each player last picked; render falls back to the first visible row when it is
     * missing or not on the current page.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Requested page per player, bounded only below; render clamps it to the pages that exist.
     */
    private final Map<UUID, Integer> pages = new HashMap<>();
    /**
     * Open tab per player in the fixed tab layout; the tab handler only ever stores channels or
     * personal.
     */
    private final Map<UUID, String> tabs = new HashMap<>();

    /**
     * Clears all three view states, so the next render starts on page 0, the channels tab and the
     * first row.
     */
    void forget(UUID player) {
        selected.remove(player);
        pages.remove(player);
        tabs.remove(player);
    }

    /**
     * Negative pages become 0; a page past the end is left for render to clamp.
     */
    void page(UUID player, int page) {
        pages.put(player, Math.max(0, page));
    }

    /**
     * Stored without checking that such a row exists; render ignores it unless it matches a
     * visible row.
     */
    void select(UUID player, String key) {
        selected.put(player, key);
    }

    Panel render(PanelContext ctx, Data data, Actions actions) {
        UUID player = ctx.player().getUniqueId();
        // Ceiling division with a floor of one: 17 rows give (17 + 7) / 8 = 3 pages, and 0 rows
        // still give 1, so the clamp below always has a valid range.
        int count = Math.max(1, (data.rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping keeps the subList bounds valid when the rows shrank after the page was stored.
        int page = Math.clamp(pages.getOrDefault(player, 0), 0, count - 1);
        // With 17 rows on page 2 this is subList(16, 17); with no rows it is subList(0, 0).
        List<Row> visible = data.rows.subList(page * PAGE_SIZE, Math.min(data.rows.size(), (page + 1) * PAGE_SIZE));
        // The stored selection wins only if it is on this page; otherwise the first visible row is
        // chosen, or null for an empty page.
        Row chosen = visible.stream()
                .filter(row -> row.id().equals(selected.get(player)))
                .findFirst()
                .orElse(visible.isEmpty() ? null : visible.getFirst());

        Ui.Box content = Ui.col().gap(8);
        if (!data.fields.isEmpty()) {
            content.child(fields(data.fields).id("summary"));
        }
        // The list and detail column exist only for collection data; otherwise content holds at
        // most the summary.
        if (data.collection) {
            Ui.ListView list = Ui.list("entries")
                    .empty(ctx.text("panel.empty"))
                    .grow(2)
                    .items(visible, row -> Ui.listItem(row.id(), row.title())
                            .subtitle(row.subtitle())
                            .icon(row.icon()))
                    .selected(chosen == null ? null : chosen.id())
                    .onSelect((action, id) -> {
                        if (!actions.allowed(action.player())) {
                            return Result.error(ctx.text("no-permission"));
                        }
                        // Ids outside the slice this panel was rendered with are refused as stale,
                        // so an outdated click cannot select a row from another page.
                        if (visible.stream().noneMatch(row -> row.id().equals(id))) {
                            return Result.error(ctx.text("panel.stale"));
                        }
                        // Stored for the clicking player; refresh re-runs render, which reads the
                        // selection back.
                        select(action.player().getUniqueId(), id);
                        action.refresh();
                        return Result.ok();
                    });
            Ui.Box detail = Ui.col().gap(6).grow(3);
            if (chosen != null) {
                // Only item icons get the large detail image; other icon kinds appear just in the
                // list.
                if (chosen.icon() instanceof Ui.ItemIcon icon) {
                    detail.child(icon.id("detail-item").size(32));
                }
                detail.child(Ui.heading(chosen.title()).level(2).id("detail-title"));
                if (!chosen.subtitle().isBlank()) {
                    detail.child(Ui.badge(chosen.subtitle()).id("detail-state"));
                }
                detail.child(fields(chosen.fields).id("detail-fields"));
                // Row controls use the same builder as page-level ones, so they share its
                // permission and handover handling.
                for (Control control : chosen.controls) {
                    detail.child(control(control, ctx, actions));
                }
            }
            content.child(Ui.row().gap(8).children(list, detail));
            if (count > 1) {
                // The stored page is zero-based, so the label shows page + 1 of count.
                content.child(Ui.text(ctx.text("panel.page", "page", page + 1, "pages", count)).id("page"));
            }
        }

        Ui.Box controls = Ui.col().gap(6);
        for (Control control : data.controls) {
            controls.child(control(control, ctx, actions));
        }

        Panel panel = Panel.page(data.title)
                .subtitle(data.subtitle)
                .icon(Ui.item(data.icon))
                .size(data.collection ? Panel.Size.LARGE : Panel.Size.MEDIUM);
        // Three layouts: fixed channels, personal and hub tabs; one tab per choice; or content
        // stacked above controls.
        if (data.tabs) {
            panel.child(Ui.tabs("chat-tabs")
                    .tab("channels", ctx.text("panel.channels"), content)
                    .tab("personal", ctx.text("menu.settings"), controls)
                    .lazyTab("hub", ctx.text("chat-hub"))
                    .select(tabs.getOrDefault(player, "channels"))
                    .onTab((action, id) -> {
                        if (!actions.allowed(action.player())) {
                            return Result.error(ctx.text("no-permission"));
                        }
                        // hub is never stored as the open tab: the panel closes and the hub
                        // command runs for that player afterwards, with an empty target and null
                        // value.
                        if ("hub".equals(id)) {
                            action.closeAndThen(p -> actions.run(p, "hub", "", null));
                            return Result.ok();
                        }
                        // Any id other than the two real tabs is treated as stale.
                        if (!List.of("channels", "personal").contains(id)) {
                            return Result.error(ctx.text("panel.stale"));
                        }
                        tabs.put(action.player().getUniqueId(), id);
                        action.refresh();
                        return Result.ok();
                    }));
        } else if (!data.choices.isEmpty()) {
            // Only the choice whose target equals data.chosen carries the content; the rest are
            // lazy tabs whose command runs when they are picked.
            Ui.Tabs bar = Ui.tabs("choice-tabs");
            String open = "";
            for (Control choice : data.choices) {
                if (choice.target().equals(data.chosen)) {
                    open = choice.id();
                    bar.tab(choice.id(), choice.label(), Ui.col().gap(8).children(content, controls));
                } else {
                    bar.lazyTab(choice.id(), choice.label());
                }
            }
            panel.child(bar.select(open).onTab((action, id) -> {
                if (!actions.allowed(action.player())) {
                    return Result.error(ctx.text("no-permission"));
                }
                // The tab id is resolved back to its Control from the same choices list the bar
                // was built from.
                Control pick = data.choices.stream()
                        .filter(candidate -> candidate.id().equals(id))
                        .findFirst()
                        .orElse(null);
                if (pick == null) {
                    return Result.error(ctx.text("panel.stale"));
                }
                // The command's result becomes the tab response, after refresh has redrawn the
                // panel.
                Result result = actions.run(action.player(), pick.id(), pick.target(), null);
                action.refresh();
                return result;
            }));
        } else {
            panel.children(content, controls);
        }
        List<Ui.Button> footer = new ArrayList<>();
        // Previous and next appear only with several pages, and are disabled on the first and last
        // page respectively.
        if (count > 1) {
            footer.add(pageButton(ctx, actions, "previous", page - 1, page == 0));
            footer.add(pageButton(ctx, actions, "next", page + 1, page == count - 1));
        }
        for (Control control : data.footer) {
            footer.add(button(control, ctx, actions).ghost());
        }
        return panel.footer(footer.toArray(Ui.Button[]::new));
    }

    private Ui.Button pageButton(
            PanelContext ctx, Actions actions, String id, int page, boolean disabled) {
        return Ui.button(id).label(ctx.text("reports." + id)).icon(Ui.item(Material.ARROW)).ghost()
                .disabled(disabled)
                .onClick(action -> {
                    if (!actions.allowed(action.player())) {
                        return Result.error(ctx.text("no-permission"));
                    }
                    // Math.max keeps page -1 out of the map, and an overlarge page is clamped at
                    // the next render. Clearing the selection makes the new page open on its first
                    // row.
                    pages.put(action.player().getUniqueId(), Math.max(0, page));
                    selected.remove(action.player().getUniqueId());
                    action.refresh();
                    return Result.ok();
                });
    }

    private static Ui.Kv fields(List<Field> fields) {
        Ui.Kv kv = Ui.kv();
        for (Field field : fields) {
            kv.row(field.label(), field.value());
        }
        return kv;
    }

    /**
     * The switch covers all four Kind constants, so a new Kind must also be handled here.
     */
    private static Ui.Element<?> control(Control control, PanelContext ctx, Actions actions) {
        return switch (control.kind()) {
            case BUTTON -> button(control, ctx, actions);
            // On only when value is Boolean.TRUE; null or any other object shows the toggle off.
            case TOGGLE -> Ui.toggle(control.id(), control.label())
                    .value(Boolean.TRUE.equals(control.value()))
                    .onChange((action, value) ->
                            run(action, control, value, ctx, actions));
            // value must be a Number, since it is cast unchecked; the widget accepts whole numbers
            // from 0 to 3600.
            case NUMBER -> Ui.number(control.id(), control.label())
                    .range(0D, 3600D, 1D).decimals(0)
                    .value(((Number) control.value()).doubleValue())
                    .onChange((action, value) ->
                            run(action, control, value, ctx, actions));
            case FORM -> Ui.form(control.id(), control.label())
                    .child(Ui.input(control.id() + "-text", control.value()).maxLength(256))
                    .onSubmit((action, values) -> {
                        Object value = values.get(control.id() + "-text");
                        // A missing or non-string submission reaches the action as an empty
                        // string.
                        return run(action, control, value instanceof String text ? text : "", ctx, actions);
                    });
        };
    }

    private static Ui.Button button(Control control, PanelContext ctx, Actions actions) {
        Ui.Button button = Ui.button(control.id())
                .label(control.label())
                .icon(Ui.item(control.icon()))
                .primary()
                .onClick(action -> run(action, control, null, ctx, actions));
        // A confirmation text turns the button into a danger button that asks before running.
        if (control.confirmation() != null) {
            button.danger().confirm(control.label(), control.confirmation());
        }
        return button;
    }

    private static Result run(
            PanelAction a, Control control, Object value, PanelContext ctx, Actions actions) {
        if (!actions.allowed(a.player())) {
            return Result.error(ctx.text("no-permission"));
        }
        // Handover closes the panel and runs the command for the player given to the callback. The
        // panel answer is ok at once, so a later failure reaches the player only as a chat
        // message.
        if (control.handover()) {
            a.closeAndThen(player -> {
                Result outcome = actions.run(player, control.id(), control.target(), value);
                if (!outcome.success()) {
                    PlatformCompat.sendMessage(player, outcome.message());
                }
            });
            return Result.ok();
        }
        // Inline commands refresh the panel even when they fail.
        Result result = actions.run(a.player(), control.id(), control.target(), value);
        a.refresh();
        return result;
    }

    enum Kind { BUTTON, TOGGLE, NUMBER, FORM }

    record Control(String id, String label, Material icon, String target, Kind kind, Object value,
                   boolean handover, String confirmation) {}

    record Field(String label, Object value) {}

    record Row(String id, String title, String subtitle, Ui.Icon icon,
               List<Field> fields, List<Control> controls) {}

    record Data(String title, String subtitle, Material icon, boolean collection,
                List<Row> rows, List<Field> fields, List<Control> controls,
                List<Control> footer, boolean tabs, List<Control> choices, String chosen) {
        /**
         * Shorter form for views without choice tabs: empty choices and an empty chosen target.
         */
        Data(String title, String subtitle, Material icon, boolean collection, List<Row> rows,
             List<Field> fields, List<Control> controls, List<Control> footer, boolean tabs) {
            this(title, subtitle, icon, collection, rows, fields, controls, footer, tabs, List.of(), "");
        }
    }

    interface Actions {
        boolean allowed(Player player);

        Result run(Player player, String command, String target, Object value);
    }
}
