/*
 * Fetches SDK configuration with an authorised GET and decodes a 200 reply into a
 * GetSdkConfigsResult. Status handling and callback dispatch are done by JGGTaskBase.
 */
package com.bravivio.androidsdk.networking.tasks;

import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.GetSdkConfigsResult;
import com.bravivio.androidsdk.networking.GetRequestBuilder;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.results.JGGError;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;

public class GetSdkConfigsTask extends JGGTaskBase<GetSdkConfigsResult> {

    private String mAccessToken;

    public GetSdkConfigsTask(String accessToken, ResultListener<GetSdkConfigsResult> callback, ResultListener<JGGError> onError) {
        super(callback, onError);
        mAccessToken = accessToken;
    }


    @Override
    protected CloseableHttpResponse getResponse(CloseableHttpClient client) throws IOException {
        GetRequestBuilder b = new GetRequestBuilder(JGGPath.getSdkConfigsApi());
        HttpGet get = b.build();
        // The header is set directly on the built request, so unlike the POST tasks it is added
        // with no null or empty check on the token.
        get.addHeader("Authorization", mAccessToken);
        return client.execute(JGGPath.getApiHost(), get);
    }

    @Override
    protected GetSdkConfigsResult mapResult(String body) {
        Gson gson = new Gson();
        // Decoding happens on the UI thread in onPostExecute, after the status has already been
        // confirmed as 200.
        return gson.fromJson(body, GetSdkConfigsResult.class);
    }
}
