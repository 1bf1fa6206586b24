/*
 * Drives the counter screen's menus, its flag and the screens they open, under Robolectric, and
 * checks what each one shows and what it stores. Tests start CounterActivity with helpers
 * inherited from AppTest, tap unit buttons or menu items, then act on the newest AlertDialog and
 * assert its title, items and the screen's text. A screen started for a result is reached through
 * follow, which pauses and stops the counter first, and returnTo hands a result back to it. Stored
 * counters are counted through a separate DatabaseHelper, so a test sees exactly the rows the
 * screens wrote.
 */
package de.seldania.cashcounter.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.seldania.cashcounter.R;
import de.seldania.cashcounter.common.util.DatabaseHelper;
import de.seldania.cashcounter.model.CurrencyFactory;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens and dialogs behind the flag and the options menus: currencies, a new counter,
 * statistics, about, settings and the history.
 */
public class ScreensTest extends AppTest {

    /**
     * Flattens a view tree depth-first into its texts in child order, so a statistics row of "1",
     * "x", "$0.25", "=", "$0.25" reads "1 x $0.25 = $0.25"; views that are neither text nor group
     * add an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        } else if (!(view instanceof ViewGroup)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // A space is added only when both the text so far and the new text are non-empty, so
            // an image or an empty label between two texts never yields a double or leading space.
            result.append(result.length() > 0 && text.length() > 0 ? " " : "").append(text);
        }
        return result.toString();
    }

    /**
     * Opens a connection of its own with the CurrencyFactory instance and closes the cursor and
     * then the connection, so the activity's own database use is left as it was.
     */
    private static int rows(Activity activity) {
        DatabaseHelper db = new DatabaseHelper(activity, CurrencyFactory.getInstance());
        db.open();
        Cursor cursor = db.fetchAllCounters();
        int result = cursor.getCount();
        cursor.close();
        db.close();
        return result;
    }

    /** Leaves the counter screen for the one it started, and returns that screen. */
    private <T extends Activity> T follow(ActivityController<CounterActivity> counter, Class<T> type) {
        // The counter goes through pause and stop as it would when covered by the new screen; the
        // menu click that started that screen must come before this call, since its intent is read
        // from the counter's shadow.
        counter.pause().stop();
        return launch(type, shadowOf(counter.get()).peekNextStartedActivityForResult().intent).get();
    }

    /**
     * Expects the title dialog that the newCounter menu leads to, after the confirmation when that
     * is shown; the neutral button is the one that creates the counter, as the test at 146 shows.
     */
    private static void newCounter(CounterActivity activity, String title) {
        AlertDialog dialog = dialog();
        assertEquals("Edit title", title(dialog).toString());
        ((EditText) shadowOf(dialog).getView()).setText(title);
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
    }

    /** Counts $1.00 in a first counter and $5.00 in a second one, then chooses the history. */
    private ActivityController<CounterActivity> twoCountersAndTheHistoryChosen() {
        // With the reset notification off, the newCounter menu skips the confirmation and goes
        // straight to the title dialog, which newCounter expects.
        settings().edit().putBoolean("show_reset_notification", false).commit();
        ActivityController<CounterActivity> counter = launch(CounterActivity.class, null);
        CounterActivity activity = counter.get();
        // The first counter holds $1.00 and "Till 2" holds $5.00, so the history statistics at 271
        // add up to $6.00.
        tap(activity, "usd_1dollar", 1);
        shadowOf(activity).clickMenuItem(R.id.newCounter);
        newCounter(activity, "Till 2");
        tap(activity, "usd_5dollar", 1);
        // The history is only requested here; callers reach it through follow.
        shadowOf(activity).clickMenuItem(R.id.history);
        return counter;
    }

