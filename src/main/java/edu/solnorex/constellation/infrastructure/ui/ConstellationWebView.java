/*
 * Displays book pages in a WebView, serves local resources from the book's zipped content, sends
 * link taps to the flow or event bus, and runs text selection with two draggable handle sprites.
 * Touch events become page coordinates passed to the JavascriptInterface. Its callbacks
 * (touchingAnnotation, onLongTouchSelectorPos, onUpTouchSelectorPos, getElementXYCallback) post
 * runnables on the handler that update the flow and redraw. Scroll and search-highlight requests
 * made before loading finishes are kept in flags and replayed in onPageFinished, which then sets
 * doneLoading. setFlow and setJavascriptInterface must be called before touches arrive, since
 * handleActionDown dereferences both without checks.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.activities.VideoActivity;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.SearchResultCurrentPage;
import edu.solnorex.constellation.events.LinkPressedEvent;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.models.BookContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class ConstellationWebView extends CustomAdvancedWebview {

	/**
	 * Receives touch, menu and scroll callbacks; cleared by destroy through setFlow, and only some
	 * callers check it for null.
	 */
	private BookViewerFlow bookViewerFlow;
	/**
	 * Handle positions are kept in content pixels, view position plus scroll, as set in
	 * onTouchEvent.
	 */
	private Sprite selectorLeft;
	private Sprite selectorRight;
	@Inject
	private Bus eventBus;
	private BookContent bookContent;

	/**
	 * True while selection mode is active; onDraw paints the handles only then, and a move event
	 * is consumed instead of scrolling.
	 */
	private boolean drawSelectors = false;
	/**
	 * Set from outside; while true, neither the long-press task nor the annotation menu runnable
	 * is posted.
	 */
	private boolean menuShowing = false;

	/**
	 * Which handle a drag started on; set in handleActionDown, cleared in onUpTouchSelectorPos.
	 */
	private boolean selectorLeftMoving = false;
	private boolean selectorRightMoving = false;
	/**
	 * View coordinates of the last down event, without scroll; longClickTask divides them by
	 * scale.
	 */
	private float touchDownX = 0;
	private float touchDownY = 0;
	/**
	 * Down and up times; their difference is compared with the long-press timeout when the finger
	 * lifts.
	 */
	private long eventStartTime;
	private long eventEndTime;
	/**
	 * All deferred work runs here; removeCallbacksAndMessages(null) drops every pending runnable
	 * at once.
	 */
	private Handler handler = new Handler();

	private String anchor;
	/**
	 * Marks a scroll request made before the page loaded. onPageFinished replays it, and
	 * getElementXYCallback then delays the scroll and clears the flag.
	 */
	private boolean getAnnotationXYCalled = false;
	/**
	 * Y of the down event, used to tell a vertical drag (more than 5 px) from a press.
	 */
	private float yScroll;
	/**
	 * Set when highlights are requested before loading finishes; onPageFinished applies them when
	 * it is true.
	 */
	private boolean drawSearchHighlights = false;
	private boolean doneLoading = false;
	private String navPointId;
	private String SEARCH_RESULT_HIGHLIGHT_COLOR = "rgba(255,221,0,0.85)";

	private Annotation selectedAnnotation;
	private List<SearchResultCurrentPage> currentSearchResults = null;
	/**
	 * Results drawn last time, painted transparent before the current ones are drawn.
	 */
	private List<SearchResultCurrentPage> previousSearchResults = null;
	private int LONG_PRESS_TIME = 1000;

	private JavascriptInterface jsInterface;
	/**
	 * Last vertical offset reported by onScrollChanged.
	 */
	private int scrollTop = 0;

	private IConstellationWebViewListener webviewListener;

	public ConstellationWebView(Context context, BookContent bookContent) {

		super(context);

		this.bookContent = bookContent;
		// Fills the @Inject eventBus field; link taps post to it, so it must run in the
		// constructor.
		RoboGuice.getInjector(context).injectMembers(this);

		setLongClickable(true);

		selectorLeft = new Sprite(getResources(), R.drawable.text_select_handle_left);
		selectorLeft.offsetBottomRight();
		selectorLeft.offsetXY(-12, -4);

		selectorRight = new Sprite(getResources(), R.drawable.text_select_handle_right);
		selectorRight.offsetXY(12, 0);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// shouldInterceptRequest(WebView, String) exists from API 11, so only those devices get
		// the client that serves book files and applies the font zoom.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setWebViewClient(new ConstellationWebViewClientHoneycomb());
		else
			setWebViewClient(new ConstellationWebViewClient());

	}

	@Override
	public void destroy() {

		// Queued menu runnables would otherwise run on the cleared fields.
		handler.removeCallbacksAndMessages(null);
		// setFlow(null, null) below lets the null-checked flow callbacks skip after destruction.
		selectorLeft = null;
		selectorRight = null;
		jsInterface = null;
		setFlow(null, null);

		super.destroy();
	}

	public void setDoneLoading(boolean doneLoading) {
		this.doneLoading = doneLoading;
	}

	public void setDrawSelectors(boolean drawSelectors) {
		this.drawSelectors = drawSelectors;
	}

	public boolean selectorsVisible() {
		return drawSelectors;
	}

	/**
	 * Binds the interface back to this view before exposing it to the page; the argument must not
	 * be null.
	 */
	public void setJavascriptInterface(JavascriptInterface javascriptInterface) {
		jsInterface = javascriptInterface;
		javascriptInterface.setWebView(this);
		initJavascriptInterface();
	}

	public JavascriptInterface getJavascriptInterface() {
		return jsInterface;
	}

	@SuppressWarnings("deprecation")
	private void initJavascriptInterface() {

		// Returning true marks the platform long click as handled; long presses are instead
		// detected by press duration in onTouchEvent.
		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});

		// Page scripts reach the interface as window.Android.
		addJavascriptInterface(jsInterface, "Android");
	}

	public void setFlow(BookViewerFlow flow, String navPointId) {
		this.bookViewerFlow = flow;
		this.navPointId = navPointId;
	}

	public void drawAnnotations() {
		jsInterface.drawAllHighlights();
		jsInterface.drawAllNotes();
	}

	/**
	 * Returns an empty list when no flow is set, otherwise the flow's annotations for the current
	 * navPointId.
	 */
	public List<Annotation> getAnnotations() {

		if (bookViewerFlow != null)
			return bookViewerFlow.getCurrentAnnotations(navPointId);
		else
			return new ArrayList<Annotation>();
	}

	public Annotation getSelectedAnnotation() {
		return this.selectedAnnotation;
	}

	public void setSelectedAnnotation(Annotation selectedAnnotation) {
		this.selectedAnnotation = selectedAnnotation;
	}

	public void setMenuShowing(boolean menuShowing) {
		this.menuShowing = menuShowing;
	}

	public float getTouchDownX() {
		return touchDownX;
	}

	public float getTouchDownY() {
		return touchDownY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Content coordinates are used for the sprites. Calls into JS instead use view coordinates
		// divided by scale, which are unscaled page coordinates.
		float x = event.getX() + getScrollX();
		float y = event.getY() + getScrollY();

		Ln.v("Book content onTouchEvent-> X: " + x + " Y: " + y + " Action: " + event.getAction());

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			eventStartTime = event.getEventTime();
			yScroll = event.getY();

			touchDownX = event.getX();
			touchDownY = event.getY();

			handleActionDown(event, x, y);
			break;

		case MotionEvent.ACTION_MOVE:

			// A drag past 5 px cancels every pending runnable, including a queued long-click task.
			// For example, with a down Y of 100, a move to 104 keeps them and a move to 106 drops
			// them.
			if (Math.abs(event.getY() - yScroll) > 5.0f)
				handleMotionEventMove();

			if (drawSelectors) {

				if (selectorRightMoving) {
					selectorRight.setXY(x, y);
					invalidate();
				}

				else if (selectorLeftMoving) {
					selectorLeft.setXY(x, y);
					invalidate();
				}

				// Consuming the move keeps the page from scrolling while a handle is dragged.
				return true;
			}

			break;

		case MotionEvent.ACTION_UP:

			eventEndTime = event.getEventTime();

			Ln.v("Highlight Action_UP and drawSelectors = " + drawSelectors);

			if (drawSelectors) {
				// Tells JS whether the right handle moved, so it knows which end of the range to
				// update.
				jsInterface.onTouchUp((int) (event.getX() / this.getScale()), (int) (event.getY() / this.getScale()), selectorRightMoving);
				invalidate();
			}

			// Long press is judged on release: if the timeout were 500 ms, a press held 700 ms
			// queries the annotation under the finger and posts longClickTask.
			if (eventEndTime - eventStartTime > ViewConfiguration.getLongPressTimeout()) {
				jsInterface.checkIfTouchingAnnotation(event.getX() / this.getScale(), event.getY() / this.getScale());
				handler.post(longClickTask);
			}

			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Public so the move threshold, or another caller, can cancel all deferred work.
	 */
	public void handleMotionEventMove() {
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (drawSelectors) {
			selectorLeft.onDraw(canvas);
			selectorRight.onDraw(canvas);
		}

	}

	/**
	 * Resets selectedAnnotation before asking JS what lies under the finger, so only a fresh
	 * touchingAnnotation callback can set it again. Outside selection mode both handles jump to
	 * the touch point; in selection mode a touch outside both handles ends selection.
	 */
	private void handleActionDown(MotionEvent event, float x, float y) {

		bookViewerFlow.onTouchActionDown(event);
		selectedAnnotation = null;

		if (!drawSelectors) {

			selectorLeft.setXY(x, y);
			selectorRight.setXY(x, y);
			float viewX = x - getScrollX();
			float viewY = y - getScrollY();
			jsInterface.checkIfTouchingAnnotation(viewX / this.getScale(), viewY / this.getScale());
		}

		else {

			// x and y include scroll, so the scroll is subtracted again before scaling down to
			// page coordinates.
			jsInterface.checkIfTouchingAnnotation((x - getScrollX()) / this.getScale(), (y - getScrollY()) / this.getScale());

			boolean selectorLeftTouched = selectorLeft.inBox(x, y);
			boolean selectorRightTouched = selectorRight.inBox(x, y);

			if (selectorLeftTouched || selectorRightTouched) {

				// When the handle boxes overlap, the right handle wins.
				if (selectorRightTouched) {
					selectorRightMoving = true;
				}

				else if (selectorLeftTouched) {
					selectorLeftMoving = true;
				}

			}

			else {
				bookViewerFlow.onTouchActionDownNotOnSelectors();
				drawSelectors = false;
				invalidate();
			}
		}

	}

	/**
	 * JS reports the selected range in page coordinates; multiplying by scale gives view pixels.
	 * For example, endX 100 at scale 2 with a 40 px wide right handle puts it at x 200 - 20 = 180,
	 * centred on the end point.
	 */
	public void onUpTouchSelectorPos(float startX, float startY, float endX, float endY) {

		if (drawSelectors) {

			if (selectorRightMoving) {
				float dy = endY * this.getScale();
				float dx = endX * this.getScale();
				selectorRight.setXY(dx - selectorRight.width() / 2.0f, dy);
			}

			else if (selectorLeftMoving) {
				float dy = startY * this.getScale();
				float dx = startX * this.getScale();
				selectorLeft.setXY(dx + selectorLeft.width() / 2.0f + 4.0f, dy + 6.0f);
			}

			selectorLeftMoving = false;
			selectorRightMoving = false;
			// Invalidation is posted so it runs on the handler's thread rather than the caller's.
			handler.post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}
	}

	public void onLongTouchSelectorPos(float startX, float startY, float endX, float endY) {
		Runnable showMenu = new ShowNoteHighlightMenuRunnable(startX, startY, endX, endY);
		handler.post(showMenu);
	}

	/**
	 * Turns a long-touch range from JS into handle positions and enters selection mode. It does
	 * nothing if selection is already showing. Coordinates are scaled in place, the right handle
	 * is centred on the end, and the left handle is offset right by half its width plus 4 and down
	 * by 6.
	 */
	class ShowNoteHighlightMenuRunnable implements Runnable {

		float x, y, endX, endY;

		public ShowNoteHighlightMenuRunnable(float startX, float startY, float endX, float endY) {

			x = startX;
			y = startY;
			this.endX = endX;
			this.endY = endY;

		}

		@Override
		public void run() {

			if (!drawSelectors) {

				endX = endX * ConstellationWebView.this.getScale();
				endY = endY * ConstellationWebView.this.getScale();
				x = x * ConstellationWebView.this.getScale();
				y = y * ConstellationWebView.this.getScale();

				selectorRight.setXY(endX - selectorRight.width() / 2.0f, endY);
				selectorLeft.setXY(x + selectorLeft.width() / 2.0f + 4.0f, y + 6.0f);

				bookViewerFlow.onPageLongTouchedCallback();
				drawSelectors = true;
				invalidate();
			}

		}

	}

	/**
	 * Stores the annotation JS found; the posted runnable reads the field when it runs, so the
	 * flow gets whatever value it holds then.
	 */
	public void touchingAnnotation(Annotation annotation) {
		selectedAnnotation = annotation;

		if (!menuShowing) {
			handler.post(new ShowHighlightColorMenuRunnable());
		}
	}

	class ShowHighlightColorMenuRunnable implements Runnable {

		@Override
		public void run() {
			bookViewerFlow.checkIfTouchingAnnotationCallback(selectedAnnotation);
		}

	}

	public void createHighlightChosen(String newColor) {
		jsInterface.createHighlightAnnotation(newColor);
		cancelSelection();
	}

	public void changeHighlightColor(Annotation annotation) {
		jsInterface.changeHighlightColor(annotation);
	}

	/**
	 * All highlights are redrawn after the deletion.
	 */
	public void deleteCurrentHighlight(Annotation annotation) {
		jsInterface.deleteCurrentHighlight(annotation);
		jsInterface.drawAllHighlights();
	}

	public void createNoteChosen(String newColor) {
		jsInterface.createNoteAnnotation(newColor);
		cancelSelection();
	}

	public void changeCurrentNoteAnnotationColor(Annotation annotation) {
		jsInterface.changeCurrentNoteAnnotationColor(annotation);
	}

	public void deleteCurrentNote(Annotation annotation) {
		jsInterface.deleteCurrentNote(annotation);
	}

	/**
	 * Cancels text selection status
	 */
	public void cancelSelection() {
		drawSelectors = false;
		if (jsInterface != null)
			jsInterface.textSelectOff();
		invalidate();
	}

	/**
	 * Skipped while selecting or while a menu shows. Coordinates go to JS in page units:
	 * touchDownX 300 at scale 1.5 sends 200.
	 */
	private final Runnable longClickTask = new Runnable() {
		@Override
		public void run() {
			if (!drawSelectors && !menuShowing) {
				if (jsInterface != null) {
					selectedAnnotation = null;
					jsInterface.onLongTouch((int) (touchDownX / getScale()), (int) (touchDownY / getScale()));
				}
			}
		}
	};

	/**
	 * After loading, the switch happens at once; before it, the flag makes onPageFinished draw the
	 * stored results.
	 */
	public void highlightSearchResult(List<SearchResultCurrentPage> currentSearchResults) {
		this.currentSearchResults = currentSearchResults;
		if (doneLoading) {
			removePreviousSearchHighlights();
			showCurrentSearchHighlights();
		} else {
			drawSearchHighlights = true;
		}

	}

	private void showCurrentSearchHighlights() {
		if (currentSearchResults != null) {
			for (SearchResultCurrentPage s : currentSearchResults) {
				jsInterface.highlightRange(s.getBeginSpanId(), s.getEndSpanId(), SEARCH_RESULT_HIGHLIGHT_COLOR);
			}
		}
	}

	/**
	 * Paints the old ranges transparent and redraws annotations over them. The current list then
	 * becomes the previous one, even when there was nothing to clear.
	 */
	private void removePreviousSearchHighlights() {
		if (previousSearchResults != null) {
			for (SearchResultCurrentPage s : previousSearchResults) {
				jsInterface.highlightRange(s.getBeginSpanId(), s.getEndSpanId(), "transparent");
			}
			drawAnnotations();
		}

		previousSearchResults = currentSearchResults;

	}

	public void getSearchXY(int elementId) {
		getElementXY(elementId);
	}

	/**
	 * Stores the annotation so onPageFinished can replay the request with its start id if the page
	 * is not yet loaded.
	 */
	public void getAnnotationXY(Annotation annotation) {
		getElementXY(annotation.getStartId());
		selectedAnnotation = annotation;
	}

	/**
	 * Asks JS for the element position once loaded, otherwise flags a replay; in both cases it
	 * closes menus and ends any selection.
	 */
	private void getElementXY(int elementId) {

		if (doneLoading) {
			jsInterface.initJavascript();
			jsInterface.getElementPositionForScroll(elementId);
		} else {
			getAnnotationXYCalled = true;
		}

		bookViewerFlow.closeMenus();

		if (drawSelectors) {
			cancelSelection();
		}

	}

	/**
	 * A position from a replayed request scrolls after 500 ms and clears the flag; a direct one
	 * scrolls on the next handler turn.
	 */
	public void getElementXYCallback(float x, float y) {
		if (getAnnotationXYCalled) {
			handler.postDelayed(new ScrollToElementRunnable(x, y), 500);
			getAnnotationXYCalled = false;
		} else {
			handler.post(new ScrollToElementRunnable(x, y));
		}
	}

	/**
	 * The anchor is kept so onPageFinished can replay it; the replay clears it.
	 */
	public void getAnchorXY(String anchor) {
		this.anchor = anchor;
		if (doneLoading) {
			jsInterface.initJavascript();
			jsInterface.getAnchorPositionForScroll(this.anchor);
		} else {
			getAnnotationXYCalled = true;
		}
	}

	public void playVideo(String path) {

		Activity activity = bookViewerFlow.getActivity();
		Intent intent;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent(activity, VideoActivity.class);
			intent.putExtra("videoUrl", path);
		} else {
			intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(path), "video/*");
		}

		try {
			activity.startActivity(intent);
		}

		catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), "Sorry, video is not supported on this device.", Toast.LENGTH_LONG).show();
		}

	}

	class ScrollToElementRunnable implements Runnable {

		float x, y;

		public ScrollToElementRunnable(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Float positions are truncated to int before scrolling.
			if (bookViewerFlow != null)
				bookViewerFlow.scrollToElementCallback((int) x, (int) y);
		}

	}

	class ConstellationWebViewClientHoneycomb extends ConstellationWebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			// Any URL not starting with "http" (including https) is looked up in the book by its
			// last path segment, URL-decoded. For example, .../chapter%201.html reads "chapter
			// 1.html". If decoding fails, the raw name is used.
			if (!url.startsWith("http") && bookViewerFlow != null) {

				String fileHref = url.substring(url.lastIndexOf("/") + 1);

				try {
					fileHref = URLDecoder.decode(fileHref, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Book book = bookViewerFlow.getBook();
				// A read error or running out of memory leaves this empty, so null is returned and
				// the WebView loads the URL itself.
				byte[] bytes = new byte[0];

				try {
					bytes = bookContent.getUnzipEntryAsBinary(book, fileHref);
				} catch (BookContentReadingException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					Ln.e("Out of memory loading: " + fileHref + ". Skipping.");
					e.printStackTrace();
				}

				if (bytes.length > 0) {

					// A name with no dot gives lastIndexOf -1, so the whole name becomes the
					// extension.
					String extension = fileHref.substring(fileHref.lastIndexOf(".") + 1);
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

					// html and htm are always served as text/html, whatever MimeTypeMap returns.
					if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
						mimeType = "text/html";
					}

					if (mimeType == null) {
						mimeType = "application/octet-stream";
					}

					InputStream in = new ByteArrayInputStream(bytes);

					// UTF-8 is declared as the encoding for every type, binary ones included.
					return new WebResourceResponse(mimeType, "UTF-8", in);
				}

			}

			return null;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Text zoom is applied only by this client, so pre-Honeycomb devices keep the default
			// size.
			adjustFontSize();

		}

	}

	class ConstellationWebViewClient extends WebViewClient {

		/**
		 * Order matters: JS is initialised and iframes replaced before the flow is told, then
		 * pending scrolls and highlights are replayed, and doneLoading is set last.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (jsInterface != null) {
				jsInterface.initJavascript();
				jsInterface.replaceIframes();
			}

			if (bookViewerFlow != null)
				bookViewerFlow.onPageFinishedLoading();

			// Both a pending annotation and a pending anchor are replayed. The anchor is cleared,
			// while the flag stays set until getElementXYCallback consumes it.
			if (getAnnotationXYCalled && jsInterface != null) {

				if (selectedAnnotation != null) {
					jsInterface.getElementPositionForScroll(selectedAnnotation.getStartId());
				}

				if (anchor != null) {
					jsInterface.getAnchorPositionForScroll(anchor);
					anchor = null;
				}

			}

			if (drawSearchHighlights) {
				removePreviousSearchHighlights();
				showCurrentSearchHighlights();
			}

			doneLoading = true;
		}

		/**
		 * file URLs ending in "pdf" go to displayPdf and other file URLs to linkToPage; http links
		 * are posted as LinkPressedEvent. Returning true stops the WebView loading them, and other
		 * schemes load normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("file")) {

				if (url.endsWith("pdf"))
					bookViewerFlow.displayPdf(url);
				else
					bookViewerFlow.linkToPage(url);

				return true;

			}

			else if (url.startsWith("http") || url.startsWith("https")) {
				eventBus.post(new LinkPressedEvent(url));
				return true;
			}

			return false;
		}

	}

	public int getScrollTop() {
		return scrollTop;
	}

	/**
	 * Keeps the new top offset and reports it with the content height to the listener, if one is
	 * set.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		this.scrollTop = t;

		if (webviewListener != null)
			webviewListener.onScrollTopChanged(getContentHeight(), this.scrollTop);
	}

	public IConstellationWebViewListener getWebviewListener() {
		return webviewListener;
	}

	public void setWebviewListener(IConstellationWebViewListener webviewListener) {
		this.webviewListener = webviewListener;
	}

	/**
	 * Percentage equals the minimum plus increment times the stored level: a minimum of 80 and
	 * step of 10 at level 2 would give 100.
	 */
	private void adjustFontSize() {

		int zoomLevel = PreferenceManager.getDefaultSharedPreferences(bookViewerFlow.getActivity()).getInt(
				BookViewerFragmentActivity.PREF_READER_FONT_ZOOM_LEVEL, BookViewerFragmentActivity.DEFAULT_READER_FONT_ZOOM_LEVEL);

		int size = BookViewerFragmentActivity.MIN_FONT_ZOOM_PERCENT;
		size += (BookViewerFragmentActivity.INCREMENT_FONT_ZOOM_PERCENT * zoomLevel);

		getSettings().setTextZoom(size);

	}

	@SuppressWarnings("unused")
	protected ConstellationWebView getInstance() {
		return this;
	}

}
