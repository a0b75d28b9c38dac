/*
 * Stand-in for Vystorm Core's dialogs: a dialog, confirmation or prompt is printed to its player
 * as text lines, and answered from the console verb "dialog" (set an input, press a button,
 * cancel), after the dialog's still-valid check.
 */
package standin.core;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Open dialogs, one per player. */
final class CoreDialogs implements DialogInterface {
    private final Map<UUID, Open> open = new ConcurrentHashMap<>();

    /** A shown dialog: its inputs as typed so far and its buttons. */
    private record Open(Player player, Map<String, String> inputs, List<Consumer<Map<String, String>>> buttons,
                        Predicate<Player> valid, Runnable cancel) {}

    static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    @Override
    public void open(Plugin owner, Player player, DialogRequest request) {
        List<String> lines = new ArrayList<>();
        request.body().forEach((DialogBody body) -> lines.add(plain(body.text())));
        Map<String, String> inputs = new LinkedHashMap<>();
        for (DialogInput input : request.inputs()) {
            inputs.put(input.key(), input.initial());
            lines.add("input " + input.key() + " (" + plain(input.label()) + ", max " + input.maxLength() + "): " + input.initial());
        }
        List<Consumer<Map<String, String>>> buttons = new ArrayList<>();
        for (DialogButton button : request.buttons()) {
            buttons.add(values -> button.action().run(player, new DialogButton.Response(values)));
            lines.add("button " + buttons.size() + ": " + plain(button.label()));
        }
        lines.add("button cancel: " + request.cancelLabel());
        show(player, plain(request.title()), lines, inputs, buttons, request.valid(), request.onCancel());
    }

    @Override
    public void confirm(Plugin owner, Player player, String title, String body, Runnable yes, Runnable no,
                        Predicate<Player> valid) {
        show(player, CoreLang.plainText(title), List.of(CoreLang.plainText(body), "button 1: Yes", "button 2: No"),
                new LinkedHashMap<>(), List.of(values -> yes.run(), values -> no.run()), valid, no);
    }

    @Override
    public void prompt(Plugin owner, Player player, String title, String question, String initial,
                       Consumer<String> answer, Runnable cancel, Predicate<Player> valid) {
        Map<String, String> inputs = new LinkedHashMap<>();
        inputs.put("text", initial);
        show(player, CoreLang.plainText(title),
                List.of("input text (" + CoreLang.plainText(question) + "): " + initial, "button 1: OK", "button cancel: Cancel"),
                inputs, List.of(values -> answer.accept(values.get("text"))), valid, cancel);
    }

    private void show(Player player, String title, List<String> lines, Map<String, String> inputs,
                      List<Consumer<Map<String, String>>> buttons, Predicate<Player> valid, Runnable cancel) {
        open.put(player.getUniqueId(), new Open(player, inputs, buttons, valid, cancel));
        CorePlugin.print(player, "dialog: " + title);
        lines.forEach(line -> CorePlugin.print(player, "dialog: " + line));
    }

    /** Drops a leaving player's dialog. */
    void forget(UUID player) { open.remove(player); }

    /**
     * Console verb: {@code dialog <player> <n>|cancel}, {@code dialog <player> input <key> <text>},
     * {@code dialog <player> answer <text>} (first input, then button 1).
     */
    void verb(List<String> args) {
        if (args.size() < 2) {
            CorePlugin.print("console", "usage: dialog <player> <button>|cancel|input <key> <text>|answer <text>");
            return;
        }
        Player player = org.bukkit.Bukkit.getPlayerExact(args.get(0));
        Open dialog = player == null ? null : open.get(player.getUniqueId());
        if (dialog == null) {
            CorePlugin.print("console", "dialog: " + args.get(0) + " has no open dialog");
            return;
        }
        String what = args.get(1);
        String text = String.join(" ", args.subList(Math.min(args.size(), what.equals("input") ? 3 : 2), args.size()));
        if (what.equals("input") && args.size() > 2 && dialog.inputs.containsKey(args.get(2))) {
            dialog.inputs.put(args.get(2), text);
            CorePlugin.print(player, "dialog: input " + args.get(2) + ": " + text);
            return;
        }
        if (what.equals("answer") && !dialog.inputs.isEmpty()) {
            dialog.inputs.put(dialog.inputs.keySet().iterator().next(), text);
            what = "1";
        }
        open.remove(player.getUniqueId(), dialog);
        if (what.equals("cancel")) {
            CorePlugin.print(player, "dialog: closed");
            dialog.cancel.run();
            return;
        }
        int index;
        try {
            index = Integer.parseInt(what) - 1;
        } catch (NumberFormatException notNumber) {
            index = -1;
        }
        if (index < 0 || index >= dialog.buttons.size()) {
            open.putIfAbsent(player.getUniqueId(), dialog);
            CorePlugin.print("console", "dialog: no button " + what);
            return;
        }
        CorePlugin.print(player, "dialog: closed");
        if (dialog.valid.test(player)) dialog.buttons.get(index).accept(new LinkedHashMap<>(dialog.inputs));
    }
}
