/*
 * Passes the store's billing answers on to the registered observers. Each public method asks
 * MarketBillingService once and tells every observer the answer, in the order they registered. All
 * state is static: the observer set, and a private preferences file that maps each product id to
 * the name of its purchase state. restoreTransactions writes that file and getTransactions reads
 * it back, so getTransactions returns what earlier restores have kept.
 */
package de.seldania.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.MarketBillingService;

import de.seldania.billing.model.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks the store and tells the registered observers its answers. Every transaction it learns of
 * is kept on the device, so that getTransactions answers before the store is asked again.
 */
public class BillingController {
  /**
   * Name of the preferences file. Its keys are product ids and its values are PurchaseState names.
   */
  private static final String TRANSACTIONS = "de.seldania.billing.transactions";

  /**
   * A LinkedHashSet tells observers in the order they registered and keeps an observer registered
   * twice only once. Because the set is static it outlives any one activity, and an observer stays
   * in it until it is unregistered.
   */
  private static final Set<IBillingObserver> observers = new LinkedHashSet<IBillingObserver>();

  private BillingController() {
  }

  public static void registerObserver(IBillingObserver observer) {
    observers.add(observer);
  }

  public static void unregisterObserver(IBillingObserver observer) {
    observers.remove(observer);
  }

  /**
   * A copy, so that an observer may unregister while it is told something.
   */
  private static List<IBillingObserver> getObservers() {
    return new ArrayList<IBillingObserver>(observers);
  }

  public static void checkBillingSupported(Context context) {
    boolean supported = MarketBillingService.isBillingSupported();
    for (IBillingObserver observer : getObservers()) {
      observer.onBillingChecked(supported);
    }
  }

  /**
   * The store answers with the intent of its purchase screen, which the observers are handed to
   * start. The store here sends no notification to confirm, so confirm changes nothing.
   */
  public static void requestPurchase(Context context, String itemId, boolean confirm) {
    PendingIntent purchaseIntent = MarketBillingService.requestPurchase(context, itemId);
    // A null intent is read as billing being unavailable. Observers then get only that code and no
    // onPurchaseIntent call.
    BillingRequest.ResponseCode response = purchaseIntent != null ? BillingRequest.ResponseCode.RESULT_OK
        : BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE;
    for (IBillingObserver observer : getObservers()) {
      observer.onRequestPurchaseResponse(itemId, response);
      if (purchaseIntent != null) {
        observer.onPurchaseIntent(itemId, purchaseIntent);
      }
    }
  }

  /**
   * Each past transaction that the store reports is kept and told as a change of purchase state,
   * then the end of the restore.
   */
  public static void restoreTransactions(Context context) {
    for (Map.Entry<String, Integer> e : MarketBillingService.restoreTransactions().entrySet()) {
      // The store reports a state as an index into PurchaseState, so 2 gives REFUNDED. An index
      // past the enum's end throws ArrayIndexOutOfBoundsException.
      Transaction.PurchaseState state = Transaction.PurchaseState.values()[e.getValue()];
      // commit writes at once, so an observer that calls getTransactions below already sees this
      // state. A later restore overwrites the same key.
      getStore(context).edit().putString(e.getKey(), state.name()).commit();
      for (IBillingObserver observer : getObservers()) {
        observer.onPurchaseStateChanged(e.getKey(), state);
      }
    }
    // Sent once after all entries, and also when the store reports none, so observers can take it
    // as the end of the restore.
    for (IBillingObserver observer : getObservers()) {
      observer.onTransactionsRestored();
    }
  }

  public static List<Transaction> getTransactions(Context context) {
    List<Transaction> result = new ArrayList<Transaction>();
    for (Map.Entry<String, ?> e : getStore(context).getAll().entrySet()) {
      // Each value is a state name written by restoreTransactions, and valueOf turns it back into
      // the enum. The list follows the order of getAll's map.
      result.add(new Transaction(e.getKey(), Transaction.PurchaseState.valueOf((String) e.getValue())));
    }
    return result;
  }

  private static SharedPreferences getStore(Context context) {
    return context.getSharedPreferences(TRANSACTIONS, Context.MODE_PRIVATE);
  }
}
