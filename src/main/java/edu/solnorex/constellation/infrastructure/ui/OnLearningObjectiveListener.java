package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for learning objective clicks.
 */
public interface OnLearningObjectiveListener
{
    /**
     * Receives a file path, not an id, for the clicked objective.
     */
    public void onLearningObjectiveClicked(String filePath);
}
