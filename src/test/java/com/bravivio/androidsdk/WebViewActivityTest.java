/*
 * Checks how WebViewActivity routes the links its page loads. It first loads the uri extra, sends
 * a link to an .apk file out to another app through ACTION_VIEW, and lets an ordinary link load in
 * place. For a jggsdk: link it passes the text after the scheme to the callback extra and
 * finishes. The WebViewClient is called directly, as a navigation by the page would call it.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.bravivio.androidsdk.callbacks.ResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void pageHandsItsPayloadToTheCallbackAndSendsDownloadsOutside() {
        List<String> received = new ArrayList<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("uri", "https://web-cdn-prod.example/login/?gameId=g")
                .putExtra("callback", (ResultListener<String>) received::add);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // On creation the page loads the uri extra unchanged.
        assertEquals("https://web-cdn-prod.example/login/?gameId=g", shadowOf(activity.myWebView).getLastLoadedUrl());
        WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();

        String apk = "https://web-cdn-prod.example/files/game.apk";
        // true means the activity handled the link itself: the .apk is handed to another app by
        // ACTION_VIEW, and the page stays open.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, apk));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(apk, outside.getDataString());
        assertFalse(activity.isFinishing());

        // false leaves an ordinary link for the WebView to load in place.
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, "https://web-cdn-prod.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "jggsdk:{\"userId\":\"u1\"}"));
        // Everything after the jggsdk: prefix reaches the callback as is, and the activity then
        // finishes.
        assertEquals(List.of("{\"userId\":\"u1\"}"), received);
        assertTrue(activity.isFinishing());
    }
}
