/*
 * Menu window shown when the float ball opens: a strip as wide as the screen, added straight to
 * the WindowManager. attachToWindow picks a side from the ball's x with computeMenuLayout and
 * aligns the icon and the MenuLayout arc with refreshPathMenu. It then starts the expand switch
 * and re-attaches the float ball after the base duration. Releases, outside touches and the back
 * key collapse or close it, and detachFromWindow switches instantly before removing the view.
 * FloatBallManager supplies screen width, ball position and ball size, and the item setters just
 * forward to MenuLayout.
 */
package com.bravivio.androidsdk.floatballwidget.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.FloatBallUtil;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;

/**
 * <p>
 * 悬浮球展开后显示的悬浮菜单
 * </p>
 */
public class FloatMenu extends FrameLayout {
    public static final int MENU_CHAT = 12; //开服聊天室
    public static final int MENU_CREDIT = 13;//礼包码
    public static final int MENU_ACCOUNT = 14;//变更账号
    public static final int MENU_SUPPORT = 15;//客服
    public static final int MENU_NOTICE = 16;//系统公告
    public static final int MENU_APK = 11;//APK

    /**
     * mSize is taken from the screen width, so the window always spans the full width. mBallSize
     * sizes the centre icon.
     */
    private int mSize, mBallSize;// 菜单宽度和悬浮球尺寸
    /**
     * Passed to MenuLayout.switchState, and also used as the delay in milliseconds before the
     * float ball is re-attached.
     */
    private int mDuration = 250;//子按钮移动时间基数
    private ImageView mIconView;//主按钮View
    private MenuLayout mMenuLayout;//子按钮集合
    private WindowManager.LayoutParams mLayoutParams;

	//悬浮菜单相关变量
    private FloatBallManager floatBallManager;
    private FloatBallCfg ballCfg;
    /**
     * Side chosen by the last computeMenuLayout call; toggle reuses it whenever it asks MenuLayout
     * to switch state.
     */
    private int mPosition;

    /**
     * Guards attach and detach, so the view is never added to or removed from the WindowManager
     * twice.
     */
    private boolean isAdded = false;
    //按下back键,退出开关
    private boolean mListenBackEvent = true;

    public FloatMenu(Context context, final FloatBallManager floatBallManager, FloatBallCfg ballCfg) {
        super(context);

        this.floatBallManager = floatBallManager;
        this.ballCfg = ballCfg;
        // Set before init, because init copies it into the window width.
        mSize = floatBallManager.mScreenWidth;
        init(context);
    }

    private void initLayoutParams(Context context) {
        mLayoutParams = FloatBallUtil.getLayoutParams(context, mListenBackEvent);
    }