    @Test
    public void aTapOnTheFlagChangesTheCurrencyAndWhatIsCountedInItIsKept() {
        ActivityController<CounterActivity> controller = launch(CounterActivity.class, null);
        CounterActivity activity = controller.get();
        tap(activity, "usd_1dollar", 1);

        // The flag opens the currency chooser, in which item 1 is the euro.
        tap(activity, R.id.flagView);
        AlertDialog dialog = dialog();
        assertEquals("Change currency", title(dialog).toString());
        assertEquals("Euro (Preview)", shadowOf(dialog).getItems()[1].toString());
        choose(dialog, 1);

        // After the switch the display reads 0.00 and no dollar button exists any more; two taps
        // on 2 euro then give 2 x 2.00 = 4.00.
        assertEquals("0.00", shown(activity));
        assertNull(unit(activity, "usd_1dollar"));
        // The euro symbol is shown to the right of the amount and the left symbol is hidden.
        assertEquals("\u20ac", ((TextView) activity.findViewById(R.id.rightCurrencySymbolView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.leftCurrencySymbolView).getVisibility());
        tap(activity, "eur_2euro", 2);
        assertEquals("4.00", shown(activity));

        // Destroying and relaunching proves the currency and the count are read back from storage;
        // one row shows that changing the currency added no counter.
        controller.pause().stop().destroy();
        CounterActivity again = launch();
        assertEquals("EUR", again.counter.getCurrency().getCode());
        assertEquals("4.00", shown(again));
        assertEquals(2, again.counter.getUnitCount(again.counter.getCurrency().getUnit("eur_2euro")));
        assertEquals(1, rows(again));
    }

    @Test
    public void aNewCounterStartsAtZeroAndKeepsTheOldOneInactive() {
        CounterActivity activity = launch();
        tap(activity, "usd_1dollar", 1);

        shadowOf(activity).clickMenuItem(R.id.newCounter);
        AlertDialog confirm = dialog();
        assertEquals("New counter", title(confirm).toString());
        // The notification is on by default, so a confirmation comes before the title dialog.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        newCounter(activity, "Till 2");

        assertEquals("0.00", shown(activity));
        assertEquals("Till 2", activity.counter.getTitle());
        assertEquals(0, activity.counter.getAmount());
        // Two rows: the first counter stays stored next to the new one.
        assertEquals(2, rows(activity));
    }

    @Test
    public void withTheResetNotificationOffANewCounterIsNotConfirmed() {
        settings().edit().putBoolean("show_reset_notification", false).commit();
        CounterActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.newCounter);
        newCounter(activity, "Till 2");
        assertEquals("Till 2", activity.counter.getTitle());
    }

    @Test
    public void statisticsListEachUnitThenTheCountedInitialAndTotalAmounts() {
        CounterActivity activity = launch();
        tap(activity, "usd_1dollar", 2);
        tap(activity, "usd_25cent", 1);

        shadowOf(activity).clickMenuItem(R.id.statistics);
        AlertDialog dialog = dialog();
        assertEquals("Statistics", title(dialog).toString());
        TableLayout table = (TableLayout) dialog.findViewById(R.id.statisticsTableLayout);
        // 18 rows in all; index 3 is the 25 cent row, 6 the dollar row, 14 the piece count 2 + 1 =
        // 3 with 2.00 + 0.25 = $2.25, 15 the initial amount and 17 the total.
        assertEquals(18, table.getChildCount());
        assertEquals("1 x $0.25 = $0.25", texts(table.getChildAt(3)));
        assertEquals("2 x $1.00 = $2.00", texts(table.getChildAt(6)));
        assertEquals("3 = $2.25", texts(table.getChildAt(14)));
        assertEquals("Initial amount = $0.00", texts(table.getChildAt(15)));
        assertEquals("Total = $2.25", texts(table.getChildAt(17)));
    }

    @Test
    public void aboutShowsTheAppNameAndVersionAndTheStoreButtonOnBothScreens() {
        ActivityController<CounterActivity> counter = launch(CounterActivity.class, null);
        shadowOf(counter.get()).clickMenuItem(R.id.about);
        AlertDialog dialog = dialog();
        assertEquals("Cash Counter 1.0", title(dialog).toString());
        assertEquals("Store", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The Store button opens a market link to the app's own package.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("market://details?id=de.seldania.cashcounter",
                shadowOf(counter.get()).getNextStartedActivity().getDataString());

        // The about dialog is offered on the history screen too.
        shadowOf(counter.get()).clickMenuItem(R.id.history);
        HistoryListActivity history = follow(counter, HistoryListActivity.class);
        shadowOf(history).clickMenuItem(R.id.about);
        assertEquals("Cash Counter 1.0", title(dialog()).toString());
    }

