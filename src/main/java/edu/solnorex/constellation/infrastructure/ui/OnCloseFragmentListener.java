package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for when a fragment's close button has been clicked.
 */
public interface OnCloseFragmentListener
{
    /**
     * Takes no arguments, so the implementer must know which fragment closed.
     */
    public void onCloseFragmentClicked();
}
