package edu.solnorex.constellation.infrastructure.ui;

/**
 * Listener for when a fragment's knowledge check has been clicked.
 */
public interface OnKnowledgeCheckListener
{
    /**
     * Takes no arguments, so any context comes from the implementer.
     */
    public void onKnowledgeCheckClicked();
}
