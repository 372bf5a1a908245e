/*
 * Shows the floating ball's menu as a full-screen layer that slides one of two inflated copies of
 * the menu in from, or out to, the screen edge. The copy shown depends on which side mFromDegrees,
 * set by setArc, puts the ball on: a left-side ball shows floatRightView and a right-side ball
 * shows floatLeftView. switchState starts a ScrollRunner, which calls onMove with a horizontal
 * offset that layoutItem turns into a frame, then onDone, which removes the enclosing FloatMenu
 * after a collapse. While isMoving is set, onLayout and requestLayout step aside so only the
 * runner positions the menu. Item taps go to FloatBallManager.onFloatItemClick with a
 * FloatMenu.MENU_* code, and the chat item and both red dots keep their state through SPUtils.
 */
package com.bravivio.androidsdk.floatballwidget.menu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravivio.androidsdk.R;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;
import com.bravivio.androidsdk.floatballwidget.runner.ICarrier;
import com.bravivio.androidsdk.floatballwidget.runner.ScrollRunner;
import com.bravivio.androidsdk.floatballwidget.utils.SPUtils;

/**
 * 浮动菜单视图
 */
public class MenuLayout extends ViewGroup implements ICarrier {

    /**
     * Flipped by switchState, which then animates. setExpand changes it with no animation, and the
     * change only shows at the next onLayout.
     */
    private boolean mExpanded = false;//当前状态，是位于边界还是展开

    /**
     * Set by switchState and cleared in onDone. While it is true, onLayout and requestLayout do
     * nothing, so only onMove places the children.
     */
    private boolean isMoving = false;//是否移动
    private float mFromDegrees;
    private float mToDegrees;
    /**
     * Slide distance: the measured width of floatLeftView, read again on each switchState call.
     */
    private int mRadius;//展开时移动的距离
    /**
     * Chooses the center in computeCenterXY: FloatMenu.LEFT_CENTER is the left edge, RIGHT_CENTER
     * the right edge and CENTER mid-width. Any other value keeps the last center.
     */
    private int position = FloatMenu.LEFT_CENTER;//位置
    /**
     * Set only by computeCenterXY. Of the two, only centerY reaches the frames, as their vertical
     * middle.
     */
    private int centerX = 0;
    private int centerY = 0;
    private View floatLeftView;
    private View floatRightView;
    /**
     * Copied once from the manager in the constructor. These are the size this view always
     * measures itself to.
     */
    private int screenWidth;
    private int screenHeight;
    private FloatBallCfg floatBallCfg;
    private ScrollRunner mRunner;
    private FloatBallManager mFloatBallManager;

    /**
     * SPUtils keys. Each setter writes its value back under the matching key, and the constructor
     * reads it again on the next build.
     */
    public static final String SP_IS_SHOW_CHAT_RED = "isShowChatRed";
    public static final String SP_IS_SHOW_NOTICE_RED = "isShowNoticeRed";
    private static final String SP_IS_SHOW_CHAT = "isShowChat";

    public MenuLayout(Context context, FloatBallManager floatBallManager, FloatBallCfg cfg) {
        this(context, floatBallManager, cfg, null);
    }


