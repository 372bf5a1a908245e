/*
 * The receiving side of a slide: one call per step, then completion.
 */
package com.bravivio.androidsdk.floatballwidget.runner;

/**
 * What a ScrollRunner moves.
 */
public interface ICarrier {
    void onMove(int lastX, int lastY, int curX, int curY);

    void onDone();
}
