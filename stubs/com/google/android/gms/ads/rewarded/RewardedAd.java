// Stand-in for Google Mobile Ads' rewarded ad (an ad service, not rebuilt here). An ad loads at
// once (the callback is posted to the main looper); show() reports opened, the reward and closed,
// and the ad is used up. With closeBeforeReward set, the viewer closes the ad before the reward;
// with failToLoad or failToShow set, loads fail with no fill (3) or shows with an internal error (0).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    /** Set by a caller to make the viewer close the next ads before their reward. */
    public static boolean closeBeforeReward = false;

    /** Set by a caller to make the next loads fail. */
    public static boolean failToLoad = false;

    /** Set by a caller to make the next shows fail. */
    public static boolean failToShow = false;

    private boolean loaded = false;

    /**
     * Context and ad unit id are ignored here; the library uses the unit id to choose which ad to
     * fetch.
     */
    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failToLoad) {
                callback.onRewardedAdFailedToLoad(3);
                return;
            }
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The activity is ignored and the callbacks run within show, unlike the library, which
     * displays an ad and reports later.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        if (failToShow) {
            callback.onRewardedAdFailedToShow(0);
            return;
        }
        callback.onRewardedAdOpened();
        if (!closeBeforeReward) {
            callback.onUserEarnedReward(new RewardItem() {
            });
        }
        callback.onRewardedAdClosed();
    }
}
