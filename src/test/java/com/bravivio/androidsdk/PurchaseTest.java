/*
 * Drives purchases through PlatformSDK.Purcase and checks what reaches the game as PurchaseResult
 * or PurchaseFail, cross-checking each transaction with JGGSDK.verifyPurchase against the server's
 * own record. The flows covered are the confirm page for a normal item, refusal without a login,
 * the rewarded ad for AD_GEMS when it is watched, closed early, fails to load or fails to show,
 * and the time gate between purchases. The RewardedAd switches and the clickTimer field are
 * statics shared across tests, so each test sets the ones it needs and the @After method clears
 * the ad switches.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bravivio.androidsdk.dataclasses.TransactionStatus;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.garsaren.sdk.PlatformSDK;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Passed to every purchase as its callback URL; no assertion here reads it back.
     */
    private static final String CALLBACK = "https://callback.example/prod/purchase";

    @After
    public void watchAdsToTheEnd() {
        RewardedAd.closeBeforeReward = false;
        RewardedAd.failToLoad = false;
        RewardedAd.failToShow = false;
    }

    private static void buy(String itemId) {
        // Price, name, image and description are fixed; only the item id differs between the
        // normal item and the ad-paid one.
        PlatformSDK.Purcase(itemId, "Gems", 100, "https://web-cdn-prod.example/gems.png", "A bag of gems", CALLBACK);
    }

    private static JSONObject purchaseResult() throws Exception {
        return new JSONObject(Platform.message("PurchaseResult"));
    }

    static String verify(String transactionId) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // Exactly one listener fires. Success stores the status and failure stores "code:message",
        // such as "404:unknown transaction"; await polls until one of them is set.
        JGGSDK.verifyPurchase(transactionId, (TransactionStatus status) -> answer.set(status.status),
                (JGGError error) -> answer.set(error.statusCode + ":" + error.message));
        return Platform.await(answer::get);
    }

    @Test
    public void purchaseOnTheConfirmPageAnswersUnpaid() throws Exception {
        Platform.startGame();
        Platform.login();
        buy("GEMS");
        Intent confirm = Platform.nextStarted();
        assertTrue(confirm.getStringExtra("uri").startsWith("https://"));
        // Only the presence of the attributionId key is checked, not its value.
        assertTrue(confirm.getStringExtra("uri").contains("/confirm-purchase/?gameId=rp-prd&attributionId="));
        Platform.playPage(confirm);
        JSONObject result = purchaseResult();
        // The page was played without payment, so the game gets success false with the transaction
        // still Created, and the server's status agrees.
        assertEquals(false, result.getBoolean("success"));
        assertEquals("Created", result.getString("status"));
        assertEquals("Created", verify(result.getString("transactionId")));
    }

    @Test
    public void purchaseRefusedByTheServerGivesPurchaseFail() throws Exception {
        Platform.startGame();
        buy("GEMS");
        // Without a login the create call is refused, and the error body's message reaches the
        // game together with its status code.
        assertEquals("401:not logged in", Platform.message("PurchaseFail"));
        assertEquals("404:unknown transaction", verify("T-none"));
        // An id containing a space and an & still has to produce the server's 404 rather than a
        // failed request.
        assertEquals("404:unknown transaction", verify("T 1&x=y"));
    }

    @Test
    public void rewardedAdPaysWhenWatchedAndCancelsWhenClosedEarly() throws Exception {
        Platform.startGame();
        Platform.login();
        buy("AD_GEMS");
        JSONObject paid = purchaseResult();
        assertEquals(true, paid.getBoolean("success"));
        assertEquals("Completed", paid.getString("status"));
        assertEquals("Completed", verify(paid.getString("transactionId")));
        // The ad-paid item is settled by the ad alone: the result is Completed and no confirm page
        // was started.
        assertNull("no confirm page", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        RewardedAd.closeBeforeReward = true;
        // The purchase just taken reset the gate; 1000 ms is the shortest wait that buyAfter shows
        // to be accepted.
        Platform.lastPurchaseAgo(1000);
        buy("AD_GEMS");
        // The three messages are LoginCallback and the two PurchaseResults. purchaseResult takes
        // the last one present, so without this wait it would return the first result at once.
        Platform.await(() -> Platform.messages().size() == 3);
        JSONObject cancelled = purchaseResult();
        assertEquals(false, cancelled.getBoolean("success"));
        assertEquals("user cancelled", cancelled.getString("message"));
    }

    @Test
    public void rewardedAdThatFailsToLoadOrShowGivesPurchaseFail() throws Exception {
        RewardedAd.failToLoad = true;
        Platform.startGame();
        Platform.login();
        buy("AD_GEMS");
        // Load-failure code 3 from RewardedAd reaches the game as "3:" followed by the message.
        assertEquals("3:rewarded ad failed to load", Platform.message("PurchaseFail"));

        RewardedAd.failToLoad = false;
        RewardedAd.failToShow = true;
        Platform.lastPurchaseAgo(1000);
        buy("AD_GEMS");
        // The exact text is awaited because message("PurchaseFail") would find the earlier load
        // failure at once.
        Platform.await(() -> Platform.messages().contains("PurchaseFail: 0:rewarded ad failed to show"));

        RewardedAd.failToShow = false;
        Platform.lastPurchaseAgo(1000);
        buy("AD_GEMS");
        // With both switches off, the ad plays through and the purchase succeeds again.
        assertEquals(true, purchaseResult().getBoolean("success"));
    }

    /** Buys when the last accepted purchase was millis ago; tells whether this one was taken. */
    private static boolean buyAfter(long millis) throws Exception {
        Platform.lastPurchaseAgo(millis);
        buy("GEMS");
        // A taken purchase resets clickTimer to about now, so the elapsed time drops below millis;
        // a refused one leaves clickTimer at now minus millis. With 900 refused, the elapsed time
        // stays at about 900, not below it, which gives false.
        return System.currentTimeMillis() - (long) Platform.getStatic("clickTimer") < millis;
    }

    @Test
    public void purchasesWaitOneSecondOrTwentyWithARewardPending() throws Exception {
        Platform.startGame();
        Platform.login();
        assertFalse(buyAfter(900));
        assertTrue(buyAfter(1000));
        // Consumes the confirm page that the accepted purchase started, so the next nextStarted
        // waits for a new one.
        Platform.nextStarted();

        // A non-empty rewardTransactionId counts as a pending reward, which raises the wait to 20
        // s.
        Platform.setStatic("rewardTransactionId", "T-pending");
        assertFalse(buyAfter(19000));
        assertTrue(buyAfter(20000));
        Platform.nextStarted();
    }
}
