package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravivio.androidsdk.storage.SessionStorage;
import com.garsaren.sdk.PlatformSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginPageSessionIsStoredAndGoesToTheGame() throws Exception {
        Activity game = Platform.startGame();
        // Four comma fields: the third is the stored access token and the fourth the game id.
        String[] session = Platform.login().split(",");
        assertEquals(4, session.length);
        assertEquals(SessionStorage.getSession(game).accessToken, session[2]);
        assertEquals(PlatformSDK.GAME_ID, session[3]);

        // The cached token comes back with the next login, which keeps the session.
        PlatformSDK.Login();
        Intent page = Platform.nextStarted();
        assertTrue(page.getStringExtra("uri").endsWith("&accessToken=" + session[2]));
    }

    @Test
    public void failingVersionCheckGivesLoginFail() throws Exception {
        Platform.startGame();
        // Changed after startGame but before Login, so the VersionCheckRequest built afterwards
        // carries the unknown id.
        JGGSDK.gameId = "no-such-game";
        PlatformSDK.Login();
        assertEquals("404:unknown game", Platform.message("LoginFailCallback"));
    }

    @Test
    public void outdatedAppOpensTheUpdateAndEnds() throws Exception {
        Activity game = Platform.startGame();
        // The shadow package info is changed in place, so VersionCheckRequest reads a versionCode
        // of 0.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 0;
        PlatformSDK.Login();
        Intent update = Platform.nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://web-cdn-prod.example/download/rp-prd.apk", update.getDataString());
        assertTrue(game.isFinishing());
    }
}
