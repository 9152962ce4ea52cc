package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for continue reading clicks.
 */
public interface OnContinueReadingListener
{
    /**
     * It receives the nav point id of the finished test.
     */
    public void onContinueReadingClicked(String navPointId);
}
