/*
 * Checks what a logged-in session drives: the support page URLs built with the session's access
 * token, the timers and stored state that Logout clears, and the keep-online check that repeats on
 * the main looper. Each test starts the game and logs in with loginWithConfig, so the live config
 * has arrived before anything is asserted.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;
import com.bravivio.androidsdk.floatballwidget.utils.SPUtils;
import com.bravivio.androidsdk.storage.SessionStorage;
import com.garsaren.sdk.PlatformSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void supportOpensTypeOneFromTheGameAndTheConfiguredTypeFromTheMenu() throws Exception {
        Activity game = Platform.startGame();
        Platform.loginWithConfig();
        String token = SessionStorage.getSession(game).accessToken;

        PlatformSDK.ShowCustommerSupport();
        Intent support = Platform.nextStarted();
        assertEquals(WebViewActivity.class.getName(), support.getComponent().getClassName());
        // The game's support call opens WebViewActivity on game-support, with the session's own
        // access token at the end.
        assertTrue(support.getStringExtra("uri").endsWith("/game-support/?gameId=rp-prd&accessToken=" + token));

        // The float menu's support item opens game-support2 instead, the type the loaded config
        // selects; the view argument is passed as null.
        FloatBallManager.getInstance().onFloatItemClick(null, FloatMenu.MENU_SUPPORT);
        assertTrue(Platform.nextStarted().getStringExtra("uri").endsWith("/game-support2/?gameId=rp-prd&accessToken=" + token));
    }

    @Test
    public void logoutStopsPollingAndForgetsTheSession() throws Exception {
        Activity game = Platform.startGame();
        Platform.loginWithConfig();
        assertTrue(Platform.scheduled("checkATRunnable"));
        // A login with config sets the notice's red-dot flag in SPUtils' storage, and Logout is
        // expected to clear it.
        assertTrue(SPUtils.get(game, "isShowNoticeRed", false));

        PlatformSDK.Logout();
        // Logout takes both the keep-online and the config runnables off the timer handler.
        assertFalse(Platform.scheduled("checkATRunnable"));
        assertFalse(Platform.scheduled("configRunnable"));
        assertNull(SessionStorage.getSession(game));
        assertFalse(SPUtils.get(game, "isShowNoticeRed", false));
    }

    @Test
    public void keepOnlineCheckRunsEvery280SecondsAndSchedulesTheNext() throws Exception {
        Platform.startGame();
        Platform.loginWithConfig();
        // idleFor advances Robolectric's main-looper clock by 280 s and runs whatever falls due,
        // which starts the keep-online request without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(280));
        // The server's online reply is awaited through the SDK's log under the tag JGGSDK.
        Platform.await(() -> ShadowLog.getLogsForTag("JGGSDK").stream().anyMatch(log -> log.msg.equals("{\"status\":\"online\"}")));
        // After running, the check has put itself back on the handler for the next 280 s.
        assertTrue(Platform.scheduled("checkATRunnable"));
    }
}
