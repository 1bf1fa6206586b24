/*
 * Immutable record of a change in how many digits a NumericCountView shows. It carries the counts
 * before and after and whether the view grew or shrank; the fields are public and final, so
 * listeners read them directly.
 */
package de.seldania.ui;

/**
 * Tells the listeners of a NumericCountView that it added or dropped leading digits by itself.
 */
public class NumberOfDigitsChangeEvent {
    public enum Action {
        AUTO_INCREASE, AUTO_DECREASE
    }

    public final int oldNumberOfDigits;
    public final int newNumberOfDigits;
    public final Action action;

    public NumberOfDigitsChangeEvent(int oldNumberOfDigits, int newNumberOfDigits, Action action) {
        this.oldNumberOfDigits = oldNumberOfDigits;
        this.newNumberOfDigits = newNumberOfDigits;
        this.action = action;
    }
}
