/*
 * Robolectric test of the float ball on a bare activity. The helpers read the window manager's
 * shadow to see which views are on the window, and find menu items by id. The test runs init,
 * show, opening the menu, item layout, tapping an item, closing by back and by an outside touch,
 * then hiding. After each tap the main looper idles for a second, so the menu's slides finish
 * before windows are checked.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {

    static List<View> windows(Activity activity) {
        // Every view added through the activity's WindowManager; the ball and the menu each appear
        // as their own entry.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /** The menu on the window, or null. */
    static FloatMenu menu(Activity activity) {
        for (View view : windows(activity)) {
            if (view instanceof FloatMenu) {
                return (FloatMenu) view;
            }
        }
        return null;
    }

    /** The shown copy of a menu item. */
    static View item(Activity activity, int id) {
        // Each child of the menu's first view may hold a copy of the item; the first copy that
        // isShown is returned, or null when none is.
        ViewGroup sides = (ViewGroup) menu(activity).getChildAt(0);
        for (int i = 0; i < sides.getChildCount(); i++) {
            View candidate = sides.getChildAt(i).findViewById(id);
            if (candidate != null && candidate.isShown()) {
                return candidate;
            }
        }
        return null;
    }

    @Test
    public void ballOnTheWindowOpensItsMenuAndHandsOnTappedItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JGGSDK.initFloatBall(activity, false, true);
        // init alone does not put the ball on the window.
        assertFalse(JGGSDK.isShowFloatBall());
        JGGSDK.showFloatBall();
        JGGSDK.showRedPointFloatBall(true);
        View ball = FloatBallManager.getInstance().getFloatBall();
        assertTrue(windows(activity).contains(ball));
        assertTrue(JGGSDK.isShowFloatBall());

        ball.performClick();
        // Idling a full second advances the paused looper's clock far enough for the menu's slide
        // to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] ballAt = new int[2];
        ball.getLocationOnScreen(ballAt);
        View apk = item(activity, R.id.apk_item);
        int[] apkAt = new int[2];
        apk.getLocationOnScreen(apkAt);
        // The ball stands at x 0, so items right of it start at or beyond its width.
        assertTrue("items right of the ball", apkAt[0] >= ball.getWidth());
        // Vertical centres are compared with a 1 px tolerance for rounding.
        assertEquals("items level with the ball", ballAt[1] + ball.getHeight() / 2, apkAt[1] + apk.getHeight() / 2, 1);
        assertTrue(item(activity, R.id.chat_red_dot).isShown());

        List<Integer> codes = new ArrayList<>();
        FloatBallManager.getInstance().setOnFloatBallClickListener((view, code) -> codes.add(code));
        item(activity, R.id.notice_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The listener receives MENU_NOTICE; the menu is off the window afterwards, but the ball
        // stays on it.
        assertEquals(List.of(FloatMenu.MENU_NOTICE), codes);
        assertNull(menu(activity));
        assertTrue(windows(activity).contains(ball));

        ball.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The key event goes straight to the menu view, not through the activity.
        menu(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("back closes the menu", menu(activity));
        ball.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ACTION_OUTSIDE is the event a watched window gets for a touch beyond its bounds.
        menu(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("a tap outside closes the menu", menu(activity));

        JGGSDK.hideFloatBall();
        assertFalse(windows(activity).contains(ball));
    }
}
