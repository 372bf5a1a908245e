package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bravivio.androidsdk.dataclasses.CreateTransactionResult;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveConfigTest {

    private static boolean ballRedPoint() {
        // Child 1 of the ball is the red dot, added after the logo in FloatBall's constructor.
        return ((ViewGroup) FloatBallManager.getInstance().getFloatBall()).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    private static void tap(int item) {
        // A null view is passed; onFloatItemClick hands the code on and then closes the menu,
        // which is not open here.
        FloatBallManager.getInstance().onFloatItemClick(null, item);
    }

    @Test
    public void configShowsTheBallWithItsItemsAndRedDots() throws Exception {
        Activity game = Platform.startGame();
        Platform.loginWithConfig();
        assertTrue(ballRedPoint());

        FloatBallManager.getInstance().getFloatBall().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The config hides the APK item, so no shown copy is found.
        assertNull("APK hidden", FloatBallTest.item(game, R.id.apk_item));
        for (int shown : new int[] {R.id.support_item, R.id.account_item, R.id.credit_item, R.id.chat_item,
                R.id.notice_item, R.id.chat_red_dot, R.id.notice_red_dot}) {
            assertNotNull(FloatBallTest.item(game, shown));
        }
    }

    @Test
    public void menuItemsReachTheirPages() throws Exception {
        Platform.startGame();
        Platform.loginWithConfig();

        tap(FloatMenu.MENU_APK);
        // The APK link comes back as the Intent's data, while the chat link below comes as a "uri"
        // extra.
        assertEquals("https://web-cdn-prod.example/download/rp-prd.apk", Platform.nextStarted().getDataString());

        tap(FloatMenu.MENU_CHAT);
        assertEquals("https://web-cdn-prod.example/chat", Platform.nextStarted().getStringExtra("uri"));
        // The ball's red point stays while the notice is unread and goes once the notice is
        // opened.
        assertTrue("the notice is still unread", ballRedPoint());
        tap(FloatMenu.MENU_NOTICE);
        Intent notice = Platform.nextStarted();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("https://web-cdn-prod.example/notice", notice.getDataString());
        assertFalse(ballRedPoint());

        tap(FloatMenu.MENU_CREDIT);
        Intent topUp = Platform.nextStarted();
        // Playing the confirm-purchase page's link finishes that page's activity.
        assertTrue(topUp.getStringExtra("uri").contains("/confirm-purchase/?gameId=rp-prd"));
        assertTrue(Platform.playPage(topUp).isFinishing());

        Platform.lastPurchaseAgo(1000);
        tap(FloatMenu.MENU_ACCOUNT);
        Intent exchange = Platform.nextStarted();
        assertTrue(exchange.getStringExtra("uri").contains("/sdk-callback/?gameId=rp-prd"));
        assertTrue(exchange.getStringExtra("uri").endsWith("&showReturnBtn=1"));
        assertTrue(Platform.playPage(exchange).isFinishing());
    }

    /** The nth transaction that a rewarded ad pays, once the SDK has it from the server. */
    private static String rewardedTransaction(int nth) throws InterruptedException {
        // Polls the "JGGSDK" log, in order, for results whose status is "Rewarded"; Platform.await
        // keeps calling until an id comes back. Worked example: nth 2 needs two such lines and
        // returns the second one's transactionId.
        return Platform.await(() -> {
            List<String> rewarded = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JGGSDK")) {
                // A plain text match on the quoted word; any log line containing it is parsed as a
                // CreateTransactionResult.
                if (item.msg.contains("\"Rewarded\"")) {
                    rewarded.add(new Gson().fromJson(item.msg, CreateTransactionResult.class).transactionId);
                }
            }
            return rewarded.size() >= nth ? rewarded.get(nth - 1) : null;
        });
    }

    @Test
    public void topUpPaidByARewardedAdReportsToTheMenu() throws Exception {
        Platform.startGame();
        Platform.loginWithConfig();
        // Makes CHEAP_STONE of rp-prd payable by ad; the finally block undoes this and the close
        // flag, so later tests see the defaults.
        Platform.server.setAdPaid("rp-prd", "CHEAP_STONE", true);
        try {
            tap(FloatMenu.MENU_CREDIT);
            String watched = rewardedTransaction(1);
            // The second ad closes before its reward, so that transaction stays "Rewarded" while
            // the first, watched to the end, is "Completed".
            RewardedAd.closeBeforeReward = true;
            Platform.lastPurchaseAgo(1000);
            tap(FloatMenu.MENU_CREDIT);
            assertEquals("Rewarded", PurchaseTest.verify(rewardedTransaction(2)));
            assertEquals("Completed", PurchaseTest.verify(watched));
            assertEquals("the gate reopens", "", Platform.getStatic("rewardTransactionId"));
        } finally {
            Platform.server.setAdPaid("rp-prd", "CHEAP_STONE", false);
            RewardedAd.closeBeforeReward = false;
        }
    }
}
