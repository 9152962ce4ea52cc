/*
 * Builds ConstellationWebView instances on the application context, each given the same injected
 * BookContent.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.Application;

import com.google.inject.Inject;

import edu.solnorex.constellation.models.BookContent;

public class ConstellationWebViewFactory {

	private Application application;
	private BookContent bookContent;

	@Inject
	public ConstellationWebViewFactory(Application application, BookContent bookContent) {
		this.application = application;
		this.bookContent = bookContent;
	}

	public ConstellationWebView create() {
		return new ConstellationWebView(application, this.bookContent);
	}

}
