/*
 * Wraps one AlertDialog built from the injected Context. The setters configure the current dialog,
 * and showModal shows it, adding a plain "Ok" button when none was set. Any button press dismisses
 * the dialog, builds a fresh one and then posts that button's Message to its Handler. Because each
 * press resets the state, the same builder can be reused, though the stored title survives the
 * reset.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class AlertBuilder {
	private Context context;
	private AlertDialog.Builder builder;
	private AlertDialog alert;
	private Boolean hasCustomButton;
	private String title;

	@Inject
	public AlertBuilder(Provider<Context> provider) {
		this.context = provider.get();
		resetAlertDialog();
	}
	
	
	/**
	 * Replaces both the builder and the dialog and clears hasCustomButton, so the next showModal
	 * adds the default button again; the title field is not cleared.
	 */
	private void resetAlertDialog()
	{
		alert = null;
		builder = new AlertDialog.Builder(context);
		builder.setIcon(0);
		alert = builder.create();
		hasCustomButton = false;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
		alert.setTitle(title);
	}

	public void setMessage(String message) {
		alert.setMessage(message);
	}

	public void setButton(final AlertBuilderButton button) {
		hasCustomButton = true;
		alert.setButton(DialogInterface.BUTTON_POSITIVE, button.getTitle(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handleButtonSelected(
								button.getHandler(),
								button.getMessage()
						);
					}
				});
	}
	
	public void setButtons(final AlertBuilderButton button1, final AlertBuilderButton button2) {
		hasCustomButton = true;
		alert.setButton(DialogInterface.BUTTON_POSITIVE, button1.getTitle(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handleButtonSelected(
								button1.getHandler(),
								button1.getMessage()
						);
					}
				});
		
		
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, button2.getTitle(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handleButtonSelected(
								button2.getHandler(),
								button2.getMessage()
						);
					}
				});
				
	}
	
	
	/**
	 * Items go on the builder, so a new dialog is created here. A message, buttons or cancelable
	 * flag set earlier on the old dialog are lost, and only the stored title is reapplied, so this
	 * must be called before those setters.
	 */
	public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener)
	{
		builder.setItems(items, listener);
		alert = builder.create();
		hasCustomButton = true;
		
		if(title != null)
		{
			alert.setTitle(title);
		}
	}
	
	public void showModal() {
		// An "Ok" button with no Handler only dismisses and resets the dialog.
		if (hasCustomButton == false) {
			this.setButton(new AlertBuilderButton("Ok"));
		}

		// If the context is an Activity, 
		// then only show this dialog if the activity
		// is not finishing.  This prevents windowLeaked exceptions 
		if(!(context instanceof Activity) || 
			((Activity)context).isFinishing() == false){
			alert.show();
		}
	}

	public void setCancelable(boolean enable) {
		alert.setCancelable(enable);
	}

	/**
	 * Dismisses and rebuilds before sending; a null handler means the press only closes the
	 * dialog.
	 */
	private void handleButtonSelected(Handler handler, Message message) {
		alert.dismiss();
		resetAlertDialog();
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

}
