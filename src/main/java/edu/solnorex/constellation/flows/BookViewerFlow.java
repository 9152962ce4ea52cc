/*
 * Coordinates the book reader: it holds the open book, its sections, the pager, the reader
 * fragment, the activity and the web view of the section on screen. A page turn updates the
 * position, section and nav point id, rebinds the current web view, sends analytics, posts a
 * PageTurnedEvent, reruns the search and retitles the activity. Each annotation action reads the
 * selection from the web view's JavaScript interface, stores or changes the annotation in
 * AnnotationsDb, redraws it, posts an UpdateAnnotationsEvent and queues a sync. setBookInfo and
 * setUIInfo must run before any page turn, because many methods use the section list, fragment,
 * pager and web view without null checks.
 */
package edu.solnorex.constellation.flows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.activities.TutorialActivity;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.SearchResultCurrentPage;
import edu.solnorex.constellation.dialogs.PopoverDialog;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.eventcapture.EventCaptureSectionNavigationType;
import edu.solnorex.constellation.events.PageTurnedEvent;
import edu.solnorex.constellation.events.UpdateAnnotationsEvent;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.fragments.BookViewerFragment;
import edu.solnorex.constellation.infrastructure.ActivityStarter;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Searcher;
import edu.solnorex.constellation.infrastructure.UrlUtils;
import edu.solnorex.constellation.infrastructure.ui.ConstellationViewPager;
import edu.solnorex.constellation.infrastructure.ui.ConstellationWebView;
import edu.solnorex.constellation.infrastructure.ui.IConstellationWebViewListener;
import edu.solnorex.constellation.infrastructure.ui.JavascriptInterface;
import edu.solnorex.constellation.models.AnnotationsDb;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.proxies.EnvironmentProxy;
import edu.solnorex.constellation.proxies.FileProxy;
import edu.solnorex.constellation.services.AnnotationSyncService;
import edu.solnorex.constellation.services.DiagnosticsSyncService;
import edu.solnorex.constellation.utils.SharedPreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Guice creates a single instance per injector, so every caller that injects this flow shares the
 * fields below.
 */
@Singleton
public class BookViewerFlow {

	private static final String TAG = "edu.solnorex.constellation.flows.BookViewerFlow";

	private Book book;
	private List<BookSection> allSections;
	private BookViewerFragment bookViewerFragment;
	private BookViewerFragmentActivity activity;
	private ConstellationViewPager viewPager;
	/**
	 * -1 means no section is shown yet. onBookChanged resets it, so the next page turn counts as a
	 * section change even at position 0.
	 */
	private int currentPosition = -1;
	private BookSection currentBookSection = null;
	/**
	 * Empty until the first page turn. saveBookmark stores it, and createAnnotation stamps it on
	 * new annotations.
	 */
	private String currentNavPointId = "";
	private boolean lockFragmentEditing;
	private ConstellationWebView currentWebView = null;
	/**
	 * Set by scrollToAnnotation and read once by scrollToElementCallback to decide whether a note
	 * menu opens. It is cleared after that use.
	 */
	private Annotation annotationForScrolling;
	/**
	 * Injected into the field, not through the constructor, so it is still null while the
	 * constructor runs.
	 */
	@Inject
	private SharedPreferencesWrapper bookmark;
	private boolean inKnowledgeCheck = false;
	
	private ActivityStarter activityStarter;
	private ApplicationState applicationState;
	private AnnotationsDb annotationsDb;
	private BookContent bookContent;
	private FlowUtils flowUtils;
	private PopoverDialog popoverDialog;
	private UrlUtils urlUtils;
	private FileProxy fileProxy;
	private EnvironmentProxy environmentProxy;
	private Tracker tracker;
	private Bus eventBus;
	private Searcher searcher;
	private EventCaptureManager eventCaptureManager;

	@Inject
	public BookViewerFlow(ActivityStarter activityStarter,
			ApplicationState applicationState,
			AnnotationsDb annotationsDb, FlowUtils flowUtils,
			BookContent bookContent,
			PopoverDialog popoverDialog, UrlUtils urlUtils, 
			FileProxy fileProxy, EnvironmentProxy environmentProxy,
			Tracker tracker, Bus eventBus, Searcher searcher, EventCaptureManager eventCaptureManager) {
		this.activityStarter = activityStarter;
		this.applicationState = applicationState;
		this.annotationsDb = annotationsDb;
        this.flowUtils = flowUtils;
        this.bookContent = bookContent;
        this.popoverDialog = popoverDialog;
		this.urlUtils = urlUtils;
		this.fileProxy = fileProxy;
		this.environmentProxy = environmentProxy;
		this.tracker = tracker;
		this.eventBus = eventBus;
		this.searcher = searcher;
		this.eventCaptureManager = eventCaptureManager;
	}
	
