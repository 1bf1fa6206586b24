/*
 * Base observer bound to one activity. It records the end of a restore in a flag that callers read
 * through isTransactionsRestored. It launches the purchase screen's intent sender from that
 * activity and logs a failure instead of throwing it. Subclasses supply the remaining callbacks.
 */
package de.seldania.billing.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.util.Log;

import de.seldania.billing.IBillingObserver;

/**
 * Remembers that the transactions were restored, and starts the store's purchase screen from its
 * activity.
 */
public abstract class AbstractBillingObserver implements IBillingObserver {
  private static final String TAG = "AbstractBillingObserver";

  protected Activity activity;

  /**
   * Never reset, so once any restore has ended it stays true for this observer's lifetime.
   */
  private boolean transactionsRestored = false;

  public AbstractBillingObserver(Activity activity) {
    this.activity = activity;
  }

  public boolean isTransactionsRestored() {
    return transactionsRestored;
  }

  public void onTransactionsRestored() {
    transactionsRestored = true;
  }

  public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
    try {
      activity.startIntentSender(purchaseIntent.getIntentSender(), null, 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Log.e(TAG, "The purchase screen of " + itemId + " could not be started.", e);
    }
  }
}