    /**
     * Inflates each copy with this as parent but not attached, then adds it, so child 0 is
     * floatLeftView and child 1 is floatRightView. setItemClickAction comes last because it needs
     * both copies.
     */
    public MenuLayout(Context context, FloatBallManager floatBallManager, FloatBallCfg cfg, AttributeSet attrs) {
        super(context, attrs);

        this.mFloatBallManager = floatBallManager;
        this.floatBallCfg = cfg;

        screenWidth = floatBallManager.mScreenWidth;
        screenHeight = floatBallManager.mScreenHeight;

        mRunner = new ScrollRunner(this);

        setChildrenDrawingOrderEnabled(true);//重写getChildDrawingOrder()方法必须要这一句

        floatLeftView = LayoutInflater.from(context).inflate(
                R.layout.view_float_left,
                this, false);

        addView(floatLeftView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        floatRightView = LayoutInflater.from(context).inflate(
                R.layout.view_float_right,
                this, false);

        addView(floatRightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setItemClickAction();
    }

    /**
     * Both copies get identical listeners with the FloatMenu.MENU_* codes. The code passed to the
     * manager is the same whichever side was tapped.
     */
    private void setItemClickAction() {
        floatLeftView.findViewById(R.id.apk_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_APK));
        floatRightView.findViewById(R.id.apk_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_APK));
        floatLeftView.findViewById(R.id.chat_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CHAT));
        floatRightView.findViewById(R.id.chat_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CHAT));
        // With no stored value, the chat item's visibility falls back to floatBallCfg.mIsShowChat.
        boolean isShowChat = SPUtils.get(getContext(), SP_IS_SHOW_CHAT, floatBallCfg.mIsShowChat);
        int vis = isShowChat ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.chat_item).setVisibility(vis);
        floatRightView.findViewById(R.id.chat_item).setVisibility(vis);
        // The chat red dot also falls back to mIsShowChat. setChatItemRedDot then stores the
        // value, so later builds read the stored key.
        boolean isShowChatRed = SPUtils.get(getContext(), SP_IS_SHOW_CHAT_RED, floatBallCfg.mIsShowChat);
        setChatItemRedDot(isShowChatRed);
        floatLeftView.findViewById(R.id.credit_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CREDIT));
        floatRightView.findViewById(R.id.credit_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CREDIT));
        floatLeftView.findViewById(R.id.account_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_ACCOUNT));
        floatRightView.findViewById(R.id.account_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_ACCOUNT));
        floatLeftView.findViewById(R.id.support_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_SUPPORT));
        floatRightView.findViewById(R.id.support_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_SUPPORT));
        // The notice dot defaults to hidden. setNoticeItemRedDot stores the value it is given.
        boolean isShowNoticeRed = SPUtils.get(getContext(), SP_IS_SHOW_NOTICE_RED, false);
        setNoticeItemRedDot(isShowNoticeRed);
        floatLeftView.findViewById(R.id.notice_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTICE));
        floatRightView.findViewById(R.id.notice_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTICE));
    }

    /**
     * 计算出某个item的frame
     */
    private Rect computeChildFrame(final int centerX, final int centerY, final int center) {
        // Side effect: shows one copy and hides the other on every call. The frame's right edge
        // sits at center. For example, with an item 200 wide and 400 tall and centerY 960, center
        // 0 gives x -200..0, which is off-screen, and center 200 gives 0..200, both spanning y
        // 760..1160.
        if (isLeft()) {
            floatRightView.setVisibility(VISIBLE);
            floatLeftView.setVisibility(GONE);
            int itemWidth = floatRightView.getMeasuredWidth();
            int itemHeight = floatRightView.getMeasuredHeight() / 2;
            return new Rect(center - itemWidth, centerY - itemHeight, center, itemHeight + centerY);
        } else {
            // On the right, the frame's right edge is screenWidth + center. With screenWidth 1080
            // and width 200, center 0 gives 880..1080, which is visible, and center 200 gives
            // 1080..1280, which is off-screen.
            floatRightView.setVisibility(GONE);
            floatLeftView.setVisibility(VISIBLE);
            int itemWidth = floatLeftView.getMeasuredWidth();
            int itemHeight = floatLeftView.getMeasuredHeight() / 2;
            return new Rect(screenWidth - itemWidth + center, centerY - itemHeight, screenWidth + center, itemHeight + centerY);

        }
    }

    /**
     * Each child is measured with spec 0 (UNSPECIFIED, size 0), so it reports its natural wrap
     * size whatever the parent specs are. This view itself always takes the full screen size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //计算大小
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            //0,0表示默认大小
            view.measure(0, 0);
        }
        setMeasuredDimension(screenWidth, screenHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skipping layout during the slide keeps the frame that onMove set for the current
        // animation step.
        if (isMoving) {
            return;
        }
        computeCenterXY(position);
        int center = 0;
        // The center values select edge positions. A collapsed left menu sits just off the left
        // edge (0), a collapsed right menu just off the right edge (the manager's live screen
        // width). Expanded, the left menu uses the width of floatLeftView and the right menu uses
        // 0, which puts each menu fully on screen.
        if (isLeft()) {
            center = 0;
        } else {
            center = mFloatBallManager.mScreenWidth;
        }
        if (isExpanded()) {
            center = isLeft() ? this.floatLeftView.getMeasuredWidth() : 0;
        }
        layoutItem(center);
    }

    /**
     * 根据左右位置，改变view的绘制顺序
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // On the right side the order is reversed: with two children, child 1 is drawn first and
        // child 0 last.
        if (!isLeft()) {
            return childCount - i - 1;
        }
        return i;
    }

    /**
     * 是否在屏幕的左边
     */
    private boolean isLeft() {
        // The cast truncates toward zero. So 0–89° gives 0 and 270–359° gives 3, which count as
        // left. 90° and 180° count as right, and -45° gives 0 and also counts as left.
        int corner = (int) (this.mFromDegrees / 90);
        return corner == 0 || corner == 3;
    }

    /**
     * 放置item
     */
    private void layoutItem(int center) {
        int count = getChildCount();
        // Every child gets the same frame. computeChildFrame leaves only one of the two copies
        // visible.
        for (int i = 0; i < count; i++) {
            int index = getChildDrawingOrder(count, i);
            Rect frame = computeChildFrame(centerX, centerY, center);
            this.getChildAt(index).layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    /**
     * 移动中不刷新布局
     */
    @Override
    public void requestLayout() {
        // While the slide runs, layout requests are dropped, including those from the visibility
        // toggles in computeChildFrame. Otherwise onLayout would move the menu back to its resting
        // position on each step.
        if (isMoving) {
            return;
        }
        super.requestLayout();
    }

    /**
     * position is stored for the next onLayout. The flag flips before the runner starts, so onDone
     * sees the target state.
     */
    public void switchState(int position, final int duration) {
        this.position = position;
        this.mExpanded = !isExpanded();
        isMoving = true;
        floatLeftView.measure(0, 0);
        mRadius = floatLeftView.getMeasuredWidth();
        // Left side: expanding runs 0→mRadius and collapsing runs mRadius→0, with the value passed
        // as center. For example, with mRadius 200, 0→200 slides the frame from x -200..0 to
        // 0..200.
        if (isLeft()) {
            int startX = this.mExpanded ? 0 : mRadius;
            int dX = this.mExpanded ? mRadius : -mRadius;
            mRunner.start(startX, 0, dX, 0, duration);
        } else {
            // Right side: expanding runs mRadius→0, which moves the frame's left edge from
            // screenWidth to screenWidth-mRadius when the item width equals mRadius. Collapsing
            // runs the reverse.
            int startX = this.mExpanded ? mRadius : 0;
            int dX = this.mExpanded ? -mRadius : mRadius;
            mRunner.start(startX, 0, dX, 0, duration);
        }
    }

    @Override
    public void onMove(int lastX, int lastY, int curX, int curY) {
        // Only curX is used, as the center. The other coordinates are ignored.
        layoutItem(curX);
    }

    @Override
    public void onDone() {
        // Clearing isMoving first lets layout requests work again. After a collapse the whole
        // FloatMenu is removed, so this view must sit directly in a FloatMenu or the cast throws.
        isMoving = false;
        if (!mExpanded) {
            FloatMenu floatMenu = (FloatMenu) getParent();
            floatMenu.remove();
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * 设置角度,位置
     *
     * @param fromDegrees 起始角度
     * @param toDegrees   终止角度
     * @param position    位置
     */
    public void setArc(float fromDegrees, float toDegrees, final int position) {
        // position is always updated. When both angles are unchanged, the early return skips the
        // center recompute and requestLayout, although the next onLayout still calls
        // computeCenterXY.
        this.position = position;
        if (this.mFromDegrees == fromDegrees && this.mToDegrees == toDegrees) {
            return;
        }
        this.mFromDegrees = fromDegrees;
        this.mToDegrees = toDegrees;
        computeCenterXY(position);
        requestLayout();
    }

    /**
     * Each case puts centerY at mid-height. An unknown position leaves centerX and centerY
     * unchanged.
     */
    public void computeCenterXY(final int position) {
        //圆心位置
        switch (position) {
            case FloatMenu.LEFT_CENTER:
                centerX = 0;
                centerY = screenHeight / 2;
                break;
            case FloatMenu.CENTER:
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
                break;
            case FloatMenu.RIGHT_CENTER:
                centerX = screenWidth;
                centerY = screenHeight / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Also stored under SP_IS_SHOW_CHAT. The support, account, credit, APK and notice setters
     * below change only the views and do not store anything.
     */
    public void setChatItemVisibility(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.chat_item).setVisibility(vis);
        floatRightView.findViewById(R.id.chat_item).setVisibility(vis);
        SPUtils.put(getContext(), SP_IS_SHOW_CHAT, show);
    }

    public void setChatItemRedDot(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.chat_red_dot).setVisibility(vis);
        floatRightView.findViewById(R.id.chat_red_dot).setVisibility(vis);
        SPUtils.put(getContext(), SP_IS_SHOW_CHAT_RED, show);
    }

    public void setSupportItemVisibility(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.support_item).setVisibility(vis);
        floatRightView.findViewById(R.id.support_item).setVisibility(vis);
    }

    public void setAccountItemVisibility(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.account_item).setVisibility(vis);
        floatRightView.findViewById(R.id.account_item).setVisibility(vis);
    }

    public void setCreditItemVisibility(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.credit_item).setVisibility(vis);
        floatRightView.findViewById(R.id.credit_item).setVisibility(vis);
    }

    public void setAPKItemVisibility(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.apk_item).setVisibility(vis);
        floatRightView.findViewById(R.id.apk_item).setVisibility(vis);
    }

    public void setNoticeItemVisibility(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.notice_item).setVisibility(vis);
        floatRightView.findViewById(R.id.notice_item).setVisibility(vis);
    }

    public void setNoticeItemRedDot(boolean show) {
        int vis = show ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.notice_red_dot).setVisibility(vis);
        floatRightView.findViewById(R.id.notice_red_dot).setVisibility(vis);
        SPUtils.put(getContext(), SP_IS_SHOW_NOTICE_RED, show);
    }

    /**
     * Sets the flag only. It neither lays out nor animates.
     */
    public void setExpand(boolean expand) {
        mExpanded = expand;
    }
}
