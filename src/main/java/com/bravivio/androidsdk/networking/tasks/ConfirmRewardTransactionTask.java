/*
 * Confirms a reward transaction by POSTing a RewardRequest that holds the transaction id and a
 * derived token, with the caller's access token as Authorization. A 200 reply is decoded as a
 * PurchaseResult. JGGTaskBase drives it: getResponse runs on the background thread and mapResult
 * later on the UI thread.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.PurchaseResult;
import com.bravivio.androidsdk.dataclasses.RewardRequest;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.networking.utilities.Hash;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class ConfirmRewardTransactionTask extends JGGTaskBase<PurchaseResult> {

    /**
     * Its fields are filled inside getResponse rather than in the constructor, so they stay unset
     * until the task runs.
     */
    private final RewardRequest request = new RewardRequest();
    private final String accessToken;
    private final String transactionId;

    public ConfirmRewardTransactionTask(final String accessToken, final String transactionId, final ResultListener<PurchaseResult> callback, final ResultListener<JGGError> onError) {
        super(callback, onError);
        this.accessToken = accessToken;
        this.transactionId = transactionId;
    }

    @Override
    protected CloseableHttpResponse getResponse(final CloseableHttpClient chc) throws IOException {
        Gson gson = new Gson();
        request.transactionId = transactionId;
        // The token is the Hash.md5 result of the transaction id with a fixed suffix appended, so
        // it changes whenever the id changes.
        request.token = Hash.md5(transactionId + "jggsdk");

        PostRequestBuilder b = new PostRequestBuilder(JGGPath.confirmRewardTransaction(), gson.toJson(request));
        b.addAuthToken(accessToken);
        return chc.execute(JGGPath.getApiHost(), b.build());
    }

    @Override
    protected PurchaseResult mapResult(final String body) {
        Gson gson = new Gson();
        // Gson returns null for an empty body, which then reaches the success callback as a null
        // result.
        return gson.fromJson(body, PurchaseResult.class);
    }
}