	public boolean isInKnowledgeCheck() {
		return this.inKnowledgeCheck;
	}
	
	public void setInKnowledgeCheck(boolean inKnowledgeCheck) {
		this.inKnowledgeCheck = inKnowledgeCheck;
	}

	/**
	 * Reports false while no fragment has been given through setUIInfo.
	 */
	public boolean bookviewerIsEditing() {
		if (this.bookViewerFragment != null)
			return this.bookViewerFragment.getEditing();
		else
			return false;
	}

	public Book getBook() {
		return this.book;
	}

	public int getCurrentPosition() {
		return this.currentPosition;
	}

	/**
	 * Also passes this flow and the book to the searcher, which performSearch uses on every page
	 * turn.
	 */
	public void setBookInfo(Book book, List<BookSection> allSections) {
		this.book = book;
		this.allSections = allSections;
		searcher.setHelpers(this, book);
	}

	/**
	 * Must be called before onPageTurned, cancelSelection or the close-menu methods, which use the
	 * fragment and pager directly.
	 */
	public void setUIInfo(BookViewerFragment bookViewerFragment,
			ConstellationViewPager viewPager) {
		this.bookViewerFragment = bookViewerFragment;
		this.viewPager = viewPager;
	}

	public void onCreate(BookViewerFragmentActivity activity) {
		setActivity(activity);
	}

	public void setActivity(BookViewerFragmentActivity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return this.activity;
	}

	public ConstellationWebView getCurrentWebView() {
		return this.currentWebView;
	}

	/**
	 * The old web view's listener is removed first, so a replaced view stops reporting scrolls.
	 * The new view forwards each scroll position to the event capture manager.
	 */
	public void setCurrentWebView(ConstellationWebView webView) {
		if (this.currentWebView != null) {
			this.currentWebView.setWebviewListener(null);
		}
		this.currentWebView = webView;

		if (this.currentWebView != null) {
			this.currentWebView.setWebviewListener(new IConstellationWebViewListener() {
				@Override
				public void onScrollTopChanged(int webX, int webY) {
					eventCaptureManager.trackScroll(webX, webY);
				}
			});
		}
	}

	public void setAnnotationForScrolling(Annotation annotation) {
		this.annotationForScrolling = annotation;
	}

	/**
	 * Keyed by book code, so each book keeps one bookmark. It needs a book, and it stores an empty
	 * id if no page has been turned yet.
	 */
	public void saveBookmark() {
		bookmark.putString(book.getBookCode(), currentNavPointId);
		bookmark.commit();
	}

	public void handleMotionEventMove() {
		if (this.currentWebView != null) {
			this.currentWebView.handleMotionEventMove();
		}
	}

	public List<Annotation> getCurrentAnnotations(String navPointId) {
		return this.annotationsDb.fetchAnnotationsPerBookAndNavPointId(this.book, navPointId);
	}

	/**
	 * Throws NullPointerException when no web view is current, unlike most methods here, which
	 * check first.
	 */
	public Point getCurrentTouchPoint() {
		return new Point(((int) this.currentWebView.getTouchDownX()), ((int) currentWebView.getTouchDownY()));
	}

	public void setMenuShowing(boolean menuShowing) {
		if (this.currentWebView != null)
			this.currentWebView.setMenuShowing(menuShowing);
	}

	/**
	 * Same effect as assigning lock directly.
	 */
	public void setLockFragmentEditing(boolean lock) {
		if (lock) {
			this.lockFragmentEditing = true;
		} else {
			this.lockFragmentEditing = false;
		}
	}

	public boolean isEditingLocked() {
		return this.lockFragmentEditing;
	}

	public void onPageTurned(int position) {
		this.onPageTurned(position, false);
	}

