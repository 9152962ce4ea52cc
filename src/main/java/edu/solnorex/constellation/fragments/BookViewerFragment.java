/*
 * Shows a book's sections in a swipeable pager and hands paging, section navigation and annotation
 * menus to an injected BookViewerFlow. onViewCreated sets the adapter's click listeners, gives the
 * flow the book and the UI, and selects the starting page; each later page change goes to
 * flow.onPageTurned. Highlight and note menus are support ActionModes whose layout depends on a
 * menu state set just before a short delayed start. Note text is edited in an EditText overlay and
 * saved through the flow when the overlay is hidden. The fragment is subscribed to the event bus
 * only between onResume and onPause, and during that time link events open an external viewer.
 */
package edu.solnorex.constellation.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.activities.ConstellationApplication;
import edu.solnorex.constellation.adapters.BookViewerPagerAdapter;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.events.LinkPressedEvent;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.ui.AssessmentViewFactory;
import edu.solnorex.constellation.infrastructure.ui.ConstellationOnPageChangeListener;
import edu.solnorex.constellation.infrastructure.ui.ConstellationViewPager;
import edu.solnorex.constellation.infrastructure.ui.CustomAdvancedWebview;
import edu.solnorex.constellation.infrastructure.ui.OnChapterSummaryListener;
import edu.solnorex.constellation.infrastructure.ui.OnContinueReadingListener;
import edu.solnorex.constellation.infrastructure.ui.OnLearningObjectiveListener;
import edu.solnorex.constellation.utils.KeyBoardUtil;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BookViewerFragment extends RoboFragment implements CustomAdvancedWebview.Listener {
    /**
     * Log tag used by the delayed menu runnable and the action callback; handleNoteItem logs under
     * the same literal string.
     */
    private static final String TAG = "BookViewerFragment";
    // <editor-fold defaultstate="collapsed" desc="Fields">
    @Inject
    private BookViewerFlow bookViewerFlow;
    /**
     * The adapter is injected but can be replaced through setPagerAdapter, which is why
     * getCurrentBookSection, onActivityResult and refreshWebview check it for null.
     */
    @Inject
    private BookViewerPagerAdapter pagerAdapter;
    @Inject
    private Bus eventBus;
    @Inject
    private ApplicationState applicationState;
    @Inject
    private AssessmentViewFactory assessmentViewFactory;

    /**
     * Bound from the inflated bookviewer layout, so it is only usable from onViewCreated onward.
     */
    @InjectView(R.id.viewpager)
    private ConstellationViewPager viewPager;

    /**
     * Required launch extras; bookSections is the ordered list whose positions match the pager's
     * page indexes, as the index lookups in goToSection and onViewCreated assume.
     */
    @InjectExtra("Book")
    private Book book;
    @InjectExtra("BookSections")
    private List<BookSection> bookSections;
    /**
     * Optional, so it is null when no starting section was passed, and the first page is shown
     * then.
     */
    @InjectExtra(value="StartingSection", optional=true)
    private BookSection startingSection;
    /**
     * Overlay editor for note text; its visibility is what hideNoteEditor checks to decide whether
     * a note is open.
     */
    @InjectView(R.id.note_edit)
    private EditText noteEditor;

    /**
     * True while the note overlay is open; showNoteAnnotation sets it and hideNoteEditor clears
     * it.
     */
    private boolean editing;

    /**
     * The ActionMode currently shown, or null; onDestroyActionMode resets it so finish() is not
     * called twice on an ended mode.
     */
    private ActionMode actionMode;
    /**
     * A single callback instance is reused for every menu, so its menuState must be set before
     * each startSupportActionMode call.
     */
    private AnnotationActionModeCallback annotationActionModeCallback = new AnnotationActionModeCallback();
    /**
     * Posts the delayed ActionMode starts; it is created on the fragment's construction thread.
     */
    private Handler modeHandler = new Handler();
    /**
     * Color string sent to the flow with the note text on save; setNoteEditorColor keeps it in
     * step with the editor background.
     */
    private String currentNoteColor;
    /**
     * Stays 0 until onViewCreated reads the display width, and getBoundedPoint clamps against it.
     */
    private int screenWidth;
    
    public int getCurrentPageIndex(){
    	return viewPager.getCurrentItem();
	}
    
    public void setCurrentPage(int pageIndex){
    	viewPager.setCurrentItem(pageIndex);
    }
    
    public boolean getEditing(){
    	return editing;
    }
    
    public void setEditing(boolean edit){
    	editing = edit;
    }

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Inflation Handlers">

    public BookViewerFragment() {
        // Default note color, matching the first (orange) case in setNoteEditorColor.
        this.currentNoteColor = "rgba(255,230,138,1.0)";
        screenWidth = 0;
        editing = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flow is told about the book change before any adapter or page setup below.
        bookViewerFlow.onBookChanged();
       
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Resets the shared callback so no stale menu layout carries over from an earlier view.
        this.annotationActionModeCallback.setMenuState(AnnotationActionModeCallback.MENU_STATE_NOMENU);

        // All adapter inputs and listeners are set before setAdapter, so the pages built on attach
        // already have them.
        pagerAdapter.setBookAndBookSections(book, bookSections);
        pagerAdapter.setFlow(bookViewerFlow);
        pagerAdapter.setOnLearningObjectiveListener(new OnLearningObjectiveListener() {
            @Override
            public void onLearningObjectiveClicked(String navPointId) {
            	BookSection bs = BookSection.getSectionByNavPointId(bookSections, navPointId);
                goToSection(bs);
            }
        });
        // Looks up the section after the given one; when none is returned, such as past the last
        // section, the click does nothing.
        pagerAdapter.setOnContinueReadingListener(new OnContinueReadingListener() {
            @Override
            public void onContinueReadingClicked(String navPointId) {
            	BookSection bs = BookSection.getNextSectionByNavPointId(bookSections, navPointId);
            	if(bs!=null){
            		goToSection(bs);
            	}
            }
        });
        // All three chapter-summary actions navigate to the section named by their nav point id.
        pagerAdapter.setOnChapterSummaryListener(new OnChapterSummaryListener() {
			
			@Override
			public void onReviewPreTestResultClicked(String navPointId) {
				BookSection bs = BookSection.getSectionByNavPointId(bookSections, navPointId);
                goToSection(bs);				
			}
			
			@Override
			public void onRetakePostTestClicked(String navPointId) {
				BookSection bs = BookSection.getSectionByNavPointId(bookSections, navPointId);
                goToSection(bs);				
			}

			@Override
			public void onReviewPostTestResultClicked(String navPointId) {
				BookSection bs = BookSection.getSectionByNavPointId(bookSections, navPointId);
                goToSection(bs);
			}
		});
        
        // Registers this fragment as the web view listener; its Listener callbacks at the end of
        // the class are empty.
        pagerAdapter.setAdvanceWebviewListener(getActivity(), this);

        viewPager.setAdapter(pagerAdapter);
        BookViewerFragment.PageListener pageListener = new BookViewerFragment.PageListener();
        viewPager.setConstellationOnPageChangeListener(pageListener);

        // The flow needs book and UI info before the onPageTurned calls just below.
        bookViewerFlow.setBookInfo(book, bookSections);
        bookViewerFlow.setUIInfo(this, viewPager);
        if(startingSection != null)
        {
        	// If the starting section is not found in bookSections, the index is null and neither
        	// setCurrentItem nor onPageTurned runs.
        	Integer index = BookSection.getIndex(bookSections, startingSection);
        	if(index != null)
        	{
        		viewPager.setCurrentItem(index);
        		bookViewerFlow.onPageTurned(index);
        	}
        }
        else
        {
        	viewPager.setCurrentItem(0);
            bookViewerFlow.onPageTurned(0);
        }

        // Returns false so the pager still processes each event; the listener only watches the
        // gesture.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // During a drag, ancestors are asked not to take the touch stream, and the
                        // flow is told that a move happened.
                        viewPager.requestDisallowInterceptTouchEvent(true);
                        bookViewerFlow.handleMotionEventMove();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release or cancel ends the drag and lets ancestors intercept touches
                        // again.
                        viewPager.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Registered only while resumed, so onLinkPressed receives nothing while paused.
    	eventBus.register(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Leaving the screen saves and closes any open note and hides the keyboard before the bus
    	// registration is dropped.
    	hideNoteEditor(true,true);
    	eventBus.unregister(this);
    }   

    @Override
    public void onDestroyView() {
        // Detaches the adapter before the view is torn down so the pager no longer holds its
        // pages.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        return inflater.inflate(R.layout.bookviewer, container, false);
    }

    @Subscribe
    public void onLinkPressed(LinkPressedEvent event) {
        String url = event.getUrl();
        // Opens the link with ACTION_VIEW; when no app can handle the URI, a toast is shown
        // instead of crashing.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No application available to open this link", Toast.LENGTH_SHORT).show();
        }
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Setters">
    public void setViewPager(ConstellationViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setPagerAdapter(BookViewerPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public Methods">
    public void knowledgeCheckClicked() {
    	// Shows the knowledge check as a dialog fragment under the tag "knowledgeCheckFragment".
    	KnowledgeCheckFragment knowledgeCheckFragment = new KnowledgeCheckFragment();
		knowledgeCheckFragment.show(getFragmentManager(), "knowledgeCheckFragment");    	
    }
    
    public void goToSection(BookSection bookSection){
    	// Navigates without discarding any cached assessment view.
    	goToSection(bookSection, false);
    }
    
    public void goToSection(BookSection bookSection, boolean refreshWebview){
    	// A section missing from bookSections gives a null index, and the call does nothing.
    	Integer index = BookSection.getIndex(bookSections, bookSection);
        if(index != null){
        	viewPager.setCurrentItem(index);
        	// Only for assessment sections when asked: the cached view for that nav point is
        	// removed, then the adapter is notified of a data change.
        	if(bookSection.isAssessment() && refreshWebview){
        		assessmentViewFactory.removeFromCache(book, bookSection.getNavPointId());
        		pagerAdapter.notifyDataSetChanged();
        	}
        	bookViewerFlow.onPageTurned(index);
        }
    }
    
    public BookSection getCurrentBookSection(){
    	// Returns null when no adapter is set; otherwise the adapter decides which section is
    	// current.
    	if(pagerAdapter != null){
    		return pagerAdapter.getCurrentBookSection();
    	}else{
    		return null;
    	}
    }

    private void setNoteEditorColor(String color) {
    	// The chosen color is also stored in ApplicationState, so the next new note opens in it.
    	applicationState.setNoteColor(color);
    	
        currentNoteColor = color;
        // Colors are compared ignoring case; an unmatched string leaves the old background but
        // still becomes currentNoteColor.
        if (color.equalsIgnoreCase("rgba(255,230,138,1.0)")) {
            noteEditor.setBackgroundResource(R.drawable.edit_back_orange);
        } else if (color.equalsIgnoreCase("rgba(212,241,255,1.0)")) {
        	noteEditor.setBackgroundResource(R.drawable.edit_back_blue);
        } else if (color.equalsIgnoreCase("rgba(215,255,143,1.0)")) {
        	noteEditor.setBackgroundResource(R.drawable.edit_back_green);
        }
        // Padding is set again after the background resource, in fixed pixels.
        noteEditor.setPadding(16, 8, 16, 8);
    }
    
    public void hideActionMenu(){
    	// Tells the flow the menu is gone, even when no ActionMode is active.
    	bookViewerFlow.setMenuShowing(false);
    	if (actionMode != null) {
    		actionMode.finish();
        }
    }

    public void showNoteHighlightMenu(int x, int y) {
    	// The flow is told the menu is showing right away, before the delayed ActionMode actually
    	// starts.
    	bookViewerFlow.setMenuShowing(true);

        annotationActionModeCallback.setMenuState(AnnotationActionModeCallback.MENU_STATE_NOTEHIGHLIGHT);

        // The ActionMode starts 10 ms later from the handler, so the activity is checked first
        // because the fragment may have detached by then.
        modeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(getActivity() != null && getActivity().getApplication() != null){
	            	((ConstellationApplication)getActivity().getApplication()).getCloseMenus();
	                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(annotationActionModeCallback);
            	}else{
	            	Log.v(TAG, "GetActivity() became null!");
            	}
            	
            }
        }, 10);
    }

    public void showHighlightAnnotationColorMenu(int x, int y) {
    	bookViewerFlow.setMenuShowing(true);
        // Same delayed start as the note-highlight menu, but with the highlight color layout.
        annotationActionModeCallback.setMenuState(AnnotationActionModeCallback.MENU_STATE_HIGHLIGHT);

        modeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity within the delay.
                if (getActivity() == null) return;
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(annotationActionModeCallback);
            }
        }, 10);
    }

    public void showNoteMenu() {
    	bookViewerFlow.setMenuShowing(true);
    	// If the note menu state is already set, no new ActionMode is started, so repeated calls
    	// while a note is open do not stack menus.
    	if(annotationActionModeCallback.getMenuState() != AnnotationActionModeCallback.MENU_STATE_NOTE){	
            annotationActionModeCallback.setMenuState(AnnotationActionModeCallback.MENU_STATE_NOTE);
            modeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(annotationActionModeCallback);
                    // If the application reports menus should be closed, the newly started mode is
                    // finished at once.
                    if(((ConstellationApplication)getActivity().getApplication()).getCloseMenus()) {
                        actionMode.finish();
                    }
                }
            }, 10);
    	}
    }

    public void showNoteAnnotation(Annotation annotation, int x, int y, boolean newNote) {
    	
        // Clears text left from an earlier note; for an existing annotation the text is then
        // replaced below.
        if (newNote) {
            noteEditor.setText("");
        }

        setEditing(true);
        // An existing annotation brings its own text and color; a null one takes the saved default
        // color and opens the keyboard.
        if (annotation != null) {
            noteEditor.setText(annotation.getContent());
            setNoteEditorColor(annotation.getHTMLColor());
        } else {
            showNewNote();
        }

        // Shows the overlay above the pager pages and then opens the note color menu.
        noteEditor.setVisibility(View.VISIBLE);
        noteEditor.bringToFront();
        bookViewerFlow.setMenuShowing(true);
        showNoteMenu();
    }
    
    private void showNewNote(){
    	setNoteEditorColor(applicationState.getNoteColor());
        // Focus and keyboard are requested after layout by posting to the editor, not inline.
        noteEditor.post(new Runnable() {
            @Override
            public void run() {
            	noteEditor.requestFocus();
            	KeyBoardUtil.showKeyboard(getActivity(), noteEditor, true);
            }
        });
    }
    
    public void hideNoteEditor(boolean save, boolean hideKeyboard){
    	// Saving and closing only happen when the overlay is visible; keyboard hiding below runs
    	// either way.
    	if (noteEditor.getVisibility() == View.VISIBLE) {
        	setEditing(false);
        	// Saved text and currentNoteColor go to the flow, which updates the current note or
        	// creates one.
        	if(save){
        		//save content of the note
        		bookViewerFlow.updateOrCreateNote(noteEditor.getText().toString(), this.currentNoteColor);
        	}
                // INVISIBLE keeps the editor's layout space, unlike GONE.
                noteEditor.setVisibility(View.INVISIBLE);
            if (actionMode != null) {
        		actionMode.finish();
            }
        }
        // Passing false to showKeyboard hides it for the editor.
        if(hideKeyboard){
        	KeyBoardUtil.showKeyboard(getActivity(), noteEditor, false);
        }
    }

    /**
     * Clamps a point so an element of the given width fits horizontally and does not go above the
     * top; the bottom is not bounded. Example: screenWidth 1080, width 300, x 900 gives x 780; x
     * -20 gives 0.
     */
    public Point getBoundedPoint(int x, int y, int width) {
        Point newPoint = new Point();

        //check bounds
        if (x < 0) { //Left
            x = 0;
        }

        // The right check runs after the left one, so it decides the final x whenever both apply.
        if (x > (screenWidth - width)) { //Right
            x = screenWidth - width;
        }

        if (y < 0) { //Top
            y = 0;
        }

        newPoint.x = x;
        newPoint.y = y;
        return newPoint;
    }
    
    /**
     * Picks the menu icon showing the stored highlight or note color for the given item id.
     */
    private int getButtonId(int item){
    	if(item == R.id.highlight_item){
    		String highlightColor = applicationState.getHighlightColor();
    		if (highlightColor.equalsIgnoreCase("rgba(254,255,160,1.0)")) {
    			return R.drawable.highlight_yellow_btn;
            } else if (highlightColor.equalsIgnoreCase("rgba(254,223,254,1.0)")) {
                return R.drawable.highlight_pink_btn;
            } else if (highlightColor.equalsIgnoreCase("rgba(227,255,176,1.0)")) {
                return R.drawable.highlight_green_btn;
            }
    	}else if(item == R.id.note_item){
    		String noteColor = applicationState.getNoteColor();
    		if (noteColor.equalsIgnoreCase("rgba(255,230,138,1.0)")) {
    			return R.drawable.edit_note_orange_btn;
            } else if (noteColor.equalsIgnoreCase("rgba(212,241,255,1.0)")) {
                return R.drawable.edit_note_blue_btn;
            } else if (noteColor.equalsIgnoreCase("rgba(215,255,143,1.0)")) {
                return R.drawable.edit_note_green_btn;
            }
    	}
    	// Returned when the item is neither menu entry or the stored color matches no case.
    	return 0;
    }
    
    private void handleNoteItem(){
        // A new note is placed at the flow's last touch point; the coordinates are only logged and
        // passed on.
        Point point = this.bookViewerFlow.getCurrentTouchPoint();
        Log.e("BookViewerFragment","handleNoteItem(): x=" + point.x +" y="+point.y);
        showNoteAnnotation(null, point.x, point.y, true);
    }
    
    private void handleHighlightItem(){
    	// Creates a highlight over the current selection in the stored highlight color.
    	this.bookViewerFlow.createHighlight(applicationState.getHighlightColor());
    }
    
    private void handleDeleteHighlightItem(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button deletes; the negative button shares this listener and
                // does nothing.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    	bookViewerFlow.deleteCurrentHighlight();
                        break;
                }
            }
        };

        // Dialogs are built on the flow's activity, not on getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(bookViewerFlow.getActivity());
        builder.setMessage(getString(R.string.areYouSureHighlight)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }
    
    private void handleDeleteNote(){    	
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    	bookViewerFlow.deleteCurrentNote();
                    	// After the delete, the overlay is closed without saving so the deleted
                    	// note is not written back.
                    	hideNoteEditor(false, true);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(bookViewerFlow.getActivity());
        builder.setMessage(getString(R.string.areYouSureNote)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards results to the adapter, which holds the page views that may have started
		// activities.
		if(pagerAdapter != null){
			pagerAdapter.onActivityResult(requestCode, resultCode, data);
		}
		
	}

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="OnPageChangeListener">
    private class PageListener implements ConstellationOnPageChangeListener {
        @Override
        public void onPageSelected(int position, boolean userTriggered) {
            // Each selected page also counts as a move for the flow, then the turn is reported
            // along with whether the user caused it.
            bookViewerFlow.handleMotionEventMove();
            bookViewerFlow.onPageTurned(position, userTriggered);
        }
    }
    //</editor-fold>
    
    public void refreshWebview(){
    	// Notifies the adapter of a data change; does nothing when no adapter is set.
    	if(pagerAdapter != null) {
    		pagerAdapter.notifyDataSetChanged();
    	}
    }

    //<editor-fold defaultstate="collapsed" desc="Annotation Action Mode Callback">
    private class AnnotationActionModeCallback implements ActionMode.Callback {
        /**
         * Menu states: NOMENU inflates nothing, NOTEHIGHLIGHT offers adding a note or highlight,
         * NOTE shows note colors and delete, HIGHLIGHT shows highlight colors and delete.
         */
        public static final int MENU_STATE_NOMENU = -1;
        public static final int MENU_STATE_NOTEHIGHLIGHT = 0;
        public static final int MENU_STATE_NOTE = 1;
        public static final int MENU_STATE_HIGHLIGHT = 2;

        /**
         * Read in onCreateActionMode, so it must be set before the mode is started.
         */
        private int menuState;
        /**
         * When false, the next onDestroyActionMode skips saving the note and cancelling the
         * selection; it is cleared only by the note_item action.
         */
        private boolean clearSelections = true;

        public void setMenuState(int state) {
            menuState = state;
        }
        
        public int getMenuState(){
        	return menuState;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Fragment editing is unlocked whenever any mode ends, matching the lock set in
            // onCreateActionMode.
            bookViewerFlow.setLockFragmentEditing(false);
            // Cleared first so the hideNoteEditor call below does not finish this already-ending
            // mode again.
            actionMode = null;
            // Normal close: the state is reset, an open note is saved without hiding the keyboard,
            // and the text selection is cancelled.
            if (clearSelections) {
                menuState = MENU_STATE_NOMENU;
                hideNoteEditor(true, false); //save when it pops...
                bookViewerFlow.cancelSelection();
            }
            // Restored after every destroy, so a false value affects only one teardown.
            clearSelections = true; //set it back to true.
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Editing is locked while any annotation menu is shown.
            bookViewerFlow.setLockFragmentEditing(true);
            MenuInflater inflater = getActivity().getMenuInflater();
            // NOMENU has no case, so the mode starts with an empty menu but still returns true.
            switch (menuState) {
                case MENU_STATE_NOTEHIGHLIGHT:
                    inflater.inflate(R.menu.note_highlight_menu, menu);
                    MenuItem noteItem = menu.findItem(R.id.note_item);
                    noteItem.setIcon(getButtonId(R.id.note_item));
                    MenuItem highlightItem = menu.findItem(R.id.highlight_item);
                    highlightItem.setIcon(getButtonId(R.id.highlight_item));
                    break;

                case MENU_STATE_NOTE:
                    inflater.inflate(R.menu.note_menu, menu);
                    break;

                case MENU_STATE_HIGHLIGHT:
                    inflater.inflate(R.menu.highlight_menu, menu);
                    break;
            }
            return true;
        }

        /**
         * Returning false reports the menu as unchanged.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// Do nothing for now
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Color picks for notes keep the menu open so the user can keep changing color; every
            // other item closes it.
            boolean keepMenuOpen = true;

            switch (item.getItemId()) {
                //Note menu
                case R.id.note_orange_item:
                    // Note color picks change the open editor and the stored default, not a saved
                    // note, until the editor is saved.
                    setNoteEditorColor("rgba(255,230,138,1.0)");
                    break;
                case R.id.note_blue_item:
                    setNoteEditorColor("rgba(212,241,255,1.0)");
                    break;
                case R.id.note_green_item:
                    setNoteEditorColor("rgba(215,255,143,1.0)");
                    break;
                // The confirmation dialog opens and the menu closes at once; deletion waits for
                // the answer.
                case R.id.note_delete_item:
                	handleDeleteNote();
                	keepMenuOpen = false;
                	break;
                case R.id.note_item:
                	// Keeps the current selection and skips the note save when this mode ends,
                	// since a new note is being opened at the selection.
                	clearSelections=false;
                	Log.e(TAG,"onActionItemClicked()");
                	handleNoteItem();
                	keepMenuOpen = false;
                	break;
                //Highlight Menu items
                case R.id.highlight_item:
                	handleHighlightItem();
                	keepMenuOpen = false;
                    break;
                case R.id.highlight_yellow_item:
                	bookViewerFlow.changeCurrentHighlightColor("rgba(254,255,160,1.0)");
                	keepMenuOpen = false;
                    break;
                case R.id.highlight_pink_item:
                	bookViewerFlow.changeCurrentHighlightColor("rgba(254,223,254,1.0)");
                	keepMenuOpen = false;
                    break;
                case R.id.highlight_green_item:
                	bookViewerFlow.changeCurrentHighlightColor("rgba(227,255,176,1.0)");
                	keepMenuOpen = false;
                    break;
                case R.id.highlight_delete_item:
                	handleDeleteHighlightItem();
                	keepMenuOpen = false;
                    break;
                default:
                	keepMenuOpen = false;
                	break;
            }

            // Close the ActionMode
            if (!keepMenuOpen) {
            	// Closing through finish() also runs onDestroyActionMode.
            	bookViewerFlow.setMenuShowing(false);
                mode.finish();
            }
            // The click counts as handled for every item, including unknown ones.
            return true;
        }
    }
    //</editor-fold>

	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer){
		
	}

	/**
	 * The web view page and error callbacks are accepted with no action here.
	 */
	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		
	}

	@Override
	public void onPageFinished(String url) {
		
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		
	}

	/**
	 * External page requests from the web view are ignored by this fragment.
	 */
	@Override
	public void onExternalPageRequest(String url) {
		
	}

}
