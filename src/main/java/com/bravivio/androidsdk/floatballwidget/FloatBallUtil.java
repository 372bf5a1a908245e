/*
 * Builds the WindowManager parameters for the float ball's windows.
 */
package com.bravivio.androidsdk.floatballwidget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class FloatBallUtil {

    /**
     * Parameters for a window on top of the given activity's window, placed by x and y from the
     * top left. It sees touches outside itself; it takes key events (back) only when
     * listenBackEvent is true, otherwise they stay with the game.
     */
    public static WindowManager.LayoutParams getLayoutParams(Context context, boolean listenBackEvent) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // TYPE_APPLICATION makes it an ordinary application window rather than a system overlay.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // NOT_TOUCH_MODAL lets touches outside the window reach the game below, while
        // WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event for them, which the menu uses
        // to close.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (!listenBackEvent) {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        // A format with alpha, so the translucent parts of the images stay translucent.
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // Callers that know the size set width and height afterwards, as FloatBall does with its
        // configured size.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return lp;
    }
}