	/**
	 * Clears the selection and menus first, so nothing from the old page stays open over the new
	 * one.
	 */
	public void onPageTurned(int position, boolean trackNavigation) {
		cancelSelection();
		closeMenus();
		inKnowledgeCheck = false;

        // Old values are captured before the fields are overwritten. On the first turn,
        // oldPosition is -1, so any position counts as moving forward.
        int oldPosition = this.currentPosition;
        boolean movedForward = position > oldPosition;
        BookSection oldSection = this.currentBookSection;
        // False when the same position is announced again. Analytics, navigation capture and
        // activity.onPageTurned are then skipped, but the web view rebinding, event and search
        // still run.
        boolean sectionChanged = oldPosition != position;
		
		this.currentPosition = position;

		// The position indexes the collapsed section list, not allSections. A position past its
		// end throws IndexOutOfBoundsException.
		this.currentBookSection = BookSection.getCollapsedSections(allSections).get(this.currentPosition);
		this.currentNavPointId = this.currentBookSection.getNavPointId();

		String sectionLabel = this.currentBookSection.getTitle();

        if (sectionChanged) {
            tracker.send(new HitBuilders.EventBuilder("ReaderNav", "Section Loaded").setLabel(sectionLabel).build());

			// oldSection is null on the first display, so the initial load never records a
			// next/previous navigation.
			if(trackNavigation && oldSection != null && currentBookSection != null) {
				EventCaptureSectionNavigationType navigationType = movedForward ? EventCaptureSectionNavigationType.NextSection : EventCaptureSectionNavigationType.PreviousSection;
				eventCaptureManager.trackSectionNavigation(this.book, navigationType, oldSection.getNavPointId(), this.currentNavPointId, null);
			}
		}

		// Runs before the event and the search, so both see currentWebView already pointing at the
		// new page's view.
		onPageFinishedLoading();

		eventBus.post(new PageTurnedEvent());

		searcher.performSearch();

        BookViewerFragmentActivity activity = this.activity;
		if (activity != null)
			activity.setTitle(sectionLabel);

		if (sectionChanged && activity != null)
			activity.onPageTurned(this.currentBookSection);
	}

	/**
	 * Shows the menu at the touch-down point and disables paging. cancelSelection,
	 * createHighlight, updateOrCreateNote and onTouchActionDownNotOnSelectors turn paging back on.
	 */
	public void onPageLongTouchedCallback() {

		if (bookViewerFragment == null || currentWebView == null || viewPager == null) {
			Log.v(TAG,
					"Fragment might have been recycled which caused a NullPointerException");
			return;
		}

		this.bookViewerFragment.showNoteHighlightMenu(((int) this.currentWebView.getTouchDownX()),
				((int) this.currentWebView.getTouchDownY()));
		this.viewPager.setPagingEnabled(false);
	}

	/**
	 * The action menu is hidden only when no selection handles are visible, so touching a handle
	 * keeps it open. The fragment is used unconditionally below.
	 */
	public void onTouchActionDown(MotionEvent event) {
        if (this.activity != null) {
			this.activity.actionDown(event);
		}

		if (currentWebView != null && !currentWebView.selectorsVisible()) {
			bookViewerFragment.hideActionMenu();
		}
		
		// hides the note editor when they first touch anything on the screen
		bookViewerFragment.hideNoteEditor(true, true);
	}

	/**
	 * Paging is re-enabled even when there is no web view, so the pager must already be set.
	 */
	public void cancelSelection()
	{
		if (currentWebView != null)
		{
			currentWebView.cancelSelection();
		}
		viewPager.setPagingEnabled(true);
	}

	public void onTouchActionDownNotOnSelectors() {
		
		if (this.bookViewerFragment != null) {
			this.bookViewerFragment.hideActionMenu();
		}

        if (currentWebView != null) {
				currentWebView.getJavascriptInterface().textSelectOff();
		}
		if (this.viewPager != null) {
			this.viewPager.setPagingEnabled(true);
		}
	}

	/**
	 * A highlight opens the color menu; any other type opens the note view. Both appear at the
	 * last touch-down point.
	 */
	public void checkIfTouchingAnnotationCallback(Annotation annotation) {
		if (annotation != null && this.bookViewerFragment != null && this.currentWebView != null) {
			if (annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT) {
				bookViewerFragment.showHighlightAnnotationColorMenu(((int) this.currentWebView
						.getTouchDownX()), ((int) this.currentWebView.getTouchDownY()));
			} else {
				bookViewerFragment.showNoteAnnotation(annotation, ((int) this.currentWebView
						.getTouchDownX()), ((int) this.currentWebView.getTouchDownY()), false);
			}
		}
	}

