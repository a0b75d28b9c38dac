/*
 * Stand-in for Vystorm Core's ranking description.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** Label and description of a ranking (language refs or text). */
public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) { return new RankingInfo(label, description); }
}
