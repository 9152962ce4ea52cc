/*
 * A WebView base that stores one page-event listener for subclasses to call. The listener is kept
 * in a protected field set by setListener, which ignores its activity argument.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * The base of the book's web views. It holds a listener for page events that its owner hands
 * in.
 */
public class CustomAdvancedWebview extends WebView {

	/**
	 * The owner implements this; the class only stores it and never calls it.
	 */
	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer);

		void onExternalPageRequest(String url);
	}

	protected Listener listener;

	public CustomAdvancedWebview(Context context) {
		super(context);
	}

	public void setListener(Activity activity, Listener listener) {
		// Replaces any earlier listener; null is stored as it is.
		this.listener = listener;
	}
}
