/*
 * A FrameLayout holding the logo and, over its top right corner, a red dot a quarter of the ball's
 * size, added through the WindowManager as a window of its own. It keeps isAdded itself, so
 * repeated attach or detach calls are ignored. isMenuShown picks whether a tap calls the manager's
 * openMenu or closeMenu, and it changes only when the ball attaches.
 */
package com.bravivio.androidsdk.floatballwidget.floatball;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.FloatBallUtil;

/**
 * The ball: the logo with a red point in its corner, in a window of its own at the manager's
 * floatballX, floatballY. A tap opens the menu, or closes it when the ball stands above it.
 */
public class FloatBall extends FrameLayout {

    private final FloatBallManager floatBallManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final ImageView mRedPoint;
    /**
     * Mirrors whether this view is on the window; adding a view that is already added would throw,
     * so every attach and detach checks it.
     */
    private boolean isAdded = false;
    private boolean isMenuShown = false;

    public FloatBall(Context context, final FloatBallManager floatBallManager, FloatBallCfg cfg) {
        super(context);
        this.floatBallManager = floatBallManager;
        // false: the ball's window never takes focus, so the back key stays with the game.
        mLayoutParams = FloatBallUtil.getLayoutParams(context, false);
        mLayoutParams.width = cfg.mSize;
        mLayoutParams.height = cfg.mSize;

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.widget_float_button_logo);
        addView(logo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRedPoint = new ImageView(context);
        mRedPoint.setImageResource(R.drawable.widget_float_red_dot);
        // Worked example: a 48 px ball gets a 12 px dot pinned to its top right.
        addView(mRedPoint, new LayoutParams(cfg.mSize / 4, cfg.mSize / 4, Gravity.TOP | Gravity.RIGHT));
        // The dot starts as the config says and later follows showRedPoint.
        showRedPoint(cfg.mIsShowRed);

        // isMenuShown is read at tap time, so the latest attach decides the action.
        setOnClickListener(v -> {
            if (isMenuShown) {
                floatBallManager.closeMenu();
            } else {
                floatBallManager.openMenu();
            }
        });
    }

    /**
     * Puts the ball on the window unless it is there. isMenuShown tells that it goes above the
     * open menu.
     */
    public void attachToWindow(WindowManager windowManager, boolean isMenuShown) {
        if (!isAdded) {
            this.isMenuShown = isMenuShown;
            // The position is read from the manager on every attach, so a changed floatballX or
            // floatballY takes effect the next time the ball goes on the window.
            mLayoutParams.x = floatBallManager.floatballX;
            mLayoutParams.y = floatBallManager.floatballY;
            windowManager.addView(this, mLayoutParams);
            isAdded = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            // removeViewImmediate takes the view off at once, so reset can add it straight back.
            windowManager.removeViewImmediate(this);
            isAdded = false;
        }
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void showRedPoint(boolean isShow) {
        mRedPoint.setVisibility(isShow ? VISIBLE : GONE);
    }
}
