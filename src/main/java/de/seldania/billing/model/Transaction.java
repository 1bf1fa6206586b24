/*
 * Pairs a product id with its purchase state. BillingController builds these from the states it
 * keeps on the device.
 */
package de.seldania.billing.model;

/**
 * What the store says of one product: its id and its purchase state.
 */
public class Transaction {
  /**
   * In the store's order: it reports a state as its index here.
   */
  public enum PurchaseState {
    /**
     * Renaming a constant would leave names already kept on the device unreadable by valueOf.
     */
    PURCHASED, CANCELLED, REFUNDED
  }

  public String productId;
  public PurchaseState purchaseState;

  public Transaction(String productId, PurchaseState purchaseState) {
    this.productId = productId;
    this.purchaseState = purchaseState;
  }
}
