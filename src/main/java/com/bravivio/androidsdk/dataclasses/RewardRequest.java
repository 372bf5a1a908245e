/*
 * The body sent to claim the reward for a transaction.
 */
package com.bravivio.androidsdk.dataclasses;

public class RewardRequest {
    public String transactionId;
    /** md5(transactionId + "jggsdk"). */
    public String token;
}
