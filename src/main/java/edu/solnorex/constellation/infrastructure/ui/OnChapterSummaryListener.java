package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for chapter summary clicks.
 */
public interface OnChapterSummaryListener
{
    /**
     * Each method receives the nav point id of the test that was clicked.
     */
    public void onRetakePostTestClicked(String navPointId);

    public void onReviewPreTestResultClicked(String navPointId);

    public void onReviewPostTestResultClicked(String navPointId);
}
