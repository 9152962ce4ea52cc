/*
 * Single callback passing a scroll-top value's old and current numbers.
 */
package edu.solnorex.constellation.infrastructure.ui;

public interface IConstellationWebViewListener {
    /**
     * The previous value comes first, then the new one.
     */
    void onScrollTopChanged(int old, int current);
}
