/*
 * Stand-in for the device's store app and its billing service, which are not rebuilt here.
 * It holds just what de.seldania.billing.BillingController calls. It answers unpaid: billing is
 * supported, a purchase request gives back a purchase intent but no payment is ever made, and a
 * restore finds nothing, unless a test's own call has set a product's purchase state.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class MarketBillingService {
  public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

  private static boolean billingSupported = true;

  /**
   * Product id to purchase state (0 purchased, 1 cancelled, 2 refunded).
   */
  private static final Map<String, Integer> purchaseStates = new HashMap<String, Integer>();

  private MarketBillingService() {
  }

  public static boolean isBillingSupported() {
    return billingSupported;
  }

  /**
   * The intent of the purchase screen, or null when billing is not supported.
   */
  public static PendingIntent requestPurchase(Context context, String productId) {
    if (!billingSupported) {
      return null;
    }
    Intent intent = new Intent(ACTION_PURCHASE).putExtra("productId", productId);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  public static Map<String, Integer> restoreTransactions() {
    return new HashMap<String, Integer>(purchaseStates);
  }

  /** For tests only. */
  public static void setBillingSupported(boolean supported) {
    billingSupported = supported;
  }

  /** For tests only. */
  public static void setPurchaseState(String productId, int state) {
    purchaseStates.put(productId, state);
  }
}
