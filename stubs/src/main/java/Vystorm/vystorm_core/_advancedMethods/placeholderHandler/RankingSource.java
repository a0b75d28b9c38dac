/*
 * Stand-in for Vystorm Core's ranking source: the top rows of a ranking.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

/** Gives the best {@code n} rows, best first. */
@FunctionalInterface
public interface RankingSource {
    List<Row> top(int n);

    /** One ranked player. */
    record Row(UUID player, String name, long value) {}
}