	/**
	 * Start id, end id and text come from the web view's current selection, so a web view with an
	 * active selection is required. After storing, the flow draws the highlight, restores paging,
	 * notifies listeners and queues a sync.
	 */
	public void createHighlight(String colorInHTMLHex) {
		Annotation highlightAnnotation = createAnnotation(
				this.currentWebView.getJavascriptInterface()
						.getCurrentAnnotationStart(),
				this.currentWebView.getJavascriptInterface()
						.getCurrentAnnotationEnd(), colorInHTMLHex,
				this.currentWebView.getJavascriptInterface().getCurrentContent(), Annotation.ANNOTATION_TYPE_HIGHLIGHT);
		this.annotationsDb.addAnnotationFromDevice(highlightAnnotation);
		this.currentWebView.createHighlightChosen(colorInHTMLHex);
		this.viewPager.setPagingEnabled(true);
		eventBus.post(new UpdateAnnotationsEvent());
		enqueueAnnotationSyncService(this.book, this.activity);
	}

	/**
	 * Returns before any other step when there is no web view, so paging stays as it was.
	 */
	public void updateOrCreateNote(String noteText, String htmlColor) {
		if (this.currentWebView == null) {
			return;
		}
		
		// An empty note text writes nothing and only cancels the selection.
		if(!noteText.equalsIgnoreCase("")) {

            Annotation selectedAnnotation = this.currentWebView.getSelectedAnnotation();
            if (selectedAnnotation != null) {

				boolean changed = false;
				// The comparison ignores case, so an edit from "Note" to "note" is not saved.
				// Colors are also compared ignoring case.
				if (!noteText.equalsIgnoreCase(selectedAnnotation.getContent())) {
					selectedAnnotation.setContent(noteText);
					changed = true;
				}
				if(!htmlColor.equalsIgnoreCase(selectedAnnotation.getHTMLColor()))
				{
					selectedAnnotation.setHTMLColor(htmlColor);
					this.currentWebView.changeCurrentNoteAnnotationColor(selectedAnnotation);
					changed = true;
				}
				// The annotation is stored only when its text or color differs.
				if (changed){
					this.updateAnnotation(selectedAnnotation);
				}
				
			} else {

                // With no note selected, a new note is built from the current selection range.
                Annotation noteAnnotation = createAnnotation(
						this.currentWebView.getJavascriptInterface()
								.getCurrentAnnotationStart(),
						this.currentWebView.getJavascriptInterface()
								.getCurrentAnnotationEnd(), htmlColor, noteText,
						Annotation.ANNOTATION_TYPE_NOTE);
				this.annotationsDb.addAnnotationFromDevice(noteAnnotation);
				this.currentWebView.createNoteChosen(htmlColor);
			}
		}
		else {
			this.currentWebView.cancelSelection();
		}
		
		// These steps run on every path, including the empty-text and unchanged cases, so a sync
		// is queued even when nothing was written.
		if (this.viewPager != null) {
			this.viewPager.setPagingEnabled(true);
		}
		
		if (this.eventBus != null) {
			this.eventBus.post(new UpdateAnnotationsEvent());
		}

		enqueueAnnotationSyncService(this.book, this.activity);
	}

	/**
	 * Does nothing when the new text equals the old one ignoring case. Unlike changeNoteColor, it
	 * does not redraw the web view.
	 */
	public void updateNoteContent(Annotation annotation, String noteText) {
		if(!noteText.equalsIgnoreCase(annotation.getContent())) {
			annotation.setContent(noteText);
			this.updateAnnotation(annotation);
			eventBus.post(new UpdateAnnotationsEvent());
			enqueueAnnotationSyncService(this.book, this.activity);
		}
	}

	/**
	 * Records the color in application state as the note color and saves even when it is
	 * unchanged. It needs a current web view.
	 */
	public void changeNoteColor(Annotation annotation, String htmlColor) {
		if (annotation != null) {
			applicationState.setNoteColor(htmlColor);
			annotation.setHTMLColor(htmlColor);
			this.currentWebView.changeCurrentNoteAnnotationColor(annotation);
			this.updateAnnotation(annotation);
			eventBus.post(new UpdateAnnotationsEvent());
			enqueueAnnotationSyncService(this.book, this.activity);
		}
	}

