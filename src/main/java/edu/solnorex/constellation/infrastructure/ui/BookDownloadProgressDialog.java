/*
 * A horizontal progress dialog on a 0–100 scale whose back key is routed to a listener instead of
 * cancelling the dialog.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

public class BookDownloadProgressDialog extends ProgressDialog{
	private ProgressDialogInterface.OnBackPressedListener onBackPressedListener;

	public BookDownloadProgressDialog(Context context, String message, ProgressDialogInterface.OnBackPressedListener listener) {
		super(context);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hides the current/max number text; this method exists only from API 11, hence the
			// version check.
			this.setProgressNumberFormat(null); // included in build for API version 11 and up
		}
		
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(true);
		this.setIndeterminate(false);
		this.setMessage(message);
		this.setMax(100);
		this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.setOnBackPressedListener(listener);
		
	}

	public void setOnBackPressedListener(ProgressDialogInterface.OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	/**
	 * Does not call super, so the back key never cancels the dialog despite setCancelable(true);
	 * with no listener set, pressing back does nothing.
	 */
	@Override
	public void onBackPressed() 
	{
		if(onBackPressedListener != null)
		{
			onBackPressedListener.onBackPressed(this);
		}
		
		return;
	}
	
}
