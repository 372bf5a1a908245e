/*
 * Runs one HTTP call per task instance off the main thread and routes the outcome to one of two
 * listeners. doInBackground opens a fresh client, asks the subclass for a response through
 * getResponse, and records the status and body text. onPostExecute then calls mapResult and the
 * success listener, or builds a JGGError. statusCode is the state the two phases share.
 */
package com.bravivio.androidsdk.networking.tasks;

import android.os.AsyncTask;

import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.networking.utilities.JGGHttpUtilities;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

public abstract class JGGTaskBase<T> extends AsyncTask<Void, Void, String> {

    private final ResultListener<T> callback;
    private int statusCode;
    private final ResultListener<JGGError> onError;

    protected JGGTaskBase(final ResultListener<T> callback, final ResultListener<JGGError> onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected final String doInBackground(Void... voids) {
        String ret;
        // The client is closed by try-with-resources on every path, including when getResponse
        // throws.
        try (final CloseableHttpClient chc = HttpClients.createDefault()) {
            final CloseableHttpResponse chr = getResponse(chc);
            // If reading the body throws after this point, the catch block replaces the recorded
            // code with 500.
            statusCode = chr.getStatusLine().getStatusCode();
            ret = EntityUtils.toString(chr.getEntity());
            chr.close();
        } catch (Exception ex) {
            // Local failures are reported as a server error carrying the exception message
            statusCode = 500;
            ret = ex.getMessage();
        }
        return ret;
    }

    @Override
    protected final void onPostExecute(String body) {
        // Only exactly 200 counts as success. For example, a 201 or 204 goes to the error
        // listener, with its body parsed for a message.
        if (statusCode == 200) {
            T obj = mapResult(body);
            callback.callback(obj);
        } else {
            final String message = JGGHttpUtilities.getMessageFromErrorBody(body);
            final JGGError error = new JGGError(statusCode, message);
            onError.callback(error);
        }
    }

    protected abstract CloseableHttpResponse getResponse(CloseableHttpClient chc) throws IOException;

    protected abstract T mapResult(String body);
}