	/**
	 * The color goes to application state even when no annotation is selected or the color is
	 * unchanged.
	 */
	public void changeCurrentHighlightColor(String htmlColor) {
        changeHighlightColor(currentWebView.getSelectedAnnotation(), htmlColor);
		applicationState.setHighlightColor(htmlColor);
	}

	public void changeHighlightColor(Annotation annotation, String htmlColor) {
		// Case-sensitive here, unlike the note comparisons, so "#FFAA00" and "#ffaa00" count as
		// different and trigger a save.
		if (annotation != null && !htmlColor.equals(annotation.getHTMLColor())) {
			annotation.setHTMLColor(htmlColor);
			this.updateAnnotation(annotation);
			this.currentWebView.changeHighlightColor(annotation);
			eventBus.post(new UpdateAnnotationsEvent());
			enqueueAnnotationSyncService(this.book, this.activity);
		}
	}

	public void deleteCurrentNote() {
		deleteNote(currentWebView.getSelectedAnnotation());
	}

	/**
	 * The annotation is marked for deletion rather than removed from the database, then erased
	 * from the page. The queued sync follows.
	 */
	public void deleteNote(Annotation annotation) {
		if (annotation != null) {
			this.annotationsDb.markAnnotationForDeletion(annotation);
			this.currentWebView.deleteCurrentNote(annotation);
			eventBus.post(new UpdateAnnotationsEvent());
			enqueueAnnotationSyncService(this.book, this.activity);
		}
	}

	public void deleteCurrentHighlight() {
		deleteHighlight(currentWebView.getSelectedAnnotation());
	}

	public void deleteHighlight(Annotation annotation) {
		if (annotation != null) {
			this.annotationsDb.markAnnotationForDeletion(annotation);
			this.currentWebView.deleteCurrentHighlight(annotation);
			eventBus.post(new UpdateAnnotationsEvent());
			enqueueAnnotationSyncService(this.book, this.activity);
		}
	}

	/**
	 * Finds the page by a tag equal to the position, so pager pages must be tagged that way. The
	 * result is null while that page has no view yet.
	 */
	public void onPageFinishedLoading() {
		setCurrentWebView((ConstellationWebView)this.viewPager.findViewWithTag(this.currentPosition));
        if (this.currentWebView != null) {
			// Scrolling to 1 first makes the final scrollTo(0, 0) a real change even when the view
			// is already at the top, since View.scrollTo does nothing for an unchanged position.
			this.currentWebView.scrollTo(0, 1);
			this.currentWebView.scrollTo(0, 0);
			this.currentWebView.drawAnnotations();
		}
		
	}

	/**
	 * The three close methods differ only in the flags passed to hideNoteEditor: (false, true)
	 * here, (false, false) in closeMenusIgnoreKeyboard and (true, true) in saveAndCloseMenus.
	 */
	public void closeMenus() {
		bookViewerFragment.hideNoteEditor(false, true);
		bookViewerFragment.hideActionMenu();
	}
	
	public void closeMenusIgnoreKeyboard() {
		bookViewerFragment.hideNoteEditor(false, false);
		bookViewerFragment.hideActionMenu();
	}
	
	public void saveAndCloseMenus()
	{
		bookViewerFragment.hideNoteEditor(true, true);
		bookViewerFragment.hideActionMenu();
	}

	public void highlightSearchResults(List<SearchResultCurrentPage> result) {
        if (this.currentWebView != null) {
			this.currentWebView.highlightSearchResult(result);
		}
	}
	
	public void scrollToSearchItem(int currentPosition)
	{
		// Clearing this means that, if scrollToElementCallback runs next, it will not open a note
		// menu.
		this.annotationForScrolling = null;
		if (this.currentWebView != null)
		{
			this.currentWebView.getSearchXY(currentPosition);
		}
	}

	/**
	 * The annotation is stored before the coordinates are requested, so the later scroll callback
	 * can open a note editor for it. With no web view, nothing is stored.
	 */
	public void scrollToAnnotation(Annotation annotation) {
		if (annotation != null) {
			if (this.currentWebView != null) {
				this.annotationForScrolling = annotation;
				this.currentWebView.getAnnotationXY(annotation);
			} 
		}
	}

