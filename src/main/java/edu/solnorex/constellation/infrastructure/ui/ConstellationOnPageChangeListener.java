/*
 * Page-selection callback carrying the position and a creatingNewBook flag.
 */
package edu.solnorex.constellation.infrastructure.ui;

public interface ConstellationOnPageChangeListener {
	void onPageSelected(int position, boolean creatingNewBook);
}
