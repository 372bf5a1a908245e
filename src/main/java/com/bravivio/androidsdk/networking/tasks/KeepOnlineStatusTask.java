/*
 * Sends a keep-online ping by POSTing a KeepOnlineStatusRequest built from the access token. A 200
 * reply is decoded as a KeepOnlineStatusResult, and JGGTaskBase handles threading and error
 * dispatch.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.KeepOnlineStatusRequest;
import com.bravivio.androidsdk.dataclasses.KeepOnlineStatusResult;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.PostRequestBuilder;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class KeepOnlineStatusTask extends JGGTaskBase<KeepOnlineStatusResult> {

    private final KeepOnlineStatusRequest request;

    public KeepOnlineStatusTask(final String accessToken, final ResultListener<KeepOnlineStatusResult> callback, final ResultListener<JGGError> onError) {
        super(callback, onError);
        // The access token goes into the request object at construction rather than into an
        // Authorization header. getResponse never calls addAuthToken.
        this.request = new KeepOnlineStatusRequest(accessToken);
    }

    @Override
    protected CloseableHttpResponse getResponse(final CloseableHttpClient chc) throws IOException {
        final Gson gson = new Gson();
        final PostRequestBuilder b = new PostRequestBuilder(JGGPath.keepOnlineStatusApi(), gson.toJson(request));
        return chc.execute(JGGPath.getApiHost(), b.build());
    }

    @Override
    protected KeepOnlineStatusResult mapResult(final String body) {
        Gson gson = new Gson();
        // This is called only after a 200 status. An empty body makes Gson return null, which
        // reaches the callback unchanged.
        return gson.fromJson(body, KeepOnlineStatusResult.class);
    }
}
