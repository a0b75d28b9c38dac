/*
 * Stand-in for Vystorm Core's dialog request.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * A dialog: title, body, inputs, buttons laid out in {@code columns}; {@code valid} is checked
 * before a button runs, {@code onCancel} runs when the player closes it.
 */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> buttons, Predicate<Player> valid, Runnable onCancel,
                            String cancelLabel, int columns) {}
