package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for learning objective clicks.
 */
public interface OnLearningObjectiveListener
{
    /**
     * Receives the nav point id of the clicked objective's section.
     */
    public void onLearningObjectiveClicked(String navPointId);
}
