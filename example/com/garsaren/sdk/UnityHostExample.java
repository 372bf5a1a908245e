/*
 * Drives the SDK the way a Unity game script would, inside a Robolectric test, against a locally
 * started platform server. A bare activity stands in as UnityPlayer.currentActivity, then the
 * PlatformSDK calls run in game order: init, ad id, login, purchase, support page, logout.
 * Messages the SDK sends to the game are read back from ShadowLog under the "Unity" tag, and
 * printed remembers how many have been shown. Each activity the SDK starts while a message is
 * awaited is handed to playPage, which answers it with the link the server gives for that page.
 */
package com.garsaren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravivio.androidsdk.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import platformserver.PlatformServer;

/**
 * The Unity host's part, under Robolectric: a plain game activity calls PlatformSDK as a game
 * script would, against the platform server stand-in, and prints each message the game gets.
 * Where the SDK opens a web page, it plays the page's part: it follows the page's jggsdk: link.
 * The item to buy comes from -Ditem.id, -Ditem.name and -Ditem.price.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Index in the "Unity" log of the first message not yet printed; it only grows, so no message
     * is reported twice across awaitMessage calls.
     */
    private int printed = 0;

    @Test
    public void playTheGame() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The game activity, in place before the first PlatformSDK call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformSDK.Init();
        say("GetADID: " + PlatformSDK.GetADID());

        PlatformSDK.Login();
        awaitMessage("Login");

        // The item falls back to GEMS, "Bag of gems" and 100 when the properties are absent; a
        // non-numeric item.price makes parseInt throw before the purchase starts.
        PlatformSDK.Purcase(System.getProperty("item.id", "GEMS"), System.getProperty("item.name", "Bag of gems"),
                Integer.parseInt(System.getProperty("item.price", "100")), "https://web-cdn-prod.example/gems.png",
                "A bag of gems", "https://callback.example/prod/purchase");
        awaitMessage("Purchase");

        PlatformSDK.ShowCustommerSupport();
        // The support page is not played through playPage: its address is the "uri" extra when
        // present, else the Intent's data, and the page is fetched directly.
        Intent support = opened();
        String page = support.hasExtra("uri") ? support.getStringExtra("uri") : support.getDataString();
        String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // When the body holds no <h1>, nothing matches and the body is printed unchanged.
        say("support page " + page + ": " + html.replaceAll(".*<h1>(.*)</h1>.*", "$1"));

        PlatformSDK.Logout();
        say("logged out");
        server.stop();
    }

    private void say(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Runs the game's main loop until a message through a method starting with method arrives,
     * printing each new one, and plays the part of each page opened meanwhile.
     */
    private void awaitMessage(String method) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds plus looper work, before
        // giving up.
        for (int i = 0; i < 1000; i++) {
            // Runs posted main-thread work, so SDK callbacks and started activities show up.
            shadowOf(Looper.getMainLooper()).idle();
            // A page opened while waiting is played at once, so its link is followed within the
            // same round.
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (page != null) {
                playPage(page);
            }
            boolean arrived = false;
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            for (ShadowLog.LogItem item : messages.subList(printed, messages.size())) {
                say("UnitySendMessage " + item.msg);
                // Only the prefix is checked, so a longer method name that begins with method also
                // counts; every new message of this round is still printed before returning.
                arrived |= item.msg.startsWith("CNSDK." + method);
                printed++;
            }
            if (arrived) {
                return;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("no " + method + " message");
    }

    /** The next activity the SDK opens, waiting for it. */
    private Intent opened() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("nothing opened");
    }

    /**
     * The activity is built from the same Intent so it loads that page, and the first child of its
     * content view is taken to be the WebView.
     */
    private void playPage(Intent intent) throws Exception {
        String uri = intent.getStringExtra("uri");
        say("page " + uri);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Instead of a real page load, the server supplies the jggsdk: link that page would
        // follow, and it goes straight to the WebView client as a tapped link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PlatformServer.pageLink(uri));
    }
}
