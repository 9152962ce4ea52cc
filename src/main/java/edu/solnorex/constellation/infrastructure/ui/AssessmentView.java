/*
 * A ListView subclass adding only a constructor that takes a Context.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.content.Context;
import android.widget.ListView;

public class AssessmentView extends ListView {

	public AssessmentView(Context context) {
		super(context);
	}

}
