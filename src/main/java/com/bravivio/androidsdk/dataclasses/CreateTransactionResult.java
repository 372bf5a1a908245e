/*
 * The server's answer to creating a transaction; debugString renders it as JSON through Gson.
 */
package com.bravivio.androidsdk.dataclasses;

import com.google.gson.Gson;

public class CreateTransactionResult {
    public String transactionId;
    /** "Rewarded" when the item is paid by watching an ad. */
    public String status;

    public String debugString() {
        return new Gson().toJson(this);
    }
}