	/**
	 * Converts page coordinates to view pixels by multiplying by the web view's scale, then
	 * scrolls so the element sits at mid-screen. Example: scale 2, webY 600, screen height 1000
	 * gives viewY 1200; 1200 > 500, so it scrolls to 1200 - 500 = 700. Any viewY of 500 or less
	 * scrolls to the top.
	 */
	public void scrollToElementCallback(int webX, int webY) {
		DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
		int viewX = (int) (webX * this.currentWebView.getScale());
		int viewY = (int) (webY * this.currentWebView.getScale());
		int scrollTo = 0;

		if (viewY > metrics.heightPixels / 2) {
			scrollTo = viewY - metrics.heightPixels / 2;
		}
		this.currentWebView.scrollTo(0, scrollTo);

		// Only notes open a menu after scrolling. The field is cleared afterwards, so each request
		// opens at most one menu.
		if (this.annotationForScrolling != null
				&& this.annotationForScrolling.getType() == Annotation.ANNOTATION_TYPE_NOTE) {
			openNoteMenu(viewX, viewY);
		}
		this.annotationForScrolling = null;
	}

	/**
	 * Subtracts the current scroll to turn page pixels into on-screen pixels. Example: viewY 1200
	 * after scrolling to 700 gives 500, the middle of a 1000-pixel screen.
	 */
	private void openNoteMenu(int x, int y) {
		int viewX = x - this.currentWebView.getScrollX();
		int viewY = y - this.currentWebView.getScrollY();
		this.bookViewerFragment.showNoteAnnotation(this.annotationForScrolling, viewX, viewY, false);
	}

	/**
	 * Each call makes a fresh random GUID, the owner is the logged-in username, and the section is
	 * the current nav point. Capture tracking starts before the caller stores the annotation, so a
	 * current web view is required.
	 */
	private Annotation createAnnotation(int startId, int endId, String htmlColor,
			String text, long type) {
		Annotation annotation = new Annotation();
		annotation.setBookCode(book.getBookCode());
		annotation.setContent(text);
		annotation.setEndId(endId);
		annotation.setEvent(Annotation.ANNOTATION_EVENT_ADDUPDATE);
		annotation.setGuid(UUID.randomUUID().toString());
		annotation.setHTMLColor(htmlColor);
        annotation.setNavPointId(this.currentNavPointId);
        annotation.setOwner(applicationState.getUsername());
        annotation.setShared(false);
        annotation.setStartId(startId);
        annotation.setType(type);
		annotation.setDirty(false);
		this.trackAnnotation(annotation);
		return annotation;
	}

	public void linkToPage(String url) {
		
		// A link with no nav point id is ignored entirely, including its anchor.
		String navPointId = urlUtils.extractNavPointId(url);
		String scrollTag = urlUtils.extractAnchor(url);

		if (navPointId != null) {

			BookSection bookSection = BookSection.getSectionByNavPointId(
					this.allSections, navPointId);
			// An unknown section leaves the page unchanged, but the anchor is still looked up.
			if (bookSection != null) {
				this.bookViewerFragment.goToSection(bookSection);
			}

			if (scrollTag != null && scrollTag.length() > 0) {
				// The anchor is requested on whichever web view is current right after
				// goToSection.
				this.currentWebView.getAnchorXY(scrollTag);
			}

		}
	}

	/**
	 * Finishing the reader activity ends the reading session.
	 */
	public void bookshelfMenuItemSelected() {
		this.activity.finish();
	}

	public BookSection getCurrentBookSection() {
		return this.currentBookSection;
	}

	public void logoutMenuItemSelected()
	{
		flowUtils.startLoginActivity();
	}

	/**
	 * These three handlers have empty bodies.
	 */
	public void tableOfContentsMenuItemSelected() {}

    public void annotationSummaryMenuItemSelected() {}

    public void searchMenuItemSelected() {}

	public void termsOfUseMenuItemSelected() {
		this.popoverDialog.show(this.activity, PopoverDialog.TERMS_OF_USE);
	}

	public void privacyPolicyMenuItemSelected() {
		this.popoverDialog.show(this.activity, PopoverDialog.PRIVACY_POLICY);
	}

	public void dismissTermsOfUseDialog() {
		this.popoverDialog.dismiss();
	}

	public boolean isTermsOfUseDialogShowing() {
		return this.popoverDialog.isShowing();
	}

	public void tutorialMenuItemSelected() {
		this.activityStarter.startActivity(TutorialActivity.class);
	}