    @Test
    public void changedSettingsTakeEffectBackOnTheCounterScreen() {
        ActivityController<CounterActivity> counter = launch(CounterActivity.class, null);
        CounterActivity activity = counter.get();
        shadowOf(activity).clickMenuItem(R.id.settings);
        CounterPreferenceActivity settings = follow(counter, CounterPreferenceActivity.class);
        ListView list = settings.getListView();

        // Preferences are clicked by list position (1, 3, 4), so changing the order of the
        // settings shifts what these clicks open.
        list.performItemClick(null, 1, 0);
        AlertDialog currencies = dialog();
        // The row is built straight from the adapter, so its check mark and flag image can be read
        // without laying out the dialog.
        View usd = currencies.getListView().getAdapter().getView(0, null, currencies.getListView());
        assertEquals("US Dollar (Preview)", texts(usd));
        assertTrue(((android.widget.Checkable) usd.findViewById(R.id.check)).isChecked());
        assertEquals(R.drawable.usd, shadowOf(((ImageView) usd.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        choose(currencies, 1);
        list.performItemClick(null, 3, 0);
        choose(dialog(), 1);
        list.performItemClick(null, 4, 0);
        assertEquals("EUR", settings().getString("currency_code", null));

        // Even with RESULT_CANCELED the counter takes the new currency, so it rereads the settings
        // on return whatever the result code.
        returnTo(counter, Activity.RESULT_CANCELED, null);
        assertEquals("EUR", activity.counter.getCurrency().getCode());
        assertEquals("1 euro", ((TextView) unit(activity, "eur_1euro")).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rightCurrencySymbolView).getVisibility());
        // If two unit buttons shared one background drawable, pressing one would show the other as
        // pressed too.
        unit(activity, "eur_1euro").setPressed(true);
        assertFalse("each text-only button has a background of its own",
                StateSet.stateSetMatches(new int[] {android.R.attr.state_pressed}, unit(activity, "eur_2euro").getBackground().getState()));
    }

    @Test
    public void theHistoryListsEveryCounterAndATapOpensOne() {
        ActivityController<CounterActivity> counter = twoCountersAndTheHistoryChosen();
        CounterActivity activity = counter.get();
        HistoryListActivity history = follow(counter, HistoryListActivity.class);
        ListView list = history.getListView();
        // The id of the first row is kept so that the counter opened by the tap can be matched to
        // it.
        long first = list.getAdapter().getItemId(0);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.usd, shadowOf(row.findViewById(R.id.flagView).getBackground()).getCreatedFromResId());
        assertEquals("Counter", ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.lastCountView)).getText().length() > 0);
        // Row 0 holds the first counter, still under the default title "Counter" and with its
        // $1.00.
        assertEquals("$1.00 US Dollar", ((TextView) row.findViewById(R.id.amountView)).getText().toString());

        // A tap finishes the history with a result; passing its code and intent back makes the
        // counter load that row's counter.
        shadowOf(list).performItemClick(0);
        assertTrue(history.isFinishing());
        returnTo(counter, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals(first, activity.counter.getId());
        assertEquals("1.00", shown(activity));
    }

    @Test
    public void aLongPressOnAHistoryRowEditsItsTitleOrDeletesIt() {
        CounterActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.history);
        HistoryListActivity history = launch(HistoryListActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).get();
        ListView list = history.getListView();
        // Runs the pending main-thread work so the list has child views before getChildAt(0) is
        // used.
        ShadowLooper.idleMainLooper();

        // The long-press menu has Edit title at index 0 and Delete at index 2.
        list.getChildAt(0).performLongClick();
        AlertDialog menu = dialog();
        assertEquals("Edit title", shadowOf(menu).getAdapter().getItem(0).toString());
        choose(menu, 0);
        AlertDialog edit = dialog();
        ((EditText) shadowOf(edit).getView()).setText("Till 1");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Till 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleView)).getText().toString());

        list.getChildAt(0).performLongClick();
        choose(dialog(), 2);
        AlertDialog confirm = dialog();
        assertEquals("Delete counter", title(confirm).toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The only counter is gone, so the list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theHistoryMenuTotalsEachCurrencyAndDeletesAllAfterConfirming() {
        HistoryListActivity history = follow(twoCountersAndTheHistoryChosen(), HistoryListActivity.class);

        shadowOf(history).clickMenuItem(R.id.statistics);
        AlertDialog statistics = dialog();
        // Totals are summed per currency over all counters: 1.00 + 5.00 = $6.00; the euro has no
        // counter and shows 0.00 with its symbol after the number.
        assertEquals("$6.00 US Dollar", ((TextView) statistics.findViewById(R.id.usdAmountView)).getText().toString());
        assertEquals("0.00\u20ac Euro", ((TextView) statistics.findViewById(R.id.eurAmountView)).getText().toString());

        shadowOf(history).clickMenuItem(R.id.deleteAll);
        AlertDialog confirm = dialog();
        assertEquals("Delete all", title(confirm).toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, history.getListView().getAdapter().getCount());
    }
}
