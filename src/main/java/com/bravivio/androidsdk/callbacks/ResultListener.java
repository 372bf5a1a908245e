/*
 * A one-method callback carrying one SDK call's result, of type T, back.
 */
package com.bravivio.androidsdk.callbacks;

import java.io.Serializable;

/**
 * Receives the result of an SDK call. It is Serializable because WebViewActivity gets its
 * listener as an Intent extra.
 */
public interface ResultListener<T> extends Serializable {
    void callback(T data);
}
