package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for continue reading clicks.
 */
public interface OnContinueReadingListener
{
    /**
     * Note the capitalised name. It receives the clicked chapter's id.
     */
    public void OnContinueReadingClicked(String chapterId);
}
