/*
 * Holds the response codes that BillingController reports to its observers.
 */
package de.seldania.billing;

/**
 * A request to the store; its answer is a response code.
 */
public class BillingRequest {
  public enum ResponseCode {
    RESULT_OK, RESULT_BILLING_UNAVAILABLE
  }
}
