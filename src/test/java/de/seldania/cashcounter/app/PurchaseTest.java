/*
 * Checks the demo limit and the billing flow end to end. Before a launch a test may set
 * MarketBillingService state: setPurchaseState gives a product a state index for the restore, and
 * setBillingSupported switches billing off. currencyChoices opens the flag dialog and reads its
 * item labels. stored reads what BillingController kept on the device.
 */
package de.seldania.cashcounter.app;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;

import de.seldania.billing.BillingController;
import de.seldania.billing.model.Transaction;
import de.seldania.cashcounter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo limit of currencies not owned, and purchases through the store's stand-in.
 */
public class PurchaseTest extends AppTest {

    private static String[] currencyChoices(CounterActivity activity) {
        // Tapping the flag opens the currency dialog, and dialog() idles and returns it.
        tap(activity, R.id.flagView);
        CharSequence[] items = shadowOf(dialog()).getItems();
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i].toString();
        }
        return result;
    }

    /** The purchase state kept on the device for a product, or null. */
    private static Transaction.PurchaseState stored(CounterActivity activity, String productId) {
        for (Transaction transaction : BillingController.getTransactions(activity)) {
            if (transaction.productId.equals(productId)) {
                return transaction.purchaseState;
            }
        }
        return null;
    }

    @Test
    public void pastTwentyUnitsOfACurrencyNotOwnedThePurchaseDialogOpens() {
        CounterActivity activity = launch();
        tap(activity, R.id.multiplyWith10Button);
        // Three $1 taps at ×10 would make 30 units. Past 20 units of a currency not owned, the
        // third tap is refused and the purchase dialog opens, leaving 20.00.
        tap(activity, "usd_1dollar", 3);

        AlertDialog dialog = dialog();
        assertEquals("US Dollar", title(dialog).toString());
        assertEquals("20.00", shown(activity));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button hands the store's intent sender to the activity. send runs it, so
        // the store's purchase activity is the next one started.
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarketBillingService.ACTION_PURCHASE, purchase.getAction());
        assertEquals("de.seldania.currency.usd", purchase.getStringExtra("productId"));
        // Starting a purchase keeps no transaction; entries are written during restore.
        assertNull(stored(activity, "de.seldania.currency.usd"));

        tap(activity, "usd_1dollar", 1);
        // Declining when the limit is hit again clears the counter to zero units.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0.00", shown(activity));
        assertEquals(0, activity.counter.getTotalUnitCount());
        // The currency stays marked as a preview while it is not owned.
        assertEquals("US Dollar (Preview)", currencyChoices(activity)[0]);
    }

    @Test
    public void aRestoredPurchaseOwnsItsCurrencyAndIsKeptOnTheDevice() {
        // State index 0 is PURCHASED.
        MarketBillingService.setPurchaseState("de.seldania.currency.gbp", 0);
        CounterActivity activity = launch();
        assertTrue(ShadowToast.showedToast("Restoring purchases"));

        // Owned after the restore, the pound at index 4 shows no preview suffix.
        assertEquals("British Pound", currencyChoices(activity)[4]);
        choose(dialog(), 4);
        tap(activity, R.id.multiplyWith10Button);
        // 30 units pass here because the currency is owned.
        tap(activity, "gbp_1pound", 3);
        assertEquals("30.00", shown(activity));

        assertEquals(Transaction.PurchaseState.PURCHASED, stored(activity, "de.seldania.currency.gbp"));
    }

    @Test
    public void aPurchaseStateOtherThanPurchasedUnlocksNothing() {
        // Index 2 is REFUNDED. It is kept on the device, yet the yen stays a preview.
        MarketBillingService.setPurchaseState("de.seldania.currency.jpy", 2);
        CounterActivity activity = launch();

        assertEquals(Transaction.PurchaseState.REFUNDED, stored(activity, "de.seldania.currency.jpy"));
        assertEquals("Japanese Yen (Preview)", currencyChoices(activity)[3]);
    }

    @Test
    public void transactionsAreRestoredOncePerScreen() {
        CounterActivity activity = launch();
        int toasts = ShadowToast.shownToastCount();

        // A second billing check after launch shows no further toast, so the restore is not run
        // again.
        BillingController.checkBillingSupported(activity);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutBillingADialogSaysSoAndNothingIsRestored() {
        MarketBillingService.setBillingSupported(false);
        try {
            launch();
            assertEquals("Purchases unavailable", title(dialog()).toString());
            assertFalse(ShadowToast.showedToast("Restoring purchases"));
        } finally {
            // Switched back in finally so that later tests run with billing on.
            MarketBillingService.setBillingSupported(true);
        }
    }
}
