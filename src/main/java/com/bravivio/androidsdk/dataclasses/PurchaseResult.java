/*
 * The outcome of a purchase as reported back to the caller.
 */
package com.bravivio.androidsdk.dataclasses;

public class PurchaseResult {
    public boolean success;
    public String transactionId;
    public String status;
    public String message;
}
