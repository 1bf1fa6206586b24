/*
 * Shows a signed long count as a horizontal row of TextSwitcher cells, one zero-padded decimal
 * digit per cell, with the sign shown only by text color. setCount, count(step) and multiplyWith
 * clamp the new value to minCount..maxCount, let every CountChangeListener veto it through
 * beforeCountChange, then redraw the cells and notify the listeners. maxCount and minCount come
 * from maxNumberOfDigits, while numberOfDigits is the number of cells shown; after a change,
 * adjustNumberOfDigits can add or strip leading cells. Vertical swipes on a cell step that one
 * digit, and a two-finger pinch widens or narrows the row. All cells share one background Drawable
 * and one LayoutParams object, and makeView builds their TextViews.
 */
package de.seldania.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.seldania.R;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Implements ViewSwitcher.ViewFactory so each TextSwitcher created here asks makeView for the
 * TextViews it flips between.
 */
public class NumericCountView extends LinearLayout implements ViewSwitcher.ViewFactory {
    private static final String TAG = "NumericCountView"; //$NON-NLS-1$
    /**
     * Length of each digit slide, in milliseconds, passed to every TranslateAnimation below.
     */
    private int animationDuration = 160;
    /**
     * Number of cells shown and the zero-padding width used by getDigitAt; it must match
     * digits.size() because the loops index digits up to this value.
     */
    private int numberOfDigits = 1;
    /**
     * Caps addDigitAt and also fixes the count range, for example 5 gives maxCount 99999.
     */
    private int maxNumberOfDigits = 5;
    private int minNumberOfDigits = 1;
    /**
     * Only decides where the separator cell sits; count is never scaled by it.
     */
    private int numberOfFractionDigits = 0;
    private long count = 0;
    private long minCount = 0;
    private long maxCount = 99999;
    private boolean negativesAllowed = false;
    /**
     * Used as the TextView text size, and to derive the cell width and the swipe and pinch
     * thresholds.
     */
    private int digitSize = 20;
    private int backgroundColor = Color.DKGRAY;
    private int positiveDigitColor = Color.BLACK;
    private int negativeDigitColor = Color.RED;
    private boolean autoIncreaseNumberOfDigits = false;
    private boolean autoDecreaseNumberOfDigits = false;
    private boolean digitsAdjustable = true;

    /**
     * Cached and shared by every cell; setDigitSize clears it so cells created later get the new
     * width.
     */
    private LayoutParams digitLayoutParams;
    /**
     * One Drawable instance is set as the background of every cell and of the separator.
     */
    private Drawable digitDrawable;

    /**
     * Index 0 is the leftmost, most significant digit; the separator is a child view but is never
     * stored here, so indices match decimal places.
     */
    ArrayList<TextSwitcher> digits;
    TextSwitcher decimalSeperator;

    /**
     * Field of the outer view, so all DigitTouchListener instances share one gesture state.
     */
    private int touchMode;

    /**
     * Distance between the two pointers at the last pinch step; the pinch thresholds compare
     * against it.
     */
    private float oldDist;

    private static final int NONE = 0;
    private static final int ADJUST_DIGIT = 1;
    private static final int ADJUST_NUMBER_OF_DIGITS = 2;

    /**
     * Listeners are called in the order they were added.
     */
    private LinkedList<CountChangeListener> countChangeListeners = new LinkedList<CountChangeListener>();
    private LinkedList<OnNumberOfDigitsChangeListener> onNumberOfDigitsChangeListeners = new LinkedList<OnNumberOfDigitsChangeListener>();

    public NumericCountView(Context context) {
        super(context);
        initView();
    }

