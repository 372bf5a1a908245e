/*
 * Assembles an HttpPost whose body is a JSON object encoded as UTF-8 bytes, optionally with an
 * Authorization header. Callers construct it with an endpoint and either a JSONObject or JSON
 * text, may call addAuthToken, then call build. build reads the token at that moment, so
 * addAuthToken must come before build.
 */
package com.bravivio.androidsdk.networking;

import android.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestBuilder {

    private final String endpoint;
    private final JSONObject json;
    private String authToken;

    public PostRequestBuilder(final String endpoint, final JSONObject json) {
        this.endpoint = endpoint;
        this.json = json;
    }

    /**
     * Text that does not parse as a JSON object becomes an empty object, so malformed input posts
     * {} instead of throwing.
     */
    public PostRequestBuilder(final String endpoint, final String json) {
        this.endpoint = endpoint;
        JSONObject tempJson;
        try {
            tempJson = new JSONObject(json);
        } catch (JSONException ex) {
            tempJson = new JSONObject();
        }
        this.json = tempJson;
    }

    public void addAuthToken(final String authToken) {
        this.authToken = authToken;
    }

    public HttpPost build() {
        final HttpPost httpPost = new HttpPost(endpoint);

        // A null or empty token leaves the header off entirely. Otherwise the token is sent as the
        // raw header value, with no scheme prefix added.
        if (authToken != null && !authToken.isEmpty()) {
            httpPost.addHeader("Authorization", authToken);
        }

        try {
            final HttpEntity entity = new ByteArrayEntity(
                    json.toString().getBytes("UTF-8"));
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a standard charset on Java platforms, so this path is not expected. If it
            // ran, the request would go out with no body.
            Log.e("PostRequestBuilder", ex.getMessage(), ex);
        }

        return httpPost;
    }
}
