/*
 * A transaction's identifier paired with its current status string.
 */
package com.bravivio.androidsdk.dataclasses;

public class TransactionStatus {
    public String transactionId;
    public String status;
}
