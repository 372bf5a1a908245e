/*
 * A purchase: the callback URL and its products, the list starting empty so items can be added
 * without a null check.
 */
package com.bravivio.androidsdk.dataclasses;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PurchaseRequest {
    public String callbackUrl;
    public List<PaymentItem> products = new ArrayList<>();

    public String debugString() {
        return new Gson().toJson(this);
    }
}
