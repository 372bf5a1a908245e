/*
 * Keeps one FloatBall and one FloatMenu per process, built by init on an activity's window and
 * driven through the manager afterwards. The views call back into it: the ball opens or closes the
 * menu through openMenu and closeMenu, and the menu reports taps through onFloatItemClick, which
 * hands the item code to the listener and then closes the menu. floatballX and floatballY are
 * shared state that the ball reads each time it attaches. The item setters only pass through to
 * the menu, which owns the items and their red dots.
 */
package com.bravivio.androidsdk.floatballwidget;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.bravivio.androidsdk.floatballwidget.floatball.FloatBall;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;

/**
 * The float ball and its menu on the game's activity window. init comes before any other call.
 */
public class FloatBallManager {

    /**
     * The process-wide instance, created lazily by getInstance; it keeps its views until a later
     * init replaces them.
     */
    private static FloatBallManager sInstance;

    /**
     * Display size in pixels, read once in init.
     */
    public int mScreenWidth, mScreenHeight;
    /** The ball's window position, from the top left. */
    public int floatballX, floatballY;

    private WindowManager mWindowManager;
    private FloatBall floatBall;
    private FloatMenu floatMenu;
    /**
     * Copied from the config in init; the ball's starting y is derived from it.
     */
    private int mBallSize;
    private OnFloatBallItemClickListener mItemClickListener;

    public interface OnFloatBallItemClickListener {
        /** position is the item's code, FloatMenu.MENU_APK (11) to MENU_NOTICE (16). */
        void onClick(View view, int position);
    }

    /**
     * synchronized so two threads can't each create an instance.
     */
    public static synchronized FloatBallManager getInstance() {
        if (sInstance == null) {
            sInstance = new FloatBallManager();
        }
        return sInstance;
    }

    /**
     * Sets up the ball and its menu on the activity's window, the ball not yet shown. The ball
     * stands at the left edge, centred vertically (LEFT_CENTER, the only gravity).
     */
    public void init(Activity activity, FloatBallCfg ballCfg) {
        mWindowManager = activity.getWindowManager();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mBallSize = ballCfg.mSize;
        floatballX = 0;
        // Worked example: a 1080 px tall screen and a 48 px ball give y = (1080 - 48) / 2 = 516.
        floatballY = (mScreenHeight - mBallSize) / 2;
        // Both views hold this manager; the ball reads floatballX and floatballY from it whenever
        // it attaches.
        floatBall = new FloatBall(activity, this, ballCfg);
        floatMenu = new FloatMenu(activity, this, ballCfg);
    }

    public int getBallSize() {
        return mBallSize;
    }

    public FloatBall getFloatBall() {
        return floatBall;
    }

    /**
     * Tells whether the ball is on the window, not whether the menu is open.
     */
    public boolean isShow() {
        return floatBall.isAdded();
    }

    /** Shows the ball, as the live config asks. */
    public void show() {
        showFromAttach();
    }

    /** Takes the ball and its menu off, as the live config asks. */
    public void hide() {
        hideFromAttach(true);
    }

    public void showFromAttach() {
        // false marks the ball as standing without the menu, so its next tap opens the menu;
        // nothing happens when it is already attached.
        floatBall.attachToWindow(mWindowManager, false);
    }

    /** Takes the ball off the window, and the menu too when withMenu is true. */
    public void hideFromAttach(boolean withMenu) {
        if (withMenu) {
            floatMenu.detachFromWindow(mWindowManager);
        }
        // The ball's detach does nothing when it is off the window, so hiding twice is harmless.
        floatBall.detachFromWindow(mWindowManager);
    }

    public void showRedPoint(boolean isShow) {
        floatBall.showRedPoint(isShow);
    }

    public void openMenu() {
        floatMenu.attachToWindow(mWindowManager);
    }

    public void closeMenu() {
        floatMenu.closeMenu();
    }

    /**
     * After the menu has slid in: the menu leaves the window and the ball, when shown, stands
     * alone again.
     */
    public void reset() {
        // Removing and re-adding the ball with false also clears its isMenuShown, so its next tap
        // opens the menu again; a ball that was hidden stays hidden.
        floatMenu.detachFromWindow(mWindowManager);
        if (floatBall.isAdded()) {
            floatBall.detachFromWindow(mWindowManager);
            floatBall.attachToWindow(mWindowManager, false);
        }
    }

    public void setOnFloatBallClickListener(OnFloatBallItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** A menu item was tapped: its code goes to the listener and the menu closes. */
    public void onFloatItemClick(View view, int position) {
        // With no listener the tap is dropped, but the menu still closes.
        if (mItemClickListener != null) {
            mItemClickListener.onClick(view, position);
        }
        closeMenu();
    }

    /**
     * Each setter below passes straight to the menu.
     */
    public void setChatItemVisibility(boolean isShow) {
        floatMenu.setChatItemVisibility(isShow);
    }

    public void setChatItemRedDot(boolean isShow) {
        floatMenu.setChatItemRedDot(isShow);
    }

    public void setSupportItemVisibility(boolean isShow) {
        floatMenu.setSupportItemVisibility(isShow);
    }

    public void setAccountItemVisibility(boolean isShow) {
        floatMenu.setAccountItemVisibility(isShow);
    }

    public void setCreditItemVisibility(boolean isShow) {
        floatMenu.setCreditItemVisibility(isShow);
    }

    public void setAPKItemVisibility(boolean isShow) {
        floatMenu.setAPKItemVisibility(isShow);
    }

    public void setNoticeItemVisibility(boolean isShow) {
        floatMenu.setNoticeItemVisibility(isShow);
    }

    public void setNoticeItemRedDot(boolean isShow) {
        floatMenu.setNoticeItemRedDot(isShow);
    }
}
