/*
 * Checks two networking rules: which host JGGPath picks from a list of candidates, and how
 * JGGHttpUtilities takes a message out of an error body. startGame runs first, so the local
 * PlatformServer and the SDK are up before loginPage picks its host.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.utilities.JGGHttpUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    @Test
    public void hostIsTheFirstThatAnswersOfItsEnvironmentOrTheLastTriedWhenNoneDoes() throws Exception {
        Platform.startGame();
        String login = JGGPath.loginPage();
        assertTrue(login, login.matches("https://(web-cdn-prod|sdk\\.(alpha|beta|gamma)-sdk|mirror-(one|two))\\.example/login"));

        // Slots 4 and 5 belong to the development environment, which no other test uses.
        assertEquals("web-cdn-dev.example",
                JGGPath.getOneOkUrl(List.of("down.invalid", "web-cdn-dev.example", "mirror-one.example"), "https", 4, 0));
        // Neither host answers here, and the test expects the last one in the list back rather
        // than null.
        assertEquals("still-down.invalid",
                JGGPath.getOneOkUrl(List.of("down.invalid", "still-down.invalid"), "https", 5, 1));
    }

    @Test
    public void errorMessageIsTheBodysMessageElseTheBody() {
        assertEquals("not logged in", JGGHttpUtilities.getMessageFromErrorBody("{\"message\":\"not logged in\"}"));
        // A JSON body without a message field and plain text that is not JSON both come back
        // unchanged.
        assertEquals("{\"error\":1}", JGGHttpUtilities.getMessageFromErrorBody("{\"error\":1}"));
        assertEquals("Connection refused", JGGHttpUtilities.getMessageFromErrorBody("Connection refused"));
    }
}
