package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for chapter summary clicks.
 */
public interface OnChapterSummaryListener
{
    /**
     * Each method receives the id of the chapter that was clicked.
     */
    public void onRetakePostTestClicked(String chapterId);

    public void onReviewPreTestResultClicked(String chapterId);

    public void onReviewPostTestResultClicked(String chapterId);
}
