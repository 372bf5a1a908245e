/*
 * Static entry point for a game SDK on Android, and all of its state is static and shared across
 * calls. init records the game and attribution ids and builds the floating-ball menu. login runs a
 * version check, then a login page in WebViewActivity, and on success starts two self-reposting
 * timers on one Handler: a keep-alive check of the access token and a refresh of the menu
 * configuration. makePurchase and makeCredit create a transaction through a network task, then
 * either play a rewarded ad and confirm the reward, or open a confirm page in WebViewActivity.
 * Results go to listeners kept in static fields, so only the latest purchase or credit flow is
 * tracked.
 */
package com.bravivio.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.CreateTransactionResult;
import com.bravivio.androidsdk.dataclasses.GetSdkConfigsResult;
import com.bravivio.androidsdk.dataclasses.KeepOnlineStatusResult;
import com.bravivio.androidsdk.dataclasses.PaymentItem;
import com.bravivio.androidsdk.dataclasses.PurchaseRequest;
import com.bravivio.androidsdk.dataclasses.PurchaseResult;
import com.bravivio.androidsdk.dataclasses.Session;
import com.bravivio.androidsdk.dataclasses.TransactionStatus;
import com.bravivio.androidsdk.dataclasses.VersionCheckResult;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;
import com.bravivio.androidsdk.floatballwidget.menu.MenuLayout;
import com.bravivio.androidsdk.floatballwidget.utils.DensityUtil;
import com.bravivio.androidsdk.floatballwidget.utils.SPUtils;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.networking.tasks.ConfirmRewardTransactionTask;
import com.bravivio.androidsdk.networking.tasks.CreateTransactionTask;
import com.bravivio.androidsdk.networking.tasks.CreateTransactionTaskZ;
import com.bravivio.androidsdk.networking.tasks.GetSdkConfigsTask;
import com.bravivio.androidsdk.networking.tasks.KeepOnlineStatusTask;
import com.bravivio.androidsdk.networking.tasks.VerifyPurchaseTask;
import com.bravivio.androidsdk.networking.tasks.VersionCheckTask;
import com.bravivio.androidsdk.storage.SessionStorage;

public class JGGSDK {
    /**
     * Returned as-is by getVersionCode.
     */
    private static final String VERSION = "1.1.3";
    private static final String TAG = "JGGSDK";

    /**
     * The credit pair holds the makeCredit listeners. The purchase pair holds the makePurchase
     * listeners and is the one the rewarded-ad path reports to; makeCredit hands its listeners to
     * it when its transaction takes that path.
     */
    static ResultListener<PurchaseResult> creditResultListener;
    static ResultListener<JGGError> creditResultListenerOnError;
    static ResultListener<PurchaseResult> purchaseResultListener;
    static ResultListener<JGGError> purchaseResultListenerOnError;

