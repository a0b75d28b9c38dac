/*
 * Stand-in for Vystorm Core's panel elements: boxes, lists, key/value tables, tabs, buttons,
 * toggles, number fields, forms, headings, badges, text and item icons. The fields are read by the
 * Core stand-in when it renders a panel and routes a click to an element by id.
 */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Element factories. */
public final class Ui {
    private Ui() {}

    /** Any element; T is the element's own type. */
    public abstract static class Element<T extends Element<T>> {
        public String id = "";
        public int grow;

        @SuppressWarnings("unchecked")
        private T self() { return (T) this; }

        public T id(String value) { id = value; return self(); }

        public T grow(int weight) { grow = weight; return self(); }
    }

    /** A column or row of children. */
    public static final class Box extends Element<Box> {
        public final boolean column;
        public int gap;
        public final List<Element<?>> children = new ArrayList<>();

        Box(boolean column) { this.column = column; }

        public Box gap(int pixels) { gap = pixels; return this; }

        public Box child(Element<?> element) { children.add(element); return this; }

        public Box children(Element<?>... elements) { children.addAll(List.of(elements)); return this; }
    }

    /** Label/value rows. */
    public static final class Kv extends Element<Kv> {
        public final List<Object[]> rows = new ArrayList<>();

        public Kv row(String label, Object value) { rows.add(new Object[] {label, value}); return this; }
    }

    /** A selectable list. */
    public static final class ListView extends Element<ListView> {
        public String empty = "";
        public final List<ListItem> items = new ArrayList<>();
        public String selected;
        public BiFunction<PanelAction, String, Result> onSelect;

        public ListView empty(String text) { empty = text; return this; }

        public <T> ListView items(List<T> values, Function<? super T, ListItem> item) {
            for (T value : values) items.add(item.apply(value));
            return this;
        }

        public ListView selected(String itemId) { selected = itemId; return this; }

        public ListView onSelect(BiFunction<PanelAction, String, Result> handler) { onSelect = handler; return this; }
    }

    /** One entry of a list. */
    public static final class ListItem {
        public final String id;
        public final String title;
        public String subtitle = "";
        public Icon icon;

        ListItem(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public ListItem subtitle(String text) { subtitle = text; return this; }

        public ListItem icon(Icon image) { icon = image; return this; }
    }

    /** A picture. */
    public abstract static class Icon extends Element<Icon> {
        public final List<Component> tooltip = new ArrayList<>();
        public int size = 16;

        public Icon tooltip(Component line) { tooltip.add(line); return this; }

        public Icon size(int pixels) { size = pixels; return this; }
    }

    /** An item picture. */
    public static final class ItemIcon extends Icon {
        public final Material material;
        public final ItemStack item;

        ItemIcon(Material material, ItemStack item) {
            this.material = material;
            this.item = item;
        }
    }

    /** A heading, a badge or a line of text. */
    public static final class Label extends Element<Label> {
        public final String kind;
        public final String text;
        public int level = 1;

        Label(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public Label level(int value) { level = value; return this; }
    }

    /** A tab bar; lazy tabs carry no content and only report the pick. */
    public static final class Tabs extends Element<Tabs> {
        /** One tab; content is null for a lazy tab. */
        public record Tab(String id, String label, Element<?> content) {}

        public final List<Tab> tabs = new ArrayList<>();
        public String selected;
        public BiFunction<PanelAction, String, Result> onTab;

        public Tabs tab(String tabId, String label, Element<?> content) { tabs.add(new Tab(tabId, label, content)); return this; }

        public Tabs lazyTab(String tabId, String label) { tabs.add(new Tab(tabId, label, null)); return this; }

        public Tabs select(String tabId) { selected = tabId; return this; }

        public Tabs onTab(BiFunction<PanelAction, String, Result> handler) { onTab = handler; return this; }
    }

    /** A button. */
    public static final class Button extends Element<Button> {
        public String label = "";
        public Icon icon;
        public String style = "default";
        public boolean disabled;
        public String confirmTitle;
        public String confirmText;
        public Function<PanelAction, Result> onClick;

        public Button label(String text) { label = text; return this; }

        public Button icon(Icon image) { icon = image; return this; }

        public Button ghost() { style = "ghost"; return this; }

        public Button primary() { style = "primary"; return this; }

        public Button danger() { style = "danger"; return this; }

        public Button disabled(boolean off) { disabled = off; return this; }

        /** Asks before the click runs. */
        public Button confirm(String title, String text) { confirmTitle = title; confirmText = text; return this; }

        public Button onClick(Function<PanelAction, Result> handler) { onClick = handler; return this; }
    }

    /** An on/off switch. */
    public static final class Toggle extends Element<Toggle> {
        public final String label;
        public boolean value;
        public BiFunction<PanelAction, Boolean, Result> onChange;

        Toggle(String label) { this.label = label; }

        public Toggle value(boolean on) { value = on; return this; }

        public Toggle onChange(BiFunction<PanelAction, Boolean, Result> handler) { onChange = handler; return this; }
    }

    /** A number field. */
    public static final class NumberField extends Element<NumberField> {
        public final String label;
        public double min, max = Double.MAX_VALUE, step = 1, value;
        public int decimals;
        public BiFunction<PanelAction, Double, Result> onChange;

        NumberField(String label) { this.label = label; }

        public NumberField range(double low, double high, double by) { min = low; max = high; step = by; return this; }

        public NumberField decimals(int digits) { decimals = digits; return this; }

        public NumberField value(double number) { value = number; return this; }

        public NumberField onChange(BiFunction<PanelAction, Double, Result> handler) { onChange = handler; return this; }
    }

    /** A form of inputs, submitted together. */
    public static final class Form extends Element<Form> {
        public final String label;
        public final List<Element<?>> children = new ArrayList<>();
        public BiFunction<PanelAction, Map<String, Object>, Result> onSubmit;

        Form(String label) { this.label = label; }

        public Form child(Element<?> element) { children.add(element); return this; }

        public Form onSubmit(BiFunction<PanelAction, Map<String, Object>, Result> handler) { onSubmit = handler; return this; }
    }

    /** A text input of a form; hint is shown while it is empty. */
    public static final class Input extends Element<Input> {
        public final Object hint;
        public int maxLength = 256;

        Input(Object hint) { this.hint = hint; }

        public Input maxLength(int length) { maxLength = length; return this; }
    }

    public static Box col() { return new Box(true); }

    public static Box row() { return new Box(false); }

    public static Kv kv() { return new Kv(); }

    public static ListView list(String id) { return new ListView().id(id); }

    public static ListItem listItem(String id, String title) { return new ListItem(id, title); }

    public static Icon item(Material material) { return new ItemIcon(material, null); }

    public static Icon item(ItemStack item) { return new ItemIcon(item.getType(), item); }

    public static Label heading(String text) { return new Label("heading", text); }

    public static Label badge(String text) { return new Label("badge", text); }

    public static Label text(String text) { return new Label("text", text); }

    public static Tabs tabs(String id) { return new Tabs().id(id); }

    public static Button button(String id) { return new Button().id(id); }

    public static Toggle toggle(String id, String label) { return new Toggle(label).id(id); }

    public static NumberField number(String id, String label) { return new NumberField(label).id(id); }

    public static Form form(String id, String label) { return new Form(label).id(id); }

    public static Input input(String id, Object hint) { return new Input(hint).id(id); }
}
