/*
 * Holds what AlertBuilder needs for one dialog button: the label, an optional Handler and the
 * Message sent to it when the button is pressed.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.os.Handler;
import android.os.Message;

public class AlertBuilderButton {
	private Message message = new Message(); 
	private String title;
	private Handler handler; 
	
	public AlertBuilderButton(String title, Handler handler, int messageId) {
		this.title = title;
		this.handler = handler;
		this.message.what = messageId;
	}
	
	/**
	 * Stores the caller's Message object itself, so setMessageId changes that same object.
	 */
	public AlertBuilderButton(String title, Handler handler, Message message)
	{
		this.title = title;
		this.handler = handler;
		this.message = message;
	}
	
	/**
	 * No handler and message id 0, so pressing this button only closes the dialog.
	 */
	public AlertBuilderButton(String title)
	{
		this(title, null, 0);
	}

	public int getMessageId() {
		return message.what;
	}

	public void setMessageId(int messageId) {
		this.message.what = messageId;
	}
	
	public Message getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	

}
