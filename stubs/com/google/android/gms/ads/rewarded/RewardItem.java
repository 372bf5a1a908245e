// Stand-in for Google Mobile Ads' reward of a rewarded ad (an ad service, not rebuilt here).
package com.google.android.gms.ads.rewarded;

/**
 * Empty here; the library's RewardItem has getType and getAmount.
 */
public interface RewardItem {
}
