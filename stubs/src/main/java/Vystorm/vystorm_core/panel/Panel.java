/*
 * Stand-in for Vystorm Core's panel page: a titled tree of Ui elements with a footer of buttons.
 */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

/** A rendered page. */
public final class Panel {
    /** The panel's window size. */
    public enum Size { MEDIUM, LARGE }

    public final String title;
    public String subtitle = "";
    public Ui.Icon icon;
    public Size size = Size.MEDIUM;
    public final List<Ui.Element<?>> children = new ArrayList<>();
    public final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(String text) { subtitle = text; return this; }

    public Panel icon(Ui.Icon image) { icon = image; return this; }

    public Panel size(Size value) { size = value; return this; }

    public Panel child(Ui.Element<?> element) { children.add(element); return this; }

    public Panel children(Ui.Element<?>... elements) { children.addAll(List.of(elements)); return this; }

    public Panel footer(Ui.Button... buttons) { footer.addAll(List.of(buttons)); return this; }
}