    public void removeViewTreeObserver(final ViewTreeObserver.OnGlobalLayoutListener victim) {
        // Uses the older method name below API 16. toggle calls this so its one-shot layout
        // listener fires only once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeGlobalOnLayoutListener(victim);
        } else {
            getViewTreeObserver().removeOnGlobalLayoutListener(victim);
        }
    }


    /**
     * Collapses an expanded menu on release, cancel or an outside touch. It always returns false,
     * so no touch is consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                if (mMenuLayout.isExpanded()) {
                    toggle(mDuration);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        return false;
    }

    public void attachToWindow(final WindowManager windowManager) {
        if (!isAdded) {
            mLayoutParams.x = floatBallManager.floatballX;
            mLayoutParams.y = floatBallManager.floatballY - mSize / 2;
            // The x and y written above are overwritten here, since computeMenuLayout sets the
            // final window position.
            mPosition = computeMenuLayout(mLayoutParams);
            refreshPathMenu(mPosition);

            // Runs before addView, while the width is still 0, so the switch waits for the first
            // global layout.
            toggle(mDuration);
            windowManager.addView(this, mLayoutParams);

            // After mDuration ms, the float ball window is removed and added again, with true
            // passed to its attachToWindow.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatBallManager.getFloatBall().detachFromWindow(windowManager);
                    floatBallManager.getFloatBall().attachToWindow(windowManager, true);
                }
            }, mDuration);

            isAdded = true;
        }
    }

	/**
	 * 从窗体移除
	 */
    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            // A duration of 0 acts only when the menu is expanded, switching with no animation
            // before the view leaves the window.
            toggle(0);
            mMenuLayout.setVisibility(View.GONE);
            // Views from an Activity context are taken out synchronously with removeViewImmediate;
            // others use removeView.
            if (getContext() instanceof Activity) {
                windowManager.removeViewImmediate(this);
            } else {
                windowManager.removeView(this);
            }
            isAdded = false;
        }
    }

    /**
     * 初始化悬浮菜单按钮对应Layout
     */
    private void addMenuLayout(Context context) {
        mMenuLayout = new MenuLayout(context, floatBallManager, ballCfg);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mMenuLayout, lp);
        // Starts INVISIBLE; toggle makes it VISIBLE before the first switch.
        mMenuLayout.setVisibility(View.INVISIBLE);
    }

    private void addControlLayout(Context context) {
        mIconView = new ImageView(context);
        mIconView.setImageDrawable(getResources().getDrawable(R.drawable.widget_float_button_logo));
        // Sized from mBallSize, so init must set that value before calling this.
        FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(mBallSize, mBallSize);
        addView(mIconView, subLp);
    }

    private void init(Context context) {
        // Order matters: the layout params must exist before their height and width are written,
        // and mBallSize must be read before the icon is sized.
        initLayoutParams(context);
        mBallSize = floatBallManager.getBallSize();
        // The window height is the configured ball size and the width is the screen width.
        mLayoutParams.height = ballCfg.mSize;
        mLayoutParams.width = mSize;
        addMenuLayout(context);

        addControlLayout(context);
        if (mListenBackEvent) {
            this.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    final int action = event.getAction();
                    if (action == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_BACK) {
                       // A back key-down is handed to the manager's closeMenu and consumed. Other
                       // keys pass through.
                       floatBallManager.closeMenu();
                        return true;
                    }
                    return false;
                }
            });
            // Lets the view take focus, so it can receive the key events this listener handles.
            this.setFocusableInTouchMode(true);
        }
    }

    public void setChatItemVisibility(boolean isShow) {
        mMenuLayout.setChatItemVisibility(isShow);
    }

    public void setChatItemRedDot(boolean isShow) {
        mMenuLayout.setChatItemRedDot(isShow);
    }

    public void setSupportItemVisibility(boolean isShow) {
        mMenuLayout.setSupportItemVisibility(isShow);
    }

    public void setAccountItemVisibility(boolean isShow) {
        mMenuLayout.setAccountItemVisibility(isShow);
    }

    public void setCreditItemVisibility(boolean isShow) {
        mMenuLayout.setCreditItemVisibility(isShow);
    }

    public void setAPKItemVisibility(boolean isShow) {
        mMenuLayout.setAPKItemVisibility(isShow);
    }

    public void setNoticeItemVisibility(boolean isShow) {
        mMenuLayout.setNoticeItemVisibility(isShow);
    }

    public void setNoticeItemRedDot(boolean isShow) {
        mMenuLayout.setNoticeItemRedDot(isShow);
    }

    public void closeMenu(){
        if (mMenuLayout.isExpanded()) {
            toggle(mDuration);
        }
    }
	
	/**
	 * 移除此按钮组
	 */
    public void remove() {
        // Resets the manager, then marks the layout collapsed directly, without calling
        // switchState.
        floatBallManager.reset();
        mMenuLayout.setExpand(false);
    }

    /**
     * 展开或合并按钮组，相当于点击子按钮
     */
    private void toggle(final int duration) {
        // With duration above 0, the menu switches even when collapsed, which is how it opens.
        // With 0, it acts only when already expanded, so detaching never opens it.
        if (mMenuLayout.isExpanded() || duration > 0) {//点击时，按钮组未展开的话，先展开
            mMenuLayout.setVisibility(View.VISIBLE);
            // A width of 0 means the view is not laid out yet. The switch is deferred to the first
            // global layout, and the listener then removes itself.
            if (getWidth() == 0) {//首次加载，添加布局观察器，位置布局完成时回调
                getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                mMenuLayout.switchState(mPosition, duration);
                                removeViewTreeObserver(this);
                            }
                        });
            } else {
                mMenuLayout.switchState(mPosition, duration);
            }
        }
    }


    /**
     * 根据布局位置更新Menu位置
     *
     * @param position 位置
     */
    public void refreshPathMenu(int position) {
        LayoutParams lp = (LayoutParams) mMenuLayout.getLayoutParams();
        LayoutParams lpMain = (LayoutParams) mIconView.getLayoutParams();
        // Icon and menu get the same gravity, so the arc fans out from the icon's edge. Left uses
        // 270° to 450°, right 90° to 270° (each a half circle), and centre a full 360°. Any other
        // value leaves gravity and arc unchanged.
        switch (position) {//根据位置进行布局
            case FloatMenu.LEFT_CENTER:
                lpMain.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                mMenuLayout.setArc(270F, 270F + 180F, position);//从上到下
                break;
            case FloatMenu.RIGHT_CENTER:
                lpMain.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                mMenuLayout.setArc(90F, 90F + 180F, position);//从上到下
                break;
            case FloatMenu.CENTER:
                lpMain.gravity = Gravity.CENTER;
                lp.gravity = Gravity.CENTER;
                mMenuLayout.setArc(0, 360F, position);
                break;
        }

        //重新布局
        mIconView.setLayoutParams(lpMain);
        mMenuLayout.setLayoutParams(lp);
    }

    public static final int LEFT_CENTER = 1;//中间偏左
    public static final int RIGHT_CENTER = 3;//中间偏右
    public static final int CENTER = 2;//中间

    /**
     * Splits the screen into thirds by the ball's left x. On a 1080-wide screen, x ≤ 360 gives
     * LEFT_CENTER at window x 0. x ≥ 720 gives RIGHT_CENTER at x 1080 minus mSize, which is 0
     * because mSize equals the screen width. In both cases, y is the ball's centre minus half of
     * ballCfg.mSize. In between, the initial RIGHT_CENTER is returned with x at the ball's x and y
     * at its centre, so CENTER never comes from here.
     */
    public int computeMenuLayout(WindowManager.LayoutParams layoutParams) {
        int menuPosition = RIGHT_CENTER;
        int wmX, wmY;
        int halfBallSize = mBallSize / 2;

        int screenWidth = floatBallManager.mScreenWidth;
        // The ball's centre y is its top y plus half the ball size; for example, 400 + 60 = 460
        // with a 120 ball.
        int floatballCenterY = floatBallManager.floatballY + halfBallSize;
        wmX = floatBallManager.floatballX;
        wmY = floatballCenterY;

        if (wmX <= screenWidth / 3 ) {
            menuPosition = FloatMenu.LEFT_CENTER;
            wmX = 0;
            wmY = floatballCenterY - ballCfg.mSize / 2;
        } else if (wmX >= 2 * screenWidth / 3) {
            menuPosition = FloatMenu.RIGHT_CENTER;
            wmX = screenWidth - mSize;
            wmY = floatballCenterY - ballCfg.mSize / 2;
        }

        layoutParams.x = wmX;
        layoutParams.y = wmY;

        return menuPosition;
    }
}
