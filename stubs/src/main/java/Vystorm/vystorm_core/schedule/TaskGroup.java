/*
 * Stand-in for Vystorm Core's task group: one plugin's scheduled tasks, cancelled together.
 */
package Vystorm.vystorm_core.schedule;

/** Scheduled tasks; delays and periods are in ticks. */
public interface TaskGroup {
    void timer(long delay, long period, Runnable task);

    /** A timer off the main thread. */
    void asyncTimer(long delay, long period, Runnable task);

    void later(long delay, Runnable task);

    /** Runs once off the main thread. */
    void async(Runnable task);

    /** Runs on the main thread as soon as possible. */
    void now(Runnable task);

    /** Cancels every task of the group. */
    void close();
}
