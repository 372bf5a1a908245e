/*
 * Static bridge between the Unity game and JGGSDK, and every call runs against
 * UnityPlayer.currentActivity. Results come back asynchronously through
 * UnityPlayer.UnitySendMessage to the "CNSDK" game object, with a separate receiving method for
 * success and failure. GetADID reads a channel string with WalleChannelReader, and both init
 * variants pass it to JGGSDK.init.
 */
package com.garsaren.sdk;

import android.util.Log;

import com.bravivio.androidsdk.Environment;
import com.bravivio.androidsdk.JGGSDK;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.PaymentItem;
import com.bravivio.androidsdk.dataclasses.PurchaseRequest;
import com.bravivio.androidsdk.dataclasses.PurchaseResult;
import com.bravivio.androidsdk.dataclasses.Session;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.meituan.android.walle.WalleChannelReader;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {

    /** The game's id on the platform. */
    public static final String GAME_ID = "rp-prd";
        
    /**
     * Same as Init, except the current activity is passed once instead of twice.
     */
    public static void JustInit(){
        JGGSDK.init(GAME_ID, GetADID(), Environment.PRODUCTION, UnityPlayer.currentActivity);
    }
   

    public static void Init(){
        JGGSDK.init(GAME_ID, GetADID(), Environment.PRODUCTION, UnityPlayer.currentActivity, UnityPlayer.currentActivity);
    }
    /**
     * Reads the channel from the application context of the current Unity activity, so that
     * activity must already exist.
     */
    public static String GetADID(){
        return WalleChannelReader.getChannel(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static void Login() {
        JGGSDK.login(new ResultListener<Session>() {
            @Override
            public void callback(Session data) {
                // Success is sent as "userId,nickname,accessToken,gameId". A receiver that splits
                // on commas assumes none of these fields contains one. The float ball is hidden
                // after sending.
                UnityPlayer.UnitySendMessage("CNSDK", "LoginCallback",
                        data.userId + "," + data.nickname + "," + data.accessToken + "," + data.gameId);
                JGGSDK.hideFloatBallFromAttach();
            }
        }, new ResultListener<JGGError>() {
                    @Override
                    public void callback(JGGError data) {
                        // Failure is sent to LoginFailCallback as "statusCode:message".
                        UnityPlayer.UnitySendMessage("CNSDK", "LoginFailCallback", data.statusCode+":"+ data.message);
                    }
                }, UnityPlayer.currentActivity
        );
    }
    /**
     * Builds a request holding one PaymentItem plus the callback URL, and logs both before passing
     * it to JGGSDK.makePurchase with the current activity.
     */
    public static void Purcase(String itemId, String itemName, int itemPrice, String image, String description,String callbackUrl) {
        PurchaseRequest req = new PurchaseRequest();
        req.callbackUrl=callbackUrl;

        PaymentItem item = new PaymentItem(itemId,itemName, itemPrice, 1, image, description);
        req.products.add(item);

        Log.d("JGG","item: " + item.debugString());
        Log.d("JGG","req " + req.debugString());
        JGGSDK.makePurchase(req, new ResultListener<PurchaseResult>() {
            @Override
            public void callback(PurchaseResult purchaseResult) {
                try {
                    // The result goes out as a JSON string with status, message, transactionId and
                    // success. If building it throws JSONException, PurchaseFail gets "Incorrect
                    // Json" instead.
                    JSONObject obj = new JSONObject().put("status",purchaseResult.status).put("message",purchaseResult.message).put("transactionId",purchaseResult.transactionId).put("success",purchaseResult.success);
                    UnityPlayer.UnitySendMessage("CNSDK", "PurchaseResult", obj.toString());
                } catch (JSONException e) {
                    UnityPlayer.UnitySendMessage("CNSDK", "PurchaseFail", "Incorrect Json");
                }
            }
        }, new ResultListener<JGGError>() {
            @Override
            public void callback(JGGError jggError) {
                // SDK errors reach the same PurchaseFail method as "statusCode:message", so the
                // receiver sees both kinds of failure there.
                UnityPlayer.UnitySendMessage("CNSDK", "PurchaseFail", jggError.statusCode + ":" + jggError.message);
            }
        }, UnityPlayer.currentActivity);
    }
    public static void ShowCustommerSupport() {
        JGGSDK.showCustomerSupport(UnityPlayer.currentActivity);
    }

    public static void Logout() {
        JGGSDK.logout(UnityPlayer.currentActivity);
    }
}
