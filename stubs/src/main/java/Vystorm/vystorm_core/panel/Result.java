/*
 * Stand-in for Vystorm Core's panel action result.
 */
package Vystorm.vystorm_core.panel;

/** The outcome of a panel action, with an optional message for the player. */
public record Result(boolean success, String message) {
    public static Result ok() { return new Result(true, ""); }

    public static Result ok(String message) { return new Result(true, message); }

    public static Result error(String message) { return new Result(false, message); }
}
