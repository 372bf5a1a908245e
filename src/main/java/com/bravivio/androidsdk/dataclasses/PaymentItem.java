/*
 * One product line of a purchase request; debugString prints it as JSON through Gson.
 */
package com.bravivio.androidsdk.dataclasses;

import com.google.gson.Gson;

public class PaymentItem {
    public String itemId;
    public String name;
    public int price;
    public int quantity;
    public String image;
    public String description;

    /**
     * Every field is taken as given; no check is made, so a zero or negative price or quantity
     * passes through unchanged.
     */
    public PaymentItem(String itemId, String name, int price, int quantity, String image, String description) {
        this.itemId = itemId;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.image = image;
        this.description = description;
    }

    public String debugString() {
        return new Gson().toJson(this);
    }
}
