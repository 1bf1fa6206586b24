/*
 * Base class for the app's Robolectric tests. launch builds an activity through setup and records
 * its controller, and the @After method closes every recorded controller so no screen leaks into
 * the next test. The static helpers find views by id or resource name, read the count view's
 * TextSwitcher children, and feed synthetic touch events for swipes and pinches. They also read
 * the latest dialog and toast from Robolectric's shadows. Helpers that act on dialogs idle the
 * main looper afterwards, so posted work has run before the test asserts.
 */
package de.seldania.cashcounter.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import de.seldania.cashcounter.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a user does: taps, swipes, menus and dialog buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every controller that launch made in this test, closed in launch order after it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume until it is visible, so the
        // returned screen is ready for taps.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    protected CounterActivity launch() {
        return launch(CounterActivity.class, null).get();
    }

    /** Comes back to the counter screen with the result of the screen that it started. */
    protected static void returnTo(ActivityController<CounterActivity> counter, int resultCode, Intent data) {
        // The result is delivered between restart and resume, the order Android keeps for
        // onActivityResult. The counter must first have started a screen for result, because that
        // started intent is the one answered and it is taken from the queue.
        counter.restart();
        shadowOf(counter.get()).receiveResult(shadowOf(counter.get()).getNextStartedActivityForResult().intent,
                resultCode, data);
        counter.resume();
    }

    protected static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static View unit(Activity activity, String unitId) {
        // Looks the id up by resource name, so a unit id such as usd_1dollar maps to the button of
        // that name. getIdentifier gives 0 for an unknown name.
        return activity.findViewById(activity.getResources().getIdentifier(unitId, "id", activity.getPackageName()));
    }

    protected static void tap(Activity activity, String unitId, int times) {
        for (int i = 0; i < times; i++) {
            // Each performClick is one tap, so times 3 counts the unit three times with the
            // current sign and multiplier.
            unit(activity, unitId).performClick();
        }
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The digits and the separator that the count view shows, e.g. "0.00". */
    protected static String shown(CounterActivity activity) {
        // Joins each child's current text in order, the separator child included.
        StringBuilder result = new StringBuilder();
        ViewGroup countView = (ViewGroup) activity.findViewById(R.id.countView);
        for (int i = 0; i < countView.getChildCount(); i++) {
            result.append(text(countView.getChildAt(i)));
        }
        return result.toString();
    }

    protected static CharSequence text(View digit) {
        return ((TextView) ((TextSwitcher) digit).getCurrentView()).getText();
    }

    /** The digit at the given place from the left, the separator left out. */
    protected static View digit(CounterActivity activity, int index) {
        ViewGroup countView = (ViewGroup) activity.findViewById(R.id.countView);
        // Starts at -1 so that the first digit's pre-increment makes it 0. The separator, whose
        // text is ".", fails the first test and so never increments, which means that for 0.00
        // index 2 is the last digit.
        int digits = -1;
        for (int i = 0; i < countView.getChildCount(); i++) {
            if (!".".contentEquals(text(countView.getChildAt(i))) && ++digits == index) {
                return countView.getChildAt(i);
            }
        }
        throw new IllegalArgumentException("no digit " + index);
    }

    /** A vertical swipe on a digit: up for a negative distance, down for a positive one. */
    protected static void swipe(View digit, float distance) {
        // Both events share one down time. The up comes 100 ms later at y 50 plus distance, so a
        // distance of -20 ends at y 30, a move up. No move events come in between.
        long time = SystemClock.uptimeMillis();
        digit.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 50, 0));
        digit.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 10, 50 + distance, 0));
        // Runs whatever the gesture posted, such as a dialog, before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** A two-finger pinch on a digit, spreading (positive) or closing (negative) in steps. */
    protected static void pinch(View digit, int steps, float step) {
        long time = SystemClock.uptimeMillis();
        // The first finger goes down alone. The second then joins with pointer index 1 encoded in
        // the action's index bits, as Android reports a second touch.
        digit.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_DOWN, 1, 100));
        digit.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        for (int i = 1; i <= steps; i++) {
            // Each move puts the second finger one more step from the first. With steps 2 and step
            // 20 the spread goes from 100 to 120, then 140.
            digit.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_MOVE, 2, 100 + i * step));
        }
        // The second finger lifts at the final spread.
        digit.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100 + steps * step));
    }

    private static MotionEvent twoFingers(long time, int action, int pointers, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10;
            // Both fingers share x 10 and are spread only on y, with finger 0 at y 10, so only the
            // vertical distance changes.
            coords[i].y = 10 + i * spread;
        }
        // Passes the pointer count, properties and coordinates. The trailing arguments give meta
        // state, button state, x and y precision 1, device, edge flags, source and flags.
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    protected static AlertDialog dialog() {
        // Idles first so that a dialog posted by the last action is shown. The result is the
        // latest dialog of the test, which may be one already answered, or null when none was
        // shown.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    protected static void press(AlertDialog dialog, int button) {
        // getButton finds the button only once the dialog is showing. The idle then runs the work
        // the click posted.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void choose(AlertDialog dialog, int item) {
        // clickOnItem picks a list item, as when a currency is chosen in the flag dialog.
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
