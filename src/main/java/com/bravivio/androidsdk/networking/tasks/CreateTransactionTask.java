/*
 * Creates a purchase transaction by serializing the caller's PurchaseRequest with Gson and POSTing
 * it to the create-transaction endpoint, with the access token as the Authorization header. The
 * reply is decoded into a CreateTransactionResult. JGGTaskBase calls getResponse on its background
 * thread, and calls mapResult on the UI thread only when the status is exactly 200.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.CreateTransactionResult;
import com.bravivio.androidsdk.dataclasses.PurchaseRequest;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class CreateTransactionTask extends JGGTaskBase<CreateTransactionResult> {

    private final String accessToken;
    /**
     * The request is held by reference and serialized only when the task runs, so changes the
     * caller makes to it before then are sent.
     */
    private final PurchaseRequest request;

    public CreateTransactionTask(final String accessToken, final PurchaseRequest request, final ResultListener<CreateTransactionResult> callback, final ResultListener<JGGError> onError) {
        super(callback, onError);
        this.accessToken = accessToken;
        this.request = request;
    }

    @Override
    protected CloseableHttpResponse getResponse(final CloseableHttpClient chc) throws IOException {
        Gson gson = new Gson();
        PostRequestBuilder builder = new PostRequestBuilder(JGGPath.createTransactionApi(), gson.toJson(request));
        builder.addAuthToken(accessToken);
        return chc.execute(JGGPath.getApiHost(), builder.build());
    }

    @Override
    protected CreateTransactionResult mapResult(final String body) {
        Gson gson = new Gson();
        return gson.fromJson(body, CreateTransactionResult.class);
    }
}
