/*
 * Routes each navigation in the SDK web view by its URL. A "jggsdk:" URL ends the flow: its
 * payload goes to the result listener and the hosting activity is finished. URLs that look like
 * downloads or new windows go to an external ACTION_VIEW intent, and other non-web schemes are
 * resolved as intents for outside apps. Anything else loads normally in the view.
 */
package com.bravivio.androidsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravivio.androidsdk.callbacks.ResultListener;

import java.net.URISyntaxException;

class JGGWebViewClient extends WebViewClient {
    private Activity activity;
    private ResultListener<String> callback;
    JGGWebViewClient(Activity activity, ResultListener<String> callback) {
        this.activity = activity;
        this.callback = callback;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("JGGWebViewClient", url);
        if (url.startsWith("jggsdk:")) {
            // The prefix is 7 characters, so substring(7) keeps only the payload: "jggsdk:abc"
            // yields "abc". A null callback skips delivery, but the activity still finishes.
            String data = url.substring(7);
            Log.d("JGGWebViewClient", data);
            if (callback != null) {
                callback.callback(data);
            }
            activity.finish();
            return true;
        }
        else if(url.contains("download")||url.contains(".apk")||url.contains("_blank")||url.contains("newwindow")){
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            Log.d("JGGWebViewClient", url);
            return true;
        }
        else if (shouldOverrideUrlLoadingByApp(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private boolean shouldOverrideUrlLoadingByApp(WebView view, String url) {
        // 非 http/https/ftp 链接交给能处理该 scheme 的外部应用打开
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            Intent intent;
            try {
                // A URL that cannot be parsed as an intent URI returns false, so the WebView tries
                // to load it itself.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                return false;
            }
            // Clearing the component and selector means the intent resolves by its action, data
            // and the browsable category, not by a target named inside the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