    /**
     * Guards both init overloads and is never reset, so any init after the first only logs an
     * error and changes nothing.
     */
    private static boolean initialized = false;
    private static Context cachedContext;
    /**
     * Null until the login page's callback stores the session's token; the keep-alive and config
     * requests both send this value.
     */
    private static String _accessToken;
    private static String  chatUrl;
    private static String  downloadUrl;
    //公告
    private static String  noticeUrl;
    //设置是否使用应用内打开
    private static boolean chatOpenInApp;
    private static boolean downloadOpenInApp;
    private static boolean noticeInApp;
    private static boolean customerServiceInApp;
    private static boolean isChatItemShow;
    private static boolean isNoticeItemShow;
    /**
     * 5*60*1000 - 20*1000 = 280000 ms, so keep-alive checks run 4 minutes 40 seconds apart.
     */
    private static long delayMillis=5*60*1000-20*1000;
    /**
     * Starts at 30000 ms and is replaced after each successful config fetch by chatSleep seconds
     * times 1000.
     */
    private static long configDelayMillis=30*1000;
    //客服
    private static int customerType = 1;
    /**
     * Created when the class loads, so it posts to the looper of that thread. Both timers post
     * here, which lets login and logout cancel them with removeCallbacks.
     */
    private static Handler timePostHandler = new Handler();
    /**
     * Each run sends one keep-alive request and schedules the next run from the reply, so the gap
     * is counted from the response rather than from the previous post.
     */
    private static Runnable checkATRunnable= new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"提交服务器，查询accesstoken是否存在，存在，保持登录状态，不保存，直接退出");

            ResultListener<KeepOnlineStatusResult> keepOnlineStatusListener = new ResultListener<KeepOnlineStatusResult>() {
                @Override
                public void callback(KeepOnlineStatusResult result) {
                    Log.d(TAG,result.debugString());
                    timePostHandler.postDelayed(checkATRunnable, delayMillis);
                }
            };

            ResultListener<JGGError> errorListener = new ResultListener<JGGError>() {
                @Override
                public void callback(JGGError result) {
                    // Only a 401 reply stops polling and ends the whole process through
                    // System.exit(0); every other error schedules another check after delayMillis.
                    if(result.statusCode == 401)
                    {
                        Log.d(TAG,result.debugString());
                        //踢出用户
                        timePostHandler.removeCallbacks(checkATRunnable);
                        System.exit(0);
                    }
                    else
                    {
                        timePostHandler.postDelayed(checkATRunnable, delayMillis);
                    }
                }
            };
            keepOnlineStatus(_accessToken, keepOnlineStatusListener,errorListener);
        }
    };
    /**
     * Runs getConfig, which posts this runnable again once its request answers.
     */
    private static Runnable configRunnable= new Runnable() {
        @Override
        public void run() {
            getConfig();
        }
    };
    /**
     * Fetches SDK configs with the current token. It applies them to the floating ball, stores the
     * link targets used by the menu click handler, and schedules the next refresh on success or
     * error.
     */
    private static void getConfig(){

        ResultListener<GetSdkConfigsResult> getSdkConfigsResultListener= new ResultListener<GetSdkConfigsResult>() {
            @Override
            public void callback(GetSdkConfigsResult result) {
                // A null result returns before the repost at the end, so no further refresh is
                // scheduled from this reply.
                if (result == null) return;
                // showSdkBtn.android alone decides whether the ball is visible.
                if(result.showSdkBtn.android){
                    FloatBallManager.getInstance().show();
                }else{
                    FloatBallManager.getInstance().hide();
                }
                int[] isShowArray=result.isShow;
                // Chat visibility is first taken from chatMessage >= 0. It is overwritten from
                // isShowArray[3] when the array has all six entries.
                FloatBallManager.getInstance().setChatItemVisibility(result.chatMessage>=0);
                isChatItemShow = isShowArray[3] == 1;
                // A red dot is set only when there is at least one message and the item is marked
                // shown; a count of 0 leaves the existing dot as it is.
                if(result.chatMessage>0&&isChatItemShow){
                    FloatBallManager.getInstance().setChatItemRedDot(true);
                    // The red-dot flags are stored in SPUtils so the click handlers can tell
                    // whether the other item still has an unread dot. They are set here, cleared
                    // when the item's dot is cleared, and wiped by SPUtils.clear.
                    SPUtils.put(mActivity.getApplicationContext(), MenuLayout.SP_IS_SHOW_CHAT_RED, true);
                }
                isNoticeItemShow = isShowArray[5] == 1;
                if(result.noticeMessage>0&&isNoticeItemShow){
                    FloatBallManager.getInstance().setNoticeItemRedDot(true);
                    SPUtils.put(mActivity.getApplicationContext(), MenuLayout.SP_IS_SHOW_NOTICE_RED, true);
                }

                // The full visibility set is applied when the array has an entry for each of the
                // six items.
                if(isShowArray.length>=6){
                    FloatBallManager.getInstance().setSupportItemVisibility(isShowArray[0] == 1);
                    FloatBallManager.getInstance().setAccountItemVisibility(isShowArray[1] == 1);
                    FloatBallManager.getInstance().setCreditItemVisibility(isShowArray[2] == 1);
                    FloatBallManager.getInstance().setChatItemVisibility(isShowArray[3] == 1);
                    FloatBallManager.getInstance().setAPKItemVisibility(isShowArray[4] == 1);
                    FloatBallManager.getInstance().setNoticeItemVisibility(isShowArray[5] == 1);
                }
                //配置刷新时间，单位：秒
                configDelayMillis = result.chatSleep*1000;
                customerType = result.customerService.customerType;
                // The ball's own red point is lit when either the chat item or the notice item
                // qualifies for a dot, and cleared otherwise.
                FloatBallManager.getInstance().showRedPoint((result.chatMessage>0&&isChatItemShow)||(result.noticeMessage>0&&isNoticeItemShow));

                // URLs and in-app flags are read later by the click handler, so a refresh changes
                // where the next click goes.
                chatUrl = result.chatLinks.url;
                chatOpenInApp = result.chatLinks.inApp;
                downloadUrl = result.apkDownload.url;
                downloadOpenInApp = result.apkDownload.inApp;
                customerServiceInApp = result.customerService.inApp;

                noticeUrl = result.noticeLinks.url;
                noticeInApp = result.noticeLinks.inApp;

                // The listener is set again on every refresh; it reads the static fields at click
                // time.
                setFloatBallItemClick();
                timePostHandler.postDelayed(configRunnable, configDelayMillis);
            }
        };
        ResultListener<JGGError> errorListener = new ResultListener<JGGError>() {
            @Override
            public void callback(JGGError result) {

                // A failed fetch retries after the current delay and leaves all stored links and
                // flags unchanged.
                timePostHandler.postDelayed(configRunnable, configDelayMillis);
            }
        };

        getSdkConfigs( _accessToken, getSdkConfigsResultListener, errorListener);

    }
    /**
     * Maps each float-menu position to its action: support, chat, notice, APK download, credit,
     * and account.
     */
    private static void setFloatBallItemClick(){
        FloatBallManager.getInstance().setOnFloatBallClickListener(new FloatBallManager.OnFloatBallItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                switch (position) {
                    //支持
                    case FloatMenu.MENU_SUPPORT:
                        // Picks between the two support pages by the customerType from the latest
                        // config.
                        if(customerType==1){
                            showCustomerSupport(mActivity);
                        }else{
                            showCustomerSupport2(mActivity);
                        }
                        break;
                    //聊天
                    case FloatMenu.MENU_CHAT:

                        if(chatOpenInApp){
                            openLinkInApp(chatUrl);
                        }else{
                            openLinkOutApp(chatUrl);
                        }

                        // After chat opens, its dot is cleared. The ball's red point is turned off
                        // only if the notice item is not both visible and flagged unread in
                        // SPUtils.
                        FloatBallManager.getInstance().setChatItemRedDot(false);
                        if(!(isNoticeItemShow&&SPUtils.get(mActivity.getApplicationContext(),MenuLayout.SP_IS_SHOW_NOTICE_RED,false))){
                            FloatBallManager.getInstance().showRedPoint(false);
                        }

                        break;
                    //公告
                    case FloatMenu.MENU_NOTICE:
                        if(noticeInApp){
                            openLinkInApp(noticeUrl);
                        }else{
                            openLinkOutApp(noticeUrl);
                        }

                        // Same rule as chat, with the roles swapped: the ball's point stays on
                        // while the chat item is visible and still flagged.
                        FloatBallManager.getInstance().setNoticeItemRedDot(false);
                        if(!(isChatItemShow&&SPUtils.get(mActivity.getApplicationContext(),MenuLayout.SP_IS_SHOW_CHAT_RED,false))){
                            FloatBallManager.getInstance().showRedPoint(false);
                        }

                        break;
                    //下载
                    case FloatMenu.MENU_APK:
                        if (downloadOpenInApp){
                            openLinkInApp(downloadUrl);
                        }else{
                            openLinkOutApp(downloadUrl);
                        }

                        break;
                    //充值
                    case FloatMenu.MENU_CREDIT:
                        // Builds a fixed one-product request and runs makeCredit with empty
                        // listeners and isSdkCallback false, which opens the purchase confirm
                        // page.
                        PurchaseRequest request = new PurchaseRequest();
                        request.callbackUrl = "https://callback.example/dev/dummyPurchaseCallback";
                        PaymentItem item = new PaymentItem("CHEAP_STONE", "50 JGG Item", 0, 1, "https://via.placeholder.com/420x320/ff7f7f/333333?text=Cheap Stone", "Very cheap piece of stone");
                        request.products.add(item);
                        makeCredit(request,
                                new ResultListener<PurchaseResult>() {
                                    @Override
                                    public void callback(PurchaseResult result) {
                                    }
                                },
                                new ResultListener<JGGError>() {
                                    @Override
                                    public void callback(JGGError result) {
                                    }
                                },
                                mActivity,
                                false);
                        break;
                    //兑换
                    case FloatMenu.MENU_ACCOUNT:
                        // Same fixed request as the credit item, but isSdkCallback true makes
                        // makeCredit open the SDK callback page with a return button.
                        PurchaseRequest accountRequest = new PurchaseRequest();
                        accountRequest.callbackUrl = "https://callback.example/dev/dummyPurchaseCallback";
                        PaymentItem accountItem = new PaymentItem("CHEAP_STONE", "50 JGG Item", 0, 1, "https://via.placeholder.com/420x320/ff7f7f/333333?text=Cheap Stone", "Very cheap piece of stone");
                        accountRequest.products.add(accountItem);
                        makeCredit(accountRequest,
                                new ResultListener<PurchaseResult>() {
                                    @Override
                                    public void callback(PurchaseResult result) {
                                    }
                                },
                                new ResultListener<JGGError>() {
                                    @Override
                                    public void callback(JGGError result) {
                                    }
                                },
                                mActivity,
                                true);
                        break;
                }
            }
        });
    }

    /**
     * Set by init and added as query parameters to the login, purchase, credit and support URLs.
     */
    public static String gameId;
    public static String attributionId;
    /**
     * The ad unit passed to every RewardedAd this class creates.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * The context ads are built with and shown in. showRewardedVideo casts it to Activity, so it
     * must be an Activity. makePurchase and makeCredit replace it with their own context.
     */
    private static Context adContext;
    /**
     * Set by init; the menu handlers, link openers and in-app support pages build their intents
     * from it.
     */
    private static Activity mActivity;
    public static Context mApplicationContext;
    private static RewardedAd rewardedAd;
    private static Context purchaseContext;
    private static Context creditContext;
    private static ResultListener<Session> sessionResultListener;
    /**
     * An empty string means no reward transaction is pending. The purchase and credit gates
     * compare against it, and it is reset to "" after each rewarded ad closes or fails.
     */
    private static String rewardTransactionId = "";
    private static String rewardAccessToken = "";
    /**
     * Reset to false at each load, set true by onUserEarnedReward, and read when the ad closes to
     * choose between confirming and reporting a cancel.
     */
    private static Boolean rewardCompleted = false;
    /**
     * True while a rewarded transaction waits for an ad; onRewardedAdLoaded shows the ad at once
     * only when this is set.
     */
    private static Boolean showRewardVideo = false;

    //广告视频节流阀
    private static long clickTimer = System.currentTimeMillis() - 10000;

    /**
     * Stops a second load from starting while one is in flight, together with the isLoaded check
     * below.
     */
    private static Boolean rewardLoading = false;
    /**
     * Copied from makeCredit's last call and read when the transaction reply arrives, to pick the
     * page and add the return-button flag.
     */
    private static Boolean issdkcallback = false;

    /**
     * Starts a new RewardedAd load only when none is loading and no loaded ad is available;
     * otherwise it only resets rewardCompleted.
     */
    private static void loadRewardedAd() {
        rewardCompleted = false;
        if (!rewardLoading && (rewardedAd == null || !rewardedAd.isLoaded())) {
            rewardLoading = true;
            rewardedAd = new RewardedAd(adContext, AD_UNIT_ID);
            rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // If a rewarded transaction is waiting, the ad is shown as soon as it loads.
                    // This is how a request made before the ad was ready still plays.
                    if (showRewardVideo) {
                        showRewardedVideo();
                    }
                    rewardLoading = false;
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    rewardLoading = false;
                    // A purchase waiting for this ad hears of the failure, and its gate reopens.
                    if (showRewardVideo) {
                        showRewardVideo = false;
                        rewardTransactionId = "";
                        purchaseResultListenerOnError.callback(new JGGError(errorCode, "rewarded ad failed to load"));
                    }
                }
            });
        }
    }

    /**
     * Tries a load first. If no ad is ready yet, nothing is shown now, and the pending load's
     * onRewardedAdLoaded calls back in because showRewardVideo is still true.
     */
    private static void showRewardedVideo() {
        loadRewardedAd();
        if (rewardedAd.isLoaded()) {
            rewardLoading = false;
            // Cleared before showing, so the next successful load does not replay an ad for the
            // same transaction.
            showRewardVideo = false;
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdClosed() {
                    if (rewardCompleted) {

                        // A reward earned during this showing leads to a server confirmation,
                        // using the token and transaction id saved when the transaction was
                        // created. The result goes to the purchase listeners.
                        ConfirmRewardTransactionTask confirm = new ConfirmRewardTransactionTask(rewardAccessToken, rewardTransactionId, purchaseResultListener, purchaseResultListenerOnError);
                        confirm.execute();
                    } else {
                        // Closing without a reward produces a PurchaseResult that Gson parses from
                        // a fixed literal, with success false and message user cancelled.
                        String s = "{ success = false , transactionId = 'null' , status = 'null' , message = 'user cancelled'}";
                        Gson g = new Gson();
                        PurchaseResult resJson = g.fromJson(s, PurchaseResult.class);
                        // The static listener is cleared before the callback runs, so a callback
                        // that starts a new purchase keeps its newly registered listener.
                        ResultListener<PurchaseResult> listenerInterface = purchaseResultListener;
                        purchaseResultListener = null;
                        purchaseContext = null;
                        listenerInterface.callback(resJson);
                    }
                    // Clearing the id reopens the 1 s gate for purchases and credits, and a fresh
                    // ad load begins for the next rewarded transaction.
                    rewardTransactionId = "";
                    rewardLoading = false;
                    loadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    rewardCompleted = true;
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // The gate reopens and the error is reported, but no new load starts here.
                    rewardTransactionId = "";
                    purchaseResultListenerOnError.callback(new JGGError(errorCode, "rewarded ad failed to show"));
                }
            };
            rewardedAd.show((Activity) adContext, adCallback);
        }
    }

    /**
     * Does not set adContext or preload an ad; the first makePurchase or makeCredit supplies the
     * ad context.
     */
    public static void init(String gameId, String attributionId, Environment environment, Activity activity) {
        if (!initialized) {
            JGGSDK.attributionId = attributionId;
            JGGSDK.gameId = gameId;
            JGGPath.setEnvironment(environment);
            initialized = true;
            mActivity = activity;
            initFloatBall(activity, false, false);

        } else {
            Log.e(TAG, "The SDK should not be initialized twice!");
        }
    }

    /**
     * Also stores the ad context and preloads a rewarded ad, so a later rewarded transaction can
     * often show without waiting.
     */
    public static void init(String gameId, String attributionId,Environment environment,Activity activity, Context context) {
        if (!initialized) {
            JGGSDK.attributionId = attributionId;
            JGGSDK.gameId = gameId;
            JGGPath.setEnvironment(environment);
            adContext = context;
            mActivity = activity;
            loadRewardedAd();
            initialized = true;
            initFloatBall(activity, false, false);
        } else {
            Log.e(TAG, "The SDK should not be initialized twice!");
        }
    }

    /**
     * Stores the listener and context, cancels both timers, then checks the version. If an update
     * is required, it opens updateUrl and finishes the context, which is cast to Activity.
     * Otherwise it opens the login page in WebViewActivity.
     */
    public static void login(ResultListener<Session> sessionResultListener, ResultListener<JGGError> errorResultListener, Context context) {

        JGGSDK.sessionResultListener = sessionResultListener;
        JGGSDK.cachedContext = context;
        JGGSDK.mApplicationContext =cachedContext.getApplicationContext() ;
            //通过Context对象可以获得全局唯一的Application对象，即整个应用的上下文
        timePostHandler.removeCallbacks(checkATRunnable);
        timePostHandler.removeCallbacks(configRunnable);

        ResultListener<VersionCheckResult> verListener = new ResultListener<VersionCheckResult>() {
            @Override
            public void callback(VersionCheckResult result) {
                Log.d(TAG, result.debugString());
                if (result.requireUpdate) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.updateUrl));

                    JGGSDK.cachedContext.startActivity(browserIntent);
                    ((Activity) cachedContext).finish();
                }
                else {
                    Intent i = new Intent(JGGSDK.cachedContext, WebViewActivity.class);
                    Session cachedSession = SessionStorage.getSession(JGGSDK.cachedContext);

                    String uri = JGGPath.loginPage();
                    // For example, with gameId G, attributionId A and a cached token T, the page
                    // address gets /?gameId=G&attributionId=A&accessToken=T appended.
                    uri += String.format("/?%s=%s&%s=%s", "gameId", JGGSDK.gameId, "attributionId", JGGSDK.attributionId);
                    if (cachedSession != null) {
                        uri += "&accessToken=" + cachedSession.accessToken;
                    }

                    i.putExtra("uri", uri);
                    ResultListener<String> callback = new ResultListener<String>() {
                        // The login page returns session JSON. It is parsed, its token drives an
                        // immediate config fetch and both timers, and the session is saved. The
                        // caller is notified, then the listener and context are released.
                        public void callback(String json) {
                            Gson g = new Gson();
                            Session s = g.fromJson(json, Session.class);
                            _accessToken = s.accessToken;
                            //游戏配置，登录后获取
                            getConfig();
                            //设置检查token是否过期的轮训时间
                            timePostHandler.postDelayed(checkATRunnable, delayMillis);
                            timePostHandler.postDelayed(configRunnable,configDelayMillis);
                            SessionStorage.putSession(s, mApplicationContext);
                            ResultListener<Session> listenerInterface = JGGSDK.sessionResultListener;
                            if (listenerInterface != null) {
                                listenerInterface.callback(s);
                            }
                            JGGSDK.sessionResultListener = null;
                            JGGSDK.cachedContext = null;
                        }
                    };
                    i.putExtra("callback", callback);
                    JGGSDK.cachedContext.startActivity(i);
                }
            }
        };
        // Everything above runs from this version-check reply; login itself returns right away.
        checkVersion(cachedContext, verListener, errorResultListener);
    }

    /**
     * && binds tighter than ||. A call passes when 1 s has elapsed since the last accepted call
     * and no reward is pending, or when 20 s have elapsed in any case. For example: accepted at
     * t=0 s, blocked at t=5 s while a reward is pending, accepted again at t=20 s. A rejected call
     * notifies no listener.
     */
    public static void makePurchase(  PurchaseRequest purchaseRequest, ResultListener<PurchaseResult> purchaseResultListener, ResultListener<JGGError> purchaseResultListenerOnError, Context context) {
        if (System.currentTimeMillis() - clickTimer >= 1000 && rewardTransactionId == "" || System.currentTimeMillis() - clickTimer >= 20000 ) {
            clickTimer = System.currentTimeMillis();
            JGGSDK.purchaseResultListener = purchaseResultListener;
            JGGSDK.purchaseResultListenerOnError = purchaseResultListenerOnError;
            JGGSDK.purchaseContext = context;
            // The rewarded ad is shown over the purchasing context.
            adContext = context;
            Session cachedSession = SessionStorage.getSession(context);
            String accessToken = "";
            if (cachedSession != null) {
                accessToken = cachedSession.accessToken;
            }
            String sessionToken = accessToken;
            // sessionToken is an effectively final copy for the inner classes. It is "" when no
            // session is cached, and then the token parameter is left out of the URL.
            CreateTransactionTask create = new CreateTransactionTask(accessToken, purchaseRequest,
                    new ResultListener<CreateTransactionResult>() {
                        @Override
                        public void callback(CreateTransactionResult createResult) {
                            // Saved for ConfirmRewardTransactionTask, which runs only when the ad
                            // closes.
                            rewardAccessToken = sessionToken;
                            Log.d(TAG, createResult.debugString());

                            // A transaction marked Rewarded is paid by watching an ad; any other
                            // status, or none, goes to the web confirm page.
                            if (createResult.status != null && createResult.status.equals("Rewarded")) {
                                showRewardVideo = true;
                                rewardTransactionId = createResult.transactionId;
                                showRewardedVideo();
                            }

                            else {
                                Intent i = new Intent(purchaseContext, WebViewActivity.class);
                                String uri = JGGPath.purchaseConfirmPage();
                                uri += String.format("/?%s=%s&%s=%s", "gameId", JGGSDK.gameId, "attributionId", JGGSDK.attributionId);
                                if (sessionToken != null && !sessionToken.isEmpty()) {
                                    uri += "&accessToken=" + sessionToken;
                                }
                                // The server's transaction id ties the confirm page to this
                                // purchase.
                                uri += "&transactionId=" + createResult.transactionId;

                                i.putExtra("uri", uri);
                                ResultListener<String> callback = new ResultListener<String>() {
                                    public void callback(String json) {
                                        Gson g = new Gson();
                                        PurchaseResult resJson = g.fromJson(json, PurchaseResult.class);

                                        // Cleared before the callback for the same reason as the
                                        // cancel path: a new purchase started from inside the
                                        // callback keeps its own listener.
                                        ResultListener<PurchaseResult> listenerInterface = JGGSDK.purchaseResultListener;
                                        JGGSDK.purchaseResultListener = null;
                                        purchaseContext = null;
                                        listenerInterface.callback(resJson);
                                    }
                                };

                                i.putExtra("callback", callback);
                                purchaseContext.startActivity(i);
                            }


                        }
                    },purchaseResultListenerOnError);
            // Only starts the request; the method returns before any listener runs.
            create.execute();
        }
    }
    /**
     * Shares the throttle, clickTimer and pending-reward check with makePurchase, so a credit
     * blocks a purchase within 1 s and the reverse. It uses CreateTransactionTaskZ and its own
     * listener and context fields.
     */
    private static void makeCredit(  PurchaseRequest purchaseRequest, ResultListener<PurchaseResult> creditResultListener, ResultListener<JGGError> creditResultListenerOnError, Context context, Boolean isSdkCallback) {
        if (System.currentTimeMillis() - clickTimer >= 1000 && rewardTransactionId == "" || System.currentTimeMillis() - clickTimer >= 20000 ) {
            clickTimer = System.currentTimeMillis();
            JGGSDK.creditResultListener = creditResultListener;
            JGGSDK.creditResultListenerOnError = creditResultListenerOnError;
            JGGSDK.creditContext = context;
            JGGSDK.issdkcallback = isSdkCallback;
            adContext = context;
            Session cachedSession = SessionStorage.getSession(context);
            String accessToken = "";
            if (cachedSession != null) {
                accessToken = cachedSession.accessToken;
            }
            String sessionToken = accessToken;
            CreateTransactionTaskZ create = new CreateTransactionTaskZ(accessToken, purchaseRequest,
                    new ResultListener<CreateTransactionResult>() {
                        @Override
                        public void callback(CreateTransactionResult createResult) {
                            rewardAccessToken = sessionToken;
                            Log.d(TAG, createResult.debugString());

                            if (createResult.status != null && createResult.status.equals("Rewarded")) {
                                // Any makePurchase listeners are overwritten here, because the
                                // reward callbacks only report to the purchase pair.
                                JGGSDK.purchaseResultListener = creditResultListener;
                                JGGSDK.purchaseResultListenerOnError = creditResultListenerOnError;
                                showRewardVideo = true;
                                rewardTransactionId = createResult.transactionId;
                                showRewardedVideo();
                            }

                            else {
                                Intent i = new Intent(creditContext, WebViewActivity.class);
                                String uri = JGGPath.purchaseConfirmPage();
                                // With isSdkCallback true, the base becomes the SDK callback page,
                                // and showReturnBtn=1 is appended after the transaction id.
                                if(issdkcallback){
                                    uri= JGGPath.sdkcallbackPage();
                                }
                                uri += String.format("/?%s=%s&%s=%s", "gameId", JGGSDK.gameId, "attributionId", JGGSDK.attributionId);
                                if (sessionToken != null && !sessionToken.isEmpty()) {
                                    uri += "&accessToken=" + sessionToken;
                                }
                                uri += "&transactionId=" + createResult.transactionId;
                                if(issdkcallback){
                                    uri += "&showReturnBtn=1";
                                }
                                i.putExtra("uri", uri);
                                ResultListener<String> callback = new ResultListener<String>() {
                                    public void callback(String json) {
                                        Gson g = new Gson();
                                        PurchaseResult resJson = g.fromJson(json, PurchaseResult.class);

                                        // Clears only creditResultListener before calling it; the
                                        // error listener stays stored.
                                        ResultListener<PurchaseResult> listenerInterface = JGGSDK.creditResultListener;
                                        JGGSDK.creditResultListener = null;
                                        creditContext = null;
                                        listenerInterface.callback(resJson);
                                    }
                                };

                                i.putExtra("callback", callback);
                                creditContext.startActivity(i);
                            }


                        }
                    },creditResultListenerOnError);
            create.execute();
        }
    }

    /**
     * Starts a VerifyPurchaseTask for the id and returns; results arrive through the two
     * listeners.
     */
    public static void verifyPurchase(String transactionId, ResultListener<TransactionStatus> transactionStatusResultListener, ResultListener<JGGError> jggErrorResultListener) {
        VerifyPurchaseTask verify = new VerifyPurchaseTask(transactionId, transactionStatusResultListener, jggErrorResultListener);
        verify.execute();
    }

    /**
     * Stops both timers, deletes the stored session and wipes SPUtils, which also removes the
     * red-dot flags. _accessToken keeps its value.
     */
    public static void logout(Context context) {
        timePostHandler.removeCallbacks(checkATRunnable);
        timePostHandler.removeCallbacks(configRunnable);
        SessionStorage.deleteSession(context);
        SPUtils.clear(context);
    }

    /**
     * Each of these three wrappers creates a new task per call and starts it, so repeated calls
     * send separate requests.
     */
    public static void checkVersion(Context context, ResultListener<VersionCheckResult> onSuccess, ResultListener<JGGError> onError) {
        VersionCheckTask version = new VersionCheckTask(context, onSuccess, onError);
        version.execute();
    }

    public static void keepOnlineStatus(String accessToken, ResultListener<KeepOnlineStatusResult> onSuccess, ResultListener<JGGError> onError) {
        KeepOnlineStatusTask status = new KeepOnlineStatusTask(accessToken, onSuccess, onError);
        status.execute();
    }

    public static void getSdkConfigs(String accessToken, ResultListener<GetSdkConfigsResult> onSuccess, ResultListener<JGGError> onError) {
        GetSdkConfigsTask config = new GetSdkConfigsTask(accessToken, onSuccess, onError);
        config.execute();
    }

    /**
     * Appends gameId and any cached token to the support page. It builds an in-app WebViewActivity
     * intent from mActivity when customerServiceInApp is set, otherwise a browser intent, and
     * starts either one from the given context.
     */
    public static void showCustomerSupport(Context context) {
        String uri = JGGPath.customerSupportPage();
        Session cachedSession = SessionStorage.getSession(context);
        uri += String.format("/?%s=%s", "gameId", gameId);
        if (cachedSession != null) {
            uri += "&accessToken=" + cachedSession.accessToken;
        }

        Intent browserIntent;
        if (customerServiceInApp) {
            browserIntent = new Intent(mActivity, WebViewActivity.class);
            browserIntent.putExtra("uri", uri);
        } else {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }


        context.startActivity(browserIntent);
    }

    /**
     * Same as showCustomerSupport but with the second support page; customerType decides which one
     * the menu uses.
     */
    public static void showCustomerSupport2(Context context) {
        String uri = JGGPath.customerSupportPage2();
        Session cachedSession = SessionStorage.getSession(context);
        uri += String.format("/?%s=%s", "gameId", gameId);
        if (cachedSession != null) {
            uri += "&accessToken=" + cachedSession.accessToken;
        }

        Intent browserIntent;
        if (customerServiceInApp) {
            browserIntent = new Intent(mActivity, WebViewActivity.class);
            browserIntent.putExtra("uri", uri);
        } else {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }

        context.startActivity(browserIntent);
    }

    // Internal function to display a toast.
    private static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String getVersionCode() {
        return VERSION;
    }


    /**
     * Wipes SPUtils first, so stale red-dot flags are cleared. It sizes the ball at 50 dp
     * converted to pixels and docks it at the left center.
     */
    public static void initFloatBall(Activity activity, boolean isShowRed, boolean isShowChat) {
        SPUtils.clear(activity);
        int size = DensityUtil.dip2px(activity, 50);
        FloatBallCfg ballCfg = new FloatBallCfg(size, isShowRed, isShowChat,
                FloatBallCfg.Gravity.LEFT_CENTER);
        FloatBallManager.getInstance().init(activity, ballCfg);
    }
    //添加应用内UI打开
    private static void openLinkInApp(String linkUrl) {
        // Returns silently before init has set mActivity, or when the config gave no URL.
        if (mActivity == null || TextUtils.isEmpty(linkUrl)) {
            return;
        }
        Intent i = new Intent(mActivity, WebViewActivity.class);
        i.putExtra("uri", linkUrl);
        Log.d(TAG, linkUrl);
        mActivity.startActivity(i);
    }
    private static void openLinkOutApp(String linkUrl) {
        // Same guard as openLinkInApp; the URL goes to an ACTION_VIEW intent for an outside app.
        if (mActivity == null || TextUtils.isEmpty(linkUrl)) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        mActivity.startActivity(browserIntent);
    }

    /**
     * These public wrappers pass straight through to the FloatBallManager singleton.
     */
    public static boolean isShowFloatBall() {
        return FloatBallManager.getInstance().isShow();
    }

    public static void showFloatBall() {
        FloatBallManager.getInstance().show();
    }

    public static void showFloatBallFromAttach() {
        FloatBallManager.getInstance().showFromAttach();
    }

    public static void hideFloatBall() {
        FloatBallManager.getInstance().hide();
    }

    public static void hideFloatBallFromAttach() {
        FloatBallManager.getInstance().hideFromAttach(true);
    }

    /**
     * Sets only the ball's red point. The SPUtils flags and item dots are left unchanged, and the
     * next config refresh sets the point again.
     */
    public static void showRedPointFloatBall(boolean isShow) {
        FloatBallManager.getInstance().showRedPoint(isShow);
    }

    /**
     * The next successful config refresh overwrites this, because getConfig sets chat visibility
     * on every result.
     */
    public static void setChatItemVisibility(boolean isShow) {
        FloatBallManager.getInstance().setChatItemVisibility(isShow);
    }
}
