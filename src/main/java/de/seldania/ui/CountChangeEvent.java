/*
 * Immutable record of one change of a NumericCountView's count: the count before, the count after,
 * and the Action that caused it.
 */
package de.seldania.ui;

/**
 * Tells the listeners of a NumericCountView how its count changes and why.
 */
public class CountChangeEvent {
    public enum Action {
        COUNT, SET_COUNT, MANUAL_ADJUSTMENT
    }

    private final long oldCount;
    private final long newCount;
    private final Action action;

    public CountChangeEvent(long oldCount, long newCount, Action action) {
        this.oldCount = oldCount;
        this.newCount = newCount;
        this.action = action;
    }

    public long getNewCount() {
        return newCount;
    }

    public Action getAction() {
        return action;
    }
}
