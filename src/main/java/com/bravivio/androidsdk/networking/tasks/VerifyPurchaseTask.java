/*
 * Looks up a transaction's status with a GET that carries the transaction id as a parameter and no
 * Authorization header. A 200 reply is decoded into a TransactionStatus.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.TransactionStatus;
import com.bravivio.androidsdk.networking.GetRequestBuilder;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class VerifyPurchaseTask extends JGGTaskBase<TransactionStatus> {

    private final String transactionId;

    public VerifyPurchaseTask(final String transactionId, final ResultListener<TransactionStatus> callback, final ResultListener<JGGError> onError) {
        super(callback, onError);
        this.transactionId = transactionId;
    }

    @Override
    protected CloseableHttpResponse getResponse(final CloseableHttpClient chc) throws IOException {
        final GetRequestBuilder b = new GetRequestBuilder(JGGPath.getTransactionStatusApi());
        // The id is passed through addParam, and no access token is attached, unlike the other
        // transaction tasks.
        b.addParam("transactionId", transactionId);
        return chc.execute(JGGPath.getApiHost(), b.build());
    }

    @Override
    protected TransactionStatus mapResult(final String body) {
        final Gson gson = new Gson();
        // Runs on the UI thread after JGGTaskBase has seen a 200 status. Other statuses never
        // reach here.
        return gson.fromJson(body, TransactionStatus.class);
    }
}
