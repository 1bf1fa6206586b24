/*
 * Declares five callbacks an observer implements to receive billing results: a support check,
 * purchase state and request response per item id, a purchase PendingIntent, and restore
 * completion.
 */
package de.seldania.billing;

import android.app.PendingIntent;

import de.seldania.billing.model.Transaction;

public interface IBillingObserver {
  public void onBillingChecked(boolean supported);

  public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

  public void onTransactionsRestored();

  public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

  public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);
}
