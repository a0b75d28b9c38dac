/*
 * Stand-in for Vystorm Core's network subscription handle.
 */
package Vystorm.vystorm_core.network;

/** Ends a subscription. */
public interface Subscription extends AutoCloseable {
    @Override
    void close();
}