    public NumericCountView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Custom attributes are read from the namespace built from the app's package name, so
        // layout XML must declare that URI.
        String packageName = "http://schemas.android.com/apk/res/" + context.getPackageName(); //$NON-NLS-1$
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing count
            // attribute falls back to 0; the value is not clamped here.
            count = Long.parseLong(attrs.getAttributeValue(packageName, "count")); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            count = 0;
        }
        animationDuration = attrs.getAttributeIntValue(packageName, "animationDuration", animationDuration); //$NON-NLS-1$
        numberOfDigits = attrs.getAttributeIntValue(packageName, "numberOfDigits", numberOfDigits); //$NON-NLS-1$
        maxNumberOfDigits = attrs.getAttributeIntValue(packageName, "maxNumberOfDigits", maxNumberOfDigits); //$NON-NLS-1$
        minNumberOfDigits = attrs.getAttributeIntValue(packageName, "minNumberOfDigits", minNumberOfDigits); //$NON-NLS-1$
        digitSize = attrs.getAttributeIntValue(packageName, "digitSize", digitSize); //$NON-NLS-1$
        numberOfFractionDigits = attrs.getAttributeIntValue(packageName, "numberOfFractionDigits", numberOfFractionDigits); //$NON-NLS-1$
        backgroundColor = attrs.getAttributeIntValue(packageName, "digitBackgroundColor", backgroundColor); //$NON-NLS-1$
        positiveDigitColor = attrs.getAttributeIntValue(packageName, "positiveDigitColor", positiveDigitColor); //$NON-NLS-1$
        negativeDigitColor = attrs.getAttributeIntValue(packageName, "negativeDigitColor", negativeDigitColor); //$NON-NLS-1$
        negativesAllowed = attrs.getAttributeBooleanValue(packageName, "negativesAllowed", negativesAllowed); //$NON-NLS-1$
        autoIncreaseNumberOfDigits = attrs.getAttributeBooleanValue(packageName, "autoIncreaseNumberOfDigits", autoIncreaseNumberOfDigits); //$NON-NLS-1$
        autoDecreaseNumberOfDigits = attrs.getAttributeBooleanValue(packageName, "autoDecreaseNumberOfDigits", autoDecreaseNumberOfDigits); //$NON-NLS-1$
        digitsAdjustable = attrs.getAttributeBooleanValue(packageName, "digitsAdjustable", digitsAdjustable); //$NON-NLS-1$

        // Computed after all attributes are read because calcMinCount depends on negativesAllowed;
        // with maxNumberOfDigits 5 this gives 99999 and either -99999 or 0.
        maxCount = calcMaxCount(maxNumberOfDigits);
        minCount = calcMinCount(maxNumberOfDigits);

        // Runs last, since the cells are filled from count and numberOfDigits read above.
        initView();
    }

    /**
     * Rebuilds the row from scratch, so any earlier cells and their touch listeners are dropped.
     */
    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);

        // Clears the old children so calls from setNumberOfDigits or setNumberOfFractionDigits do
        // not stack a second row.
        removeAllViews();
        digits = new ArrayList<TextSwitcher>(maxNumberOfDigits);

        for (int i = 0; i < numberOfDigits; i++) {

            TextSwitcher digit = createTextSwitcher(Character.toString(getDigitAt(i)));

            if (digitsAdjustable) {
                // Each listener fixes its place value from the current width, so it has to be
                // replaced whenever numberOfDigits changes.
                digit.setOnTouchListener(new DigitTouchListener(i, numberOfDigits));
            }
            digits.add(digit);
            addView(digit);
        }

        if (numberOfFractionDigits > 0) {
            decimalSeperator = createTextSwitcher(getContext().getString(R.string.decimalSeperator));
            // Inserted as a child at numberOfDigits - numberOfFractionDigits; with 5 digits and 2
            // fraction digits it lands at position 3, giving ddd.dd.
            addView(decimalSeperator, numberOfDigits - numberOfFractionDigits);
        }

    }

    /**
     * Inserts into the list and into the view at the same index; at maxNumberOfDigits it does
     * nothing. Touch listeners are not renumbered here.
     */
    private void addDigitAt(int digitIndex, String text) {
        if (numberOfDigits < maxNumberOfDigits) {
            TextSwitcher digit = createTextSwitcher(text);
            digits.add(digitIndex, digit);

            addView(digit, digitIndex);
            numberOfDigits++;
        }
    }

    /**
     * Does nothing once only minNumberOfDigits cells remain.
     */
    private void removeDigitAt(int digitIndex) {
        if (numberOfDigits > minNumberOfDigits) {
            removeView(digits.remove(digitIndex));
            numberOfDigits--;

        }
    }

    private TextSwitcher createTextSwitcher(String text) {
        TextSwitcher ts = new TextSwitcher(getContext());

        // The shared background is created lazily, when the first cell is built.
        if (digitDrawable == null) {
            digitDrawable = createBackgroundDrawable();
        }
        ts.setBackgroundDrawable(digitDrawable);

        ts.setLayoutParams(getDigitLayoutParams());
        // The factory must be set before setCurrentText, because the text goes into a view that
        // makeView supplies.
        ts.setFactory(this);
        ts.setClickable(false);
        ts.setLongClickable(false);
        ts.setCurrentText(text);

        return ts;
    }

    /**
     * Width is (digitSize - 11) dp turned into pixels: digitSize 20 at density 2.0 gives 18 px;
     * weight 0 and 1 px side margins.
     */
    public LayoutParams getDigitLayoutParams() {
        if (digitLayoutParams == null) {
            digitLayoutParams = new LinearLayout.LayoutParams(
                    (int) ((digitSize - 11) * getContext().getResources().getDisplayMetrics().density),
                    LayoutParams.WRAP_CONTENT, 0);

            digitLayoutParams.setMargins(1, 0, 1, 0);
        }
        return digitLayoutParams;
    }

    private Drawable createBackgroundDrawable() {

        // Vertical gradient from backgroundColor through white and back; it assigns the shared
        // field as well as returning it.
        digitDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {backgroundColor, Color.WHITE,
                backgroundColor});

        digitDrawable.setDither(true);
        ((GradientDrawable) digitDrawable).setCornerRadius(3.0f);
        return digitDrawable;
    }

    /**
     * Swaps the background on all existing cells and the separator; cells created later pick it up
     * through the non-null field.
     */
    public void setDigitDrawable(Drawable d) {
        this.digitDrawable = d;
        for (TextSwitcher digit : digits) {
            digit.setBackgroundDrawable(digitDrawable);
        }

        if (decimalSeperator != null) {
            decimalSeperator.setBackgroundDrawable(digitDrawable);
        }

    }

    public void setDigitDrawable(int resId) {
        setDigitDrawable(getContext().getResources().getDrawable(resId));
    }

    public Drawable getDigitDrawable() {
        return digitDrawable;
    }

    /**
     * Also invalidates each cell; digits stays null until initView assigns it, hence the guard.
     */
    public void invalidate() {
        super.invalidate();

        if (digits != null) {
            for (TextSwitcher digit : digits) {
                digit.invalidate();
            }
        }
    }

    /**
     * Chosen only by the sign of count; zero uses the positive color.
     */
    public int getDigitColor() {
        return (count < 0 ? negativeDigitColor : positiveDigitColor);
    }

    /**
     * The color is fixed when the TextView is made; later sign changes reach shown digits only
     * through adjustDigitColor.
     */
    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setGravity(Gravity.CENTER);
        t.setTextSize(digitSize);
        t.setTextColor(getDigitColor());
        return t;
    }

    private long calcMaxCount(int numberOfDigits) {
        // Goes through double Math.pow; 3 digits gives 999.
        return (long) (Math.pow(10, numberOfDigits) - 1);
    }

    private long calcMinCount(int numberOfDigits) {
        // Mirrors calcMaxCount when negatives are allowed: 3 digits gives -999, otherwise 0.
        return (negativesAllowed ? (long) (Math.pow(10, numberOfDigits) - 1) * -1 : 0);
    }

    public long getMinCount() {
        return minCount;
    }

    public long getMaxCount() {
        return maxCount;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Rebuilds only when the color differs, and the rebuilt gradient then replaces any
        // drawable set through setDigitDrawable.
        if (backgroundColor != this.backgroundColor) {
            this.backgroundColor = backgroundColor;
            this.digitDrawable = createBackgroundDrawable();

            for (TextSwitcher digit : digits) {
                digit.setBackgroundDrawable(digitDrawable);
            }

            if (decimalSeperator != null) {
                decimalSeperator.setBackgroundDrawable(digitDrawable);
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isNegativesAllowed() {
        return negativesAllowed;
    }

    /**
     * minCount follows the new setting at once; count is not re-clamped here.
     */
    public void setNegativesAllowed(boolean negativesAllowed) {
        this.negativesAllowed = negativesAllowed;
        minCount = calcMinCount(maxNumberOfDigits);
    }

    public int getPositiveDigitColor() {
        return positiveDigitColor;
    }

    public void setPositiveDigitColor(int positiveDigitColor) {
        // Digits already shown keep their color until the next adjustDigitColor call or a new
        // cell.
        this.positiveDigitColor = positiveDigitColor;
    }

    public int getNegativeDigitColor() {
        return negativeDigitColor;
    }

    public void setNegativeDigitColor(int negativeDigitColor) {
        this.negativeDigitColor = negativeDigitColor;
    }

    public void setDigitSize(int digitSize) {
        if (digitSize != this.digitSize) {
            this.digitSize = digitSize;

            // Existing cells keep their old width and text size; only cells created afterwards see
            // the new size.
            digitLayoutParams = null;
        }
    }

    public int getDigitSize() {
        return digitSize;
    }

    public void setNumberOfDigits(int numberOfDigits) {
        if (this.numberOfDigits != numberOfDigits) {
            // The value is used as given, without comparison to the digit limits; count is left as
            // is, so the rebuilt cells show its last numberOfDigits digits.
            this.numberOfDigits = numberOfDigits;
            initView();
        }
    }

    public int getNumberOfDigits() {
        return numberOfDigits;
    }

    public int getMaxNumberOfDigits() {
        return maxNumberOfDigits;
    }

    public void setMaxNumberOfDigits(int maxNumberOfDigits) {
        // Changes the count range only; neither count nor the shown cells are adjusted here.
        this.maxNumberOfDigits = maxNumberOfDigits;

        maxCount = calcMaxCount(this.maxNumberOfDigits);
        minCount = calcMinCount(this.maxNumberOfDigits);
    }

    public int getMinNumberOfDigits() {
        return minNumberOfDigits;
    }

    public void setMinNumberOfDigits(int minNumberOfDigits) {
        this.minNumberOfDigits = minNumberOfDigits;
        // Widens the row when the new minimum exceeds the current width.
        if (this.minNumberOfDigits > numberOfDigits) {
            setNumberOfDigits(minNumberOfDigits);
        }
    }

    public void setNumberOfFractionDigits(int numberOfFractionDigits) {

        if (this.numberOfFractionDigits != numberOfFractionDigits) {
            // Rebuilds the row so the separator moves to its new position.
            this.numberOfFractionDigits = numberOfFractionDigits;
            initView();
        }

    }

    public int getNumberOfFractionDigits() {
        return numberOfFractionDigits;
    }

    public boolean isAutoIncreaseNumberOfDigits() {
        return autoIncreaseNumberOfDigits;
    }

    public void setAutoIncreaseNumberOfDigits(boolean autoIncreaseNumberOfDigits) {
        this.autoIncreaseNumberOfDigits = autoIncreaseNumberOfDigits;
    }

    public boolean isAutoDecreaseNumberOfDigits() {
        return autoDecreaseNumberOfDigits;
    }

    public void setAutoDecreaseNumberOfDigits(boolean autoDecreaseNumberOfDigits) {
        this.autoDecreaseNumberOfDigits = autoDecreaseNumberOfDigits;
    }

    public long multiplyWith(long multiplier) {
        // Routed through setCount, so the product is clamped and may be vetoed; the result is the
        // count afterwards, the old one on a veto.
        this.setCount(count * multiplier);
        return count;
    }

    public void setCount(long count) {
        // The clamped value is computed only for the beforeCountChange event; the actual
        // assignment below clamps again. Example: maxCount 999 and setCount(1500) asks listeners
        // about 999, stores 999 and fires onMaxCountExceed.
        long tmpNewCount = count;
        if (count > maxCount) {
            tmpNewCount = maxCount;
        } else if (count < minCount) {
            tmpNewCount = minCount;
        }
        // Any single listener returning false cancels the change.
        if (fireBeforeCountChanged(new CountChangeEvent(this.count, tmpNewCount, CountChangeEvent.Action.SET_COUNT))) {
            long oldCount = this.count;
            if (count > maxCount) {
                this.count = maxCount;
                fireMaxCountExceeded(new CountChangeEvent(oldCount, this.count, CountChangeEvent.Action.SET_COUNT));
            } else if (count < minCount) {
                this.count = minCount;
                fireMinCountExceeded(new CountChangeEvent(oldCount, this.count, CountChangeEvent.Action.SET_COUNT));
            } else {
                this.count = count;
            }

            // Must run before the redraw, because getDigitAt pads to numberOfDigits, which this
            // may change.
            adjustNumberOfDigits();

            // An unchanged count skips the redraw and onCountChange, although an exceed event
            // above may already have fired.
            if (oldCount != this.count) {
                for (int i = 0; i < numberOfDigits; i++) {
                    // setCurrentText changes the text without animation.
                    digits.get(i).setCurrentText(String.valueOf(getDigitAt(i)));
                }
                adjustDigitColor();
                fireCountChanged(new CountChangeEvent(oldCount, this.count, CountChangeEvent.Action.SET_COUNT));
            }
        }
    }

    /**
     * Works like setCount, but animates only the cells whose digit changed, and the slide
     * direction follows the sign of step.
     */
    public long count(long step) {
        long tmpNewCount = count + step;

        if (tmpNewCount > maxCount) {
            tmpNewCount = maxCount;
        } else if (tmpNewCount < minCount) {
            tmpNewCount = minCount;
        }
        if (fireBeforeCountChanged(new CountChangeEvent(count, tmpNewCount, CountChangeEvent.Action.COUNT))) {
            long oldCount = count;
            long c = count + step;
            if (c > maxCount) {
                this.count = maxCount;
                fireMaxCountExceeded(new CountChangeEvent(oldCount, this.count, CountChangeEvent.Action.COUNT));
            } else if (c < minCount) {
                this.count = minCount;
                fireMinCountExceeded(new CountChangeEvent(oldCount, this.count, CountChangeEvent.Action.COUNT));
            } else {
                this.count = c;
            }

            adjustNumberOfDigits();

            if (oldCount != count) {
                for (int i = 0; i < numberOfDigits; i++) {

                    // Compares both counts padded to the same current width; 0199 + 1 = 0200
                    // changes indices 1 to 3 and leaves index 0 still.
                    if (getDigitAt(i) != getDigitAt(oldCount, i)) {
                        TextSwitcher digit = digits.get(i);
                        if (step > 0) {
                            // Counting up slides the new digit in from below and the old one out
                            // to the top.
                            digit.setInAnimation(inFromBottomAnimation());
                            digit.setOutAnimation(outToTopAnimation());
                        } else {
                            digit.setInAnimation(inFromTopAnimation());
                            digit.setOutAnimation(outToBottomAnimation());
                        }
                        digit.setText(String.valueOf(getDigitAt(i)));
                    }
                }
                adjustDigitColor();
                fireCountChanged(new CountChangeEvent(oldCount, count, CountChangeEvent.Action.COUNT));
            }
        }
        // Returns the count after the call, still the old value if a listener vetoed.
        return count;
    }

    /**
     * Only the current view of each switcher is recolored, so callers run this after setText, once
     * that call has made the new view current.
     */
    private void adjustDigitColor() {
        for (TextSwitcher digit : digits) {
            ((TextView) digit.getCurrentView()).setTextColor(getDigitColor());
        }

        if (decimalSeperator != null) {
            ((TextView) decimalSeperator.getCurrentView()).setTextColor(getDigitColor());
        }
    }

    /**
     * Example: autoIncrease on, 2 digits, max 5, count 1234 exceeds calcMaxCount(2) = 99, so
     * leading cells are added until 4 digits cover it. The loop ends because setCount and count
     * clamp to the range of maxNumberOfDigits.
     */
    private void adjustNumberOfDigits() {
        boolean numberOfDigitsChanged = false;

        if (autoIncreaseNumberOfDigits && numberOfDigits < maxNumberOfDigits
                && (count > calcMaxCount(numberOfDigits) || count < calcMinCount(numberOfDigits))) {

            int oldNumberOfDigits = numberOfDigits;

            while (count > calcMaxCount(numberOfDigits) || count < calcMinCount(numberOfDigits)) {
                // New cells start with "0"; callers redraw the real digits after this returns.
                addDigitAt(0, "0"); //$NON-NLS-1$
                numberOfDigitsChanged = true;
            }
            fireNumberOfDigitsChanged(new NumberOfDigitsChangeEvent(oldNumberOfDigits, numberOfDigits,
                    NumberOfDigitsChangeEvent.Action.AUTO_INCREASE));
        }

        if (autoDecreaseNumberOfDigits) {
            // Strips leading zero cells down to minNumberOfDigits; getDigitAt re-pads to the
            // shrinking width on each pass, so 0042 in 4 cells becomes 42.
            if (numberOfDigits > minNumberOfDigits && getDigitAt(0) == '0') {

                int oldNumberOfDigits = numberOfDigits;

                while (getDigitAt(0) == '0' && numberOfDigits > minNumberOfDigits) {
                    removeDigitAt(0);
                    numberOfDigitsChanged = true;
                }
                fireNumberOfDigitsChanged(new NumberOfDigitsChangeEvent(oldNumberOfDigits, numberOfDigits,
                        NumberOfDigitsChangeEvent.Action.AUTO_DECREASE));
            }
        }

        // Listeners are recreated because each holds a place value worked out from the old width.
        if (numberOfDigitsChanged && digitsAdjustable) {
            for (int i = 0; i < numberOfDigits; i++) {
                digits.get(i).setOnTouchListener(new DigitTouchListener(i, numberOfDigits));
            }
        }
    }

    public long getCount() {
        return count;
    }

    private char getDigitAt(int index) {
        return getDigitAt(count, index);
    }

    /**
     * Digits show the magnitude only, zero-padded to the current numberOfDigits; the sign shows
     * only as text color. For example, -42 with 4 digits formats as "0042", so index 2 gives '4'.
     * A magnitude wider than the digits shows its last numberOfDigits digits.
     */
    private char getDigitAt(long count, int index) {
        long l = (count < 0 ? count * -1 : count);

        String formatted = String.format("%0" + numberOfDigits + "d", l); //$NON-NLS-1$ //$NON-NLS-2$
        // Takes the rightmost numberOfDigits characters: 123456 with 4 digits formats as "123456",
        // and index 0 reads charAt(2), which is '3'.
        return formatted.charAt(formatted.length() - numberOfDigits + index);
    }

    private Animation inFromBottomAnimation() {
        // Slides from one full height below into place; RELATIVE_TO_PARENT measures from the
        // switcher holding the view.
        Animation inFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromBottom.setDuration(animationDuration);
        inFromBottom.setInterpolator(new AccelerateInterpolator());
        return inFromBottom;
    }

    private Animation outToTopAnimation() {
        // Slides the old view one full height upward, out of sight.
        Animation outToTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        outToTop.setDuration(animationDuration);
        outToTop.setInterpolator(new AccelerateInterpolator());
        return outToTop;
    }

    private Animation inFromTopAnimation() {
        Animation inFromTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromTop.setDuration(animationDuration);
        inFromTop.setInterpolator(new AccelerateInterpolator());
        return inFromTop;
    }

    private Animation outToBottomAnimation() {
        Animation outToBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        outToBottom.setDuration(animationDuration);
        outToBottom.setInterpolator(new AccelerateInterpolator());
        return outToBottom;
    }

    public void addCountChangeListener(CountChangeListener l) {
        countChangeListeners.add(l);
    }

    public void removeCountChangeListener(CountChangeListener l) {
        countChangeListeners.remove(l);

    }

    /**
     * &= does not short-circuit, so every listener is asked even after a refusal; with no
     * listeners the result is true.
     */
    protected boolean fireBeforeCountChanged(CountChangeEvent event) {
        boolean continueCounting = true;
        for (CountChangeListener l : countChangeListeners) {
            continueCounting &= l.beforeCountChange(this, event);
        }
        return continueCounting;
    }

    protected void fireCountChanged(CountChangeEvent event) {
        for (CountChangeListener l : countChangeListeners) {
            l.onCountChange(this, event);
        }
    }

    protected void fireMinCountExceeded(CountChangeEvent event) {
        for (CountChangeListener l : countChangeListeners) {
            l.onMinCountExceed(this, event);
        }
    }

    /**
     * Fires after count is already clamped, before onCountChange.
     */
    protected void fireMaxCountExceeded(CountChangeEvent event) {
        for (CountChangeListener l : countChangeListeners) {
            l.onMaxCountExceed(this, event);
        }
    }

    public void addOnNumberOfDigitsChangeListener(OnNumberOfDigitsChangeListener l) {
        onNumberOfDigitsChangeListeners.add(l);
    }

    public void removeOnNumberOfDigitsChangeListener(OnNumberOfDigitsChangeListener l) {
        onNumberOfDigitsChangeListeners.remove(l);

    }

    protected void fireNumberOfDigitsChanged(NumberOfDigitsChangeEvent event) {
        for (OnNumberOfDigitsChangeListener l : onNumberOfDigitsChangeListeners) {
            l.onNumberOfDigitsChange(this, event);
        }
    }

    /**
     * Per-cell gesture handler: a vertical swipe steps this cell's digit by one with 9 and 0
     * wrapping, and a second finger starts a pinch that changes the number of cells.
     */
    private class DigitTouchListener implements View.OnTouchListener {

        private float oldX;
        private float oldY;
        private int index;
        private long value;

        public DigitTouchListener(int index, int numberOfDigits) {

            this.index = index;

            // Place value of this cell: with 4 digits, index 1 gives 10^2 = 100.
            value = (int) Math.pow(10, numberOfDigits - 1 - index);
        }

        public boolean onTouch(View view, MotionEvent event) {
            // ACTION_MASK drops the pointer index bits so POINTER_DOWN and POINTER_UP match the
            // cases below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                oldX = event.getX();
                oldY = event.getY();
                touchMode = ADJUST_DIGIT;
                break;

            case MotionEvent.ACTION_UP: {

                if (touchMode == ADJUST_DIGIT) {

                    Log.d(TAG, "onTouch() ACTION_UP (" + event.getX() + ", " + event.getY() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                    long oldCount = count;
                    long tmpCount = count;
                    float newX = event.getX();
                    float newY = event.getY();
                    float thresholdX = 20f;
                    // Integer division: digitSize 20 gives a vertical threshold of 6 px, while
                    // sideways drift must stay under 20 px.
                    float thresholdY = digitSize / 3;

                    // Screen y grows downward, so oldY greater than newY means the finger moved
                    // up.
                    if (oldY - newY > thresholdY && Math.abs(oldX - newX) < thresholdX) {
                        // swipe up
                        if (getDigitAt(index) == '9') {
                            // For a non-negative count the magnitude moves with the sign; a 9
                            // wraps to 0 by removing 9 places: 1950 at index 1 becomes 1950 - 900
                            // = 1050.
                            if (count >= 0) {
                                tmpCount -= (9 * value);
                            } else {
                                tmpCount += (9 * value);
                            }
                        } else {
                            if (count >= 0) {
                                tmpCount += value;
                            } else {
                                tmpCount -= value;
                            }
                        }

                        // Manual steps skip clamping, exceed events and adjustNumberOfDigits; only
                        // beforeCountChange and onCountChange run.
                        if (NumericCountView.this.fireBeforeCountChanged(new CountChangeEvent(oldCount, tmpCount,
                                CountChangeEvent.Action.MANUAL_ADJUSTMENT))) {
                            count = tmpCount;

                            // Only this cell animates, since only its digit changes.
                            digits.get(index).setInAnimation(inFromBottomAnimation());
                            digits.get(index).setOutAnimation(outToTopAnimation());
                            digits.get(index).setText(String.valueOf(getDigitAt(index)));
                            fireCountChanged(new CountChangeEvent(oldCount, count,
                                    CountChangeEvent.Action.MANUAL_ADJUSTMENT));
                        }
                    } else if (newY - oldY > thresholdY && Math.abs(oldX - newX) < thresholdX) {
                        // swipe down
                        if (getDigitAt(index) == '0') {
                            // A 0 wraps to 9 by adding 9 places: 1050 at index 1 becomes 1950. At
                            // zero the count is treated as positive.
                            if (tmpCount >= 0) {
                                tmpCount += (9 * value);
                            } else {
                                tmpCount -= (9 * value);
                            }
                        } else {
                            if (tmpCount >= 0) {
                                tmpCount -= value;
                            } else {
                                tmpCount += value;
                            }
                        }

                        if (NumericCountView.this.fireBeforeCountChanged(new CountChangeEvent(oldCount, tmpCount,
                                CountChangeEvent.Action.MANUAL_ADJUSTMENT))) {

                            count = tmpCount;

                            digits.get(index).setInAnimation(inFromTopAnimation());
                            digits.get(index).setOutAnimation(outToBottomAnimation());
                            digits.get(index).setText(String.valueOf(getDigitAt(index)));
                            fireCountChanged(new CountChangeEvent(oldCount, count,
                                    CountChangeEvent.Action.MANUAL_ADJUSTMENT));
                        }
                    }
                    // A swipe can bring a negative count to zero, which switches the digits to the
                    // positive color.
                    adjustDigitColor();

                    // reset start point
                    oldY = 0;
                    touchMode = NONE;
                }

                break;
            }
            // Lifting a finger ends the pinch, and every cell gets a new listener with place
            // values for the new width.
            case MotionEvent.ACTION_POINTER_UP:
                if (touchMode == ADJUST_NUMBER_OF_DIGITS) {
                    if (digitsAdjustable) {
                        for (int i = 0; i < numberOfDigits; i++) {
                            digits.get(i).setOnTouchListener(new DigitTouchListener(i, numberOfDigits));
                        }
                    }
                    touchMode = NONE;
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Stores the starting spread between the two fingers.
                oldDist = spacing(event);
                touchMode = ADJUST_NUMBER_OF_DIGITS;

                break;

            case MotionEvent.ACTION_MOVE:

                if (touchMode == ADJUST_NUMBER_OF_DIGITS) {
                    float newDist = spacing(event);
                    // digitSize 20 gives 10 px; oldDist is reset at each step, so every further 10
                    // px of spread adds or removes one cell.
                    float threshold = digitSize / 2;

                    if (newDist - oldDist > threshold) {
                        oldDist = newDist;
                        // Widening only prepends a '0' cell, up to maxNumberOfDigits, so count
                        // stays the same; pinch steps fire no NumberOfDigitsChangeEvent.
                        addDigitAt(0, "0");
                    } else if (oldDist - newDist > threshold) {
                        oldDist = newDist;
                        // Narrowing removes the leftmost cell only while it shows 0, so no part of
                        // the value is cut off.
                        if (getDigitAt(0) == '0') {
                            removeDigitAt(0);
                        }
                    }
                }
                break;
            }

            // Consuming every event keeps the rest of the gesture going to this cell.
            return true;
        }

        private float spacing(MotionEvent event) {
            // Reads pointers 0 and 1, so it is used only after ACTION_POINTER_DOWN has put a
            // second finger down.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }
    }

    /**
     * beforeCountChange can veto a change; the exceed callbacks follow clamping, and onCountChange
     * comes last and only when the value really changed.
     */
    public interface CountChangeListener {
        public boolean beforeCountChange(NumericCountView countView, CountChangeEvent event);

        public void onCountChange(NumericCountView countView, CountChangeEvent event);

        public void onMinCountExceed(NumericCountView countView, CountChangeEvent event);

        public void onMaxCountExceed(NumericCountView countView, CountChangeEvent event);
    }

    /**
     * Called only from adjustNumberOfDigits, with the width before and after an automatic change.
     */
    public interface OnNumberOfDigitsChangeListener {
        public void onNumberOfDigitsChange(NumericCountView countView, NumberOfDigitsChangeEvent event);
    }

}