	public void displayPdf(String assetPath) {
		//Extract the filename and the extension of the file targeted to be displayed.
		String fileName = assetPath.substring(assetPath.lastIndexOf("/") + 1);
		// The name before the last dot is the temp-file prefix, and the extension keeps its
		// leading dot. File.createTempFile throws IllegalArgumentException when that name is
		// shorter than three characters, and that is not caught here.
		String name = fileName.substring(0, fileName.lastIndexOf("." ));
		// Example: assetPath "media/guide.pdf" gives fileName "guide.pdf", name "guide" and
		// extension ".pdf". A name with no dot makes lastIndexOf return -1, and substring(0, -1)
		// throws.
		String extension = fileName.substring(fileName.lastIndexOf("."));

		File f = null;
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	//api level >= 11
				//Creates a temporary file in the cache folder that the file provider shares.
				f = File.createTempFile(name, extension, getActivity().getCacheDir());
				// On these API levels, the PDF bytes are read from the book's zip entry of the
				// same name.
				byte[] pdf = this.bookContent.getZipEntryAsBinary(book, fileName);
				//Writes into the temporary file binary data of the pdf file which we need to display.
				fileProxy.writeToFile(pdf, f);
			}
			else {	//api level < 11
				//Creates a temporary file in the public folder.
				f = File.createTempFile(name, extension, this.environmentProxy.getPublicDir());
				//Constructs a file object which serves as the source file.
				File source = new File(this.bookContent.getOpenBookPath(), fileName);
				//Copies the source file (pdf from the open book) to the destination file(temporary file in the public folder)
				fileProxy.copyFile(source, f);
			}
		} catch (BookContentReadingException e) {
			// On a failure, any temp file that was created is deleted, so the exists check below
			// fails and nothing is opened.
			e.printStackTrace();
			if (f != null) f.delete();
		} catch (IOException e){
			e.printStackTrace();
			if (f != null) f.delete();
		}

		// A read or write failure above leaves f null or deletes it, so the viewer is started only
		// for a file that was written whole.
		if(f != null && f.exists()){
			//Intent object used to tell the android operating system to open a specific file.
			// The viewer, another app, reads the private file through the app's file provider.
			Uri uri = FileProvider.getUriForFile(getActivity(), "edu.solnorex.constellation.files", f);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			// FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read the content URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				getActivity().startActivity(intent);
			}
			catch(Exception e) {
				// Any failure to start the viewer, such as no app handling PDFs, ends in this
				// message.
				Toast.makeText(getActivity(), "No application available to view PDF", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		else {
			try {
				// Logs the temp file's full path when one was created, otherwise the bare file
				// name.
				Log.e("BookViewerFlow", "File does not exists: " + (f != null ? f.getCanonicalPath() : fileName));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With -1, the next onPageTurned treats whatever position it gets as a section change.
	 */
	public void onBookChanged() {
		currentPosition = -1;
	}

	/**
	 * Starts capture tracking and then stores the annotation. Callers ignore the returned database
	 * result.
	 */
	private boolean updateAnnotation(Annotation annotation)
	{
		trackAnnotation(annotation);

		return annotationsDb.updateAnnotation(annotation);
	}

	private void trackAnnotation(final Annotation annotation)
	{
		// The selected text arrives through a callback, so the capture event may be sent after
		// this method has returned. A current web view is required.
		currentWebView.getJavascriptInterface().getStringForRange(
			new JavascriptInterface.StringForRangeCallback() {
				@Override
				public void stringContent(String selectedText) {
					if (annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT) {
						eventCaptureManager.trackHighlight(annotation.getGuid(), annotation.getColor(), selectedText);
					} else {
						eventCaptureManager.trackNote(annotation.getGuid(), annotation.getColor(), selectedText, annotation.getContent());
					}
			}
		}, annotation.getStartId(), annotation.getEndId());
	}

	/**
	 * Skips quietly when the book or context is null. The book travels as the "Book" extra of the
	 * queued work.
	 */
	public static void enqueueAnnotationSyncService(Book book, Context context){
		if(book != null && context != null) {
			Intent intent = new Intent();
			intent.putExtra("Book", book);
			AnnotationSyncService.enqueueWork(context, intent);
		}
	}

	/**
	 * Same pattern as the annotation sync, queued to the diagnostics service instead.
	 */
	public static void enqueueDiagnosticsSyncService(Book book, Context context){
		if(book != null && context != null) {
			Intent intent = new Intent();
			intent.putExtra("Book", book);
			DiagnosticsSyncService.enqueueWork(context, intent);
		}
	}

}
