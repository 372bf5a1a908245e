/*
 * POSTs a VersionCheckRequest built from an Android Context to the check-version endpoint, with no
 * Authorization header. A 200 reply is decoded as a VersionCheckResult through JGGTaskBase.
 */
package com.bravivio.androidsdk.networking.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.VersionCheckRequest;
import com.bravivio.androidsdk.dataclasses.VersionCheckResult;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class VersionCheckTask extends JGGTaskBase<VersionCheckResult> {

    private final VersionCheckRequest request;

    public VersionCheckTask(final Context context, final ResultListener<VersionCheckResult> listener, final ResultListener<JGGError> onError) {
        super(listener, onError);
        // The request is built in the constructor, on the caller's thread, so whatever it reads
        // from the Context is gathered before the task executes.
        this.request = new VersionCheckRequest(context);
    }

    @Override
    protected CloseableHttpResponse getResponse(final CloseableHttpClient chc) throws IOException {
        Gson gson = new Gson();
        final PostRequestBuilder b = new PostRequestBuilder(JGGPath.checkVersionApi(), gson.toJson(request));
        return chc.execute(JGGPath.getApiHost(), b.build());
    }

    @Override
    protected VersionCheckResult mapResult(final String body) {
        Gson gson = new Gson();
        // Other statuses bypass this method and reach the error listener, with a message taken
        // from the body.
        return gson.fromJson(body, VersionCheckResult.class);
    }
}
