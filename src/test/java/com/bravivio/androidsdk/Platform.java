/*
 * Drives the SDK from the game's side for the tests. startGame starts the local PlatformServer
 * once, resets JGGSDK's static fields by reflection, puts a new activity in
 * UnityPlayer.currentActivity and calls PlatformSDK.Init. Asynchronous results are collected by
 * polling: await idles the Robolectric main looper so posted callbacks run, then checks a supplier
 * until it gives a value that is neither null nor false. A web page is acted out by fetching its
 * HTML from the server and feeding its jggsdk: link to the WebViewActivity's client, and the
 * game's replies are read back from log lines tagged Unity. startGame has to come first in a test,
 * because the login and page helpers rely on the activity and server it sets up.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garsaren.sdk.PlatformSDK;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import platformserver.PlatformServer;

/** The game's side in tests: the server stand-in, a game activity, and the web pages' part. */
final class Platform {

    /**
     * Set by the first startGame and reused for the rest of the run; the server binds one fixed
     * address and port and is never stopped here.
     */
    static PlatformServer server;

    /** Starts the stand-in once, then the SDK on a new game activity as the game does. */
    static Activity startGame() throws Exception {
        if (server == null) {
            server = PlatformServer.start();
        }
        // The SDK's state lives in statics, which outlive a test.
        setStatic("initialized", false);
        // Ten seconds back is past the one-second wait that applies while no reward is pending,
        // which the next line ensures, so a test's first purchase is not held back.
        lastPurchaseAgo(10000);
        setStatic("rewardTransactionId", "");
        setStatic("purchaseResultListener", null);
        setStatic("rewardedAd", null);
        setStatic("rewardLoading", false);
        setStatic("showRewardVideo", false);
        // setup() takes the activity through create, start and resume, so the SDK starts on a
        // running activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init comes after currentActivity is set; StartTest expects the float ball to be built on
        // exactly that activity.
        PlatformSDK.Init();
        return UnityPlayer.currentActivity;
    }

    /**
     * The name must match a static field declared on JGGSDK itself, or NoSuchFieldException is
     * thrown; a value of the wrong type, such as a String for the long-valued clickTimer, fails
     * with IllegalArgumentException.
     */
    static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = JGGSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The purchase gate's clock: the last accepted purchase was millis ago. */
    static void lastPurchaseAgo(long millis) throws ReflectiveOperationException {
        // The gate measures now minus clickTimer: with millis 1000 at a clock of 50000, clickTimer
        // becomes 49000, so the SDK sees 1000 ms since the last accepted purchase.
        setStatic("clickTimer", System.currentTimeMillis() - millis);
    }

    static Object getStatic(String name) throws ReflectiveOperationException {
        Field field = JGGSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Whether the SDK's timer has the named runnable waiting. */
    static boolean scheduled(String runnable) throws ReflectiveOperationException {
        // Both the Handler and the Runnable are read from JGGSDK's statics, so the name must be
        // that of a Runnable field; Handler.hasCallbacks exists only from API 29 on.
        return ((Handler) getStatic("timePostHandler")).hasCallbacks((Runnable) getStatic(runnable));
    }

    /** Runs the main looper until the value is there, while the network works. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds in all, giving the
        // network threads time to answer between rounds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Boolean.FALSE counts as not there yet, so a condition such as isShowFloatBall can be
            // awaited as well as a value.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(10);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }

    static Intent nextStarted() throws InterruptedException {
        // getNextStartedActivity removes the intent it returns and gives null while none has been
        // started, so each call waits for and consumes exactly one started activity.
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens the started web page and plays its part: it loads its jggsdk: link. */
    static WebViewActivity playPage(Intent intent) throws Exception {
        // After setup() the page's WebView has loaded the uri extra and holds the client used
        // below, as WebViewActivityTest checks.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Robolectric's WebView renders nothing and runs no script, so the page's HTML is fetched
        // straight from the server and its jggsdk: link is picked out.
        String link = PlatformServer.pageLink(intent.getStringExtra("uri"));
        assertNotNull("the page's link", link);
        // Handing the link to the client does what a navigation by the page would, and that
        // delivers the payload to the SDK's callback.
        shadowOf(page.myWebView).getWebViewClient().shouldOverrideUrlLoading(page.myWebView, link);
        return page;
    }

    /** The messages the game got, as "method: text". */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Every line is taken to be addressed to CNSDK: dropping that six-character prefix
            // from "CNSDK.LoginCallback: {...}" leaves "LoginCallback: {...}".
            messages.add(item.msg.substring("CNSDK.".length()));
        }
        return messages;
    }

    /** The last message the game got through method, waiting for it. */
    static String message(String method) throws InterruptedException {
        return await(() -> {
            String found = null;
            for (String message : messages()) {
                // Later matches overwrite earlier ones, so the last message of that method wins;
                // until one arrives, found stays null and await keeps waiting.
                if (message.startsWith(method + ": ")) {
                    // Skipping the method name plus two characters drops the ": ", so
                    // "PurchaseFail: 401:not logged in" gives "401:not logged in".
                    found = message.substring(method.length() + 2);
                }
            }
            return found;
        });
    }

    /** Logs in as the game does, the login page issuing a session; gives LoginCallback's text. */
    static String login() throws Exception {
        PlatformSDK.Login();
        // Login starts the login page, and playing that page hands the server's session to the SDK
        // before LoginCallback is awaited.
        playPage(nextStarted());
        return message("LoginCallback");
    }

    /** Logs in and waits for the live config, which shows the ball. */
    static void loginWithConfig() throws Exception {
        login();
        await(JGGSDK::isShowFloatBall);
    }
}
