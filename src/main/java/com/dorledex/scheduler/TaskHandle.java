package com.dorledex.scheduler;

/**
 * A scheduled task that can be cancelled. Cancelling twice is harmless.
 */
@FunctionalInterface
public interface TaskHandle {
    /**
     * Stands for "nothing scheduled": the initial value of task fields, so the first cancel is
     * harmless, and the answer when the scheduler refuses a task. Compared by identity.
     */
    TaskHandle NOOP = () -> {};

    void cancel();
}
