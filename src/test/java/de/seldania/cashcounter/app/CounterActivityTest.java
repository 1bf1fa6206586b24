/*
 * Each test launches a fresh counter screen through AppTest and checks both the screen and the
 * model behind it. USD amounts are in cents, so 1.25 on screen is 125 from getAmount. tally reads
 * one unit's count from the activity's counter. stored opens the database anew and reads the
 * active counter as saved, so it checks persistence apart from the screen. Settings written before
 * launch take effect, because the activity reads them when it starts.
 */
package de.seldania.cashcounter.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.seldania.cashcounter.R;
import de.seldania.cashcounter.common.model.Counter;
import de.seldania.cashcounter.common.model.Unit;
import de.seldania.cashcounter.common.util.DatabaseHelper;
import de.seldania.cashcounter.model.CurrencyFactory;
import de.seldania.ui.NumericCountView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The counter screen: start, counting, change of sign, manual adjustment and persistence.
 */
public class CounterActivityTest extends AppTest {

    /**
     * The unit id is resolved in the counter's own currency, such as usd_1dollar on a USD counter.
     */
    private static int tally(CounterActivity activity, String unitId) {
        return activity.counter.getUnitCount(activity.counter.getCurrency().getUnit(unitId));
    }

    private static Counter stored(CounterActivity activity) {
        // Opened and closed here, with close in finally, so it is closed even when the read
        // throws.
        DatabaseHelper db = new DatabaseHelper(activity, CurrencyFactory.getInstance());
        db.open();
        try {
            return db.retrieveActiveCounter();
        } finally {
            db.close();
        }
    }

