/*
 * Stand-in for Vystorm Core's placeholder namespace: values and rankings under one prefix.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** One namespace, e.g. "chat" for {@code chat_channel}. */
public interface PlaceholderNamespace {
    void add(PlaceholderValue value);

    void ranking(String key, RankingInfo info, RankingSource source);

    void removeRanking(String key);
}
