/*
 * Plain settings for the ball and menu; the ball reads them once in its constructor and keeps no
 * reference to the config.
 */
package com.bravivio.androidsdk.floatballwidget.floatball;

public class FloatBallCfg {
    /** The ball's size in px. */
    public int mSize;
    /** Whether the ball starts with its red point. */
    public boolean mIsShowRed;
    /** The chat item's visibility, and its red dot, until stored flags say otherwise. */
    public boolean mIsShowChat;

    /** Where the ball starts. */
    public enum Gravity {
        LEFT_CENTER
    }

    public FloatBallCfg(int size, boolean isShowRed, boolean isShowChat, Gravity gravity) {
        mSize = size;
        mIsShowRed = isShowRed;
        mIsShowChat = isShowChat;
    }
}