    @Test
    public void startCreatesAndShowsACounterInTheSavedCurrency() {
        CounterActivity activity = launch();

        // With no currency_code saved, the screen starts in USD.
        assertEquals("New counter created", toast());
        assertEquals(R.drawable.usd, shadowOf(activity.findViewById(R.id.flagView).getBackground()).getCreatedFromResId());
        assertEquals("0.00", shown(activity));
        TextView symbol = (TextView) activity.findViewById(R.id.leftCurrencySymbolView);
        assertEquals(View.VISIBLE, symbol.getVisibility());
        assertEquals("$", symbol.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rightCurrencySymbolView).getVisibility());
        assertTrue(((ToggleButton) activity.findViewById(R.id.addButton)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.substractButton)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.multiplyWith1Button)).isChecked());
        assertEquals("+/-", ((TextView) activity.findViewById(R.id.modeButton)).getText().toString());
        for (Unit unit : CurrencyFactory.getInstance().getCurrency("USD").getUnits()) {
            assertNotNull(unit.getId(), unit(activity, unit.getId()));
        }
        assertEquals(13, activity.unitButtons.size());
        assertEquals("USD", stored(activity).getCurrency().getCode());
    }

    @Test
    public void startUsesTheSavedCurrencyAndShowsNoSeparatorForWholeUnits() {
        settings().edit().putString("currency_code", "JPY").commit();
        CounterActivity activity = launch();

        // Yen has no subunit, so zero shows as one digit with no separator.
        assertEquals("0", shown(activity));
        assertEquals("\u00a5", ((TextView) activity.findViewById(R.id.leftCurrencySymbolView)).getText().toString());
        assertEquals(10, activity.unitButtons.size());
        assertEquals("JPY", stored(activity).getCurrency().getCode());
    }

    @Test
    public void aTapCountsSignTimesMultiplierTimesTheUnitValue() {
        CounterActivity activity = launch();

        tap(activity, "usd_1dollar", 1);
        assertEquals("1.00", shown(activity));
        tap(activity, R.id.multiplyWith5Button);
        tap(activity, "usd_10cent", 1);
        assertEquals("1.50", shown(activity));
        tap(activity, R.id.substractButton);
        tap(activity, R.id.multiplyWith1Button);
        tap(activity, "usd_25cent", 1);

        // Trace: +1 × 100 gives 100; then +5 × 10 adds 50 for 150; then -1 × 25 gives 125. Tapping
        // substract unchecks add, and tapping ×1 unchecks ×5, so each button group allows one
        // choice.
        assertEquals("1.25", shown(activity));
        assertEquals(125, activity.counter.getAmount());
        // A subtracting tap stores a negative unit count, -1 here, and a tap at ×5 stores 5.
        assertEquals(1, tally(activity, "usd_1dollar"));
        assertEquals(5, tally(activity, "usd_10cent"));
        assertEquals(-1, tally(activity, "usd_25cent"));
        assertFalse(((ToggleButton) activity.findViewById(R.id.multiplyWith5Button)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.addButton)).isChecked());
        assertEquals("no counting toast by default", "New counter created", toast());
    }

    @Test
    public void theCountingToastTellsWhatWasAddedOrSubtracted() {
        settings().edit().putBoolean("show_counting_toast", true).commit();
        CounterActivity activity = launch();

        tap(activity, "usd_1dollar", 1);
        // The toast names the counted amount in currency format, and the verb follows the sign.
        assertEquals("$1.00 added", toast());
        tap(activity, R.id.substractButton);
        tap(activity, "usd_25cent", 1);
        assertEquals("$0.25 subtracted", toast());
    }

    @Test
    public void digitsAreAddedAsTheCountGrowsAndDroppedAsItShrinks() {
        CounterActivity activity = launch();

        // One $100 tap needs three integer digits, so 0.00 grows to 100.00. Subtracting it shrinks
        // the display back to a single leading zero.
        tap(activity, "usd_100dollar", 1);
        assertEquals("100.00", shown(activity));
        tap(activity, R.id.substractButton);
        tap(activity, "usd_100dollar", 1);
        assertEquals("0.00", shown(activity));
    }

    @Test
    public void theCountViewShowsItsLastDigitsAndKeepsToItsBounds() {
        CounterActivity activity = launch();
        // Built in code without the screen's setup, this view shows one digit, so after counting
        // 10 it shows 0, the last digit of 10.
        NumericCountView plain = new NumericCountView(activity);
        plain.count(10);
        assertEquals("0", text(plain.getChildAt(0)).toString());

        NumericCountView view = (NumericCountView) activity.findViewById(R.id.countView);
        // With negatives off the minimum becomes 0, and count(-1) from 0 stays at 0.
        view.setNegativesAllowed(false);
        assertEquals(0, view.getMinCount());
        assertEquals(0, view.count(-1));
    }

    @Test
    public void changeSignNegatesANonZeroCountAsTheNewStart() {
        CounterActivity activity = launch();
        // On a zero count the sign change shows nothing new.
        tap(activity, R.id.modeButton);
        assertEquals("0.00", shown(activity));

        tap(activity, "usd_1dollar", 1);
        // Trace: after +100, the sign change makes -100 the new starting amount, shows 1.00 in red
        // and sets the unit tallies back to 0.
        tap(activity, R.id.modeButton);

        assertEquals("1.00", shown(activity));
        assertEquals(Color.RED, ((TextView) ((android.widget.TextSwitcher) digit(activity, 0)).getCurrentView()).getCurrentTextColor());
        assertEquals(-100, activity.counter.getAmount());
        assertEquals(-100, activity.counter.getInitialAmount());
        assertEquals(0, tally(activity, "usd_1dollar"));
    }

    @Test
    public void aSwipeOnADigitAsksWhetherToResetAndAPinchChangesTheDigits() {
        CounterActivity activity = launch();
        tap(activity, "usd_1cent", 1);

        // Digit 2 is the last digit of 0.01. A swipe of -20 moves up to raise it, but first a
        // dialog asks about the reset.
        swipe(digit(activity, 2), -20);
        AlertDialog dialog = dialog();
        assertEquals("Manual adjustment", title(dialog).toString());
        assertEquals("0.01", shown(activity));
        // Cancelling leaves both the shown count and the tally untouched.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0.01", shown(activity));
        assertEquals(1, tally(activity, "usd_1cent"));

        swipe(digit(activity, 2), -20);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming raises that digit by one. The 0.02 becomes the initial amount of 2, and the
        // tallies drop to 0.
        assertEquals("0.02", shown(activity));
        assertEquals(2, activity.counter.getInitialAmount());
        assertEquals(0, tally(activity, "usd_1cent"));

        // while that reset goes on, a further swipe resets at once
        swipe(digit(activity, 2), -20);
        assertEquals("0.03", shown(activity));
        assertEquals(3, activity.counter.getInitialAmount());

        // Spreading by two steps of 20 adds two leading digits, and closing by one step removes
        // one. The amount of 3 stays the same throughout.
        pinch(digit(activity, 0), 2, 20);
        assertEquals("000.03", shown(activity));
        pinch(digit(activity, 0), 1, -20);
        assertEquals("00.03", shown(activity));
        assertEquals(3, activity.counter.getAmount());
    }

    @Test
    public void pastTheDisplayBoundsATapChangesNothing() {
        // With the manual-adjustment notification off, swipes act without asking.
        settings().edit().putBoolean("show_man_adj_notification", false).commit();
        CounterActivity activity = launch();
        // Five spreading steps take the integer part from one digit to six, eight digits in all.
        pinch(digit(activity, 0), 5, 20);
        assertEquals("000000.00", shown(activity));

        // Each positive swipe turns a 0 digit to 9, so eight swipes give 999999.99, the largest
        // amount the display holds.
        for (int i = 0; i < 8; i++) {
            swipe(digit(activity, i), 20);
        }
        assertNull("with the setting off no dialog asks", dialog());
        assertEquals("999999.99", shown(activity));
        assertEquals(99999999, activity.counter.getInitialAmount());

        // At the display maximum a tap is refused: a toast says so and the tally stays 0.
        tap(activity, "usd_1cent", 1);
        assertEquals("Maximum reached", toast());
        assertEquals("999999.99", shown(activity));
        assertEquals(0, tally(activity, "usd_1cent"));

        // The sign change makes -99999999 the start, and subtracting one more cent would pass the
        // negative bound, so that tap is refused too.
        tap(activity, R.id.modeButton);
        tap(activity, R.id.substractButton);
        tap(activity, "usd_1cent", 1);
        assertEquals("Minimum reached", toast());
        assertEquals(-99999999, activity.counter.getAmount());
    }

    @Test
    public void theCounterSignAndMultiplierOutliveLeavingAndARestart() {
        ActivityController<CounterActivity> controller = launch(CounterActivity.class, null);
        CounterActivity activity = controller.get();
        tap(activity, "usd_5dollar", 2);
        tap(activity, R.id.multiplyWith5Button);
        tap(activity, R.id.substractButton);

        // Stopping and restarting the same instance keeps the count of 2 × $5 = 10.00.
        controller.pause().stop().restart().resume();
        assertEquals("10.00", shown(activity));
        assertEquals(2, tally(activity, "usd_5dollar"));

        // After destroy, a new instance reads the same counter from the database, with sign and
        // multiplier restored as they were left.
        controller.pause().stop().destroy();
        CounterActivity again = launch();
        assertEquals("10.00", shown(again));
        assertEquals(2, tally(again, "usd_5dollar"));
        assertTrue(((ToggleButton) again.findViewById(R.id.substractButton)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.multiplyWith5Button)).isChecked());
        assertEquals(activity.counter.getId(), again.counter.getId());
    }
}
