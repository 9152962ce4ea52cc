/*
 * Hosts the book reader: BookViewerFragment stays on screen while one side panel (table of
 * contents, annotation summary, search or knowledge check) slides into fragmentContainer under
 * FRAGMENT_TAG and sits on the back stack. Menu items, the search key, swipes and Otto bus events
 * decide which panel to toggle, and most reading logic is handed to BookViewerFlow. Bus events
 * arrive only between onResume and onPause. On creation, and on each pause until an upgrade is
 * found, StartAnnotationSyncServiceTask either sends the user to login for a required upgrade or
 * queues annotation sync, with diagnostics sync queued beside it. The font zoom level is kept in
 * default shared preferences, and a change refreshes the reader's WebView.
 */
package edu.solnorex.constellation.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.adapters.AnnotationsExpandableListAdapter;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.MobileUserContext;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.events.AnnotationClickedEvent;
import edu.solnorex.constellation.events.KnowledgeCheckClickedEvent;
import edu.solnorex.constellation.events.ReviewRetakeTestEvent;
import edu.solnorex.constellation.events.SearchResultClickedEvent;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.flows.FlowUtils;
import edu.solnorex.constellation.fragments.AnnotationViewerFragment;
import edu.solnorex.constellation.fragments.BookViewerFragment;
import edu.solnorex.constellation.fragments.KnowledgeCheckFragment;
import edu.solnorex.constellation.fragments.SearchFragment;
import edu.solnorex.constellation.fragments.TableOfContentsFragment;
import edu.solnorex.constellation.infrastructure.ServiceStarter;
import edu.solnorex.constellation.infrastructure.VersionManager;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.infrastructure.ui.AlertBuilder;
import edu.solnorex.constellation.models.AssessmentFactory;
import edu.solnorex.constellation.proxies.ActionBarProxy;
import edu.solnorex.constellation.serviceclients.UserServiceClient;
import edu.solnorex.constellation.utils.AndroidVersion;
import edu.solnorex.constellation.utils.ScreenUtil;
import edu.solnorex.constellation.utils.SharedPreferencesWrapper;
import edu.solnorex.constellation.utils.ViewAnimator;
import edu.solnorex.constellation.views.SwipeLinearLayout;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectFragment;
import roboguice.inject.InjectView;

/**
 * Main activity for the book viewer. Sets up related fragments and handles
 * the various menus associated with the book viewer.
 */
public class BookViewerFragmentActivity extends ConstellationFragmentActivity {

    private static final String TAG = "BookViewerFragAct";
    private static final boolean mIsDebuggable = true;
    /**
     * Tag under which the current side panel is added; toggleFragment, onBackPressed and the home
     * button look it up to tell whether a panel is showing.
     */
    public static final String FRAGMENT_TAG = "fragment";
    /**
     * Saved-state key recording whether the terms of use dialog was open, so onCreate can reopen
     * it after recreation.
     */
    private static String TermsOfUseDialogShowingKey = "TermsOfUseDialogShowing";
    /**
     * Key in the default SharedPreferences holding the font level; the dialog's buttons write
     * levels 0 to 4.
     */
    public static final String PREF_READER_FONT_ZOOM_LEVEL = "PREF_READER_FONT_ZOOM_LEVEL";
    public static final int MIN_FONT_ZOOM_PERCENT = 70;
    public static final int INCREMENT_FONT_ZOOM_PERCENT = 30;
    /**
     * Level used when no preference has been saved yet, so the seek bar starts here on first use.
     */
    public static final int DEFAULT_READER_FONT_ZOOM_LEVEL = 1;

    /**
     * Tag for the knowledge check when shown as a dialog on large screens; it differs from
     * FRAGMENT_TAG, so panel lookups by FRAGMENT_TAG do not find the dialog.
     */
    public static final String FRAGMENT_DIALOG_TAG = "KnowledgeCheckDialogFragment";

    @InjectFragment(R.id.bookviewerFragment)
    private BookViewerFragment bookViewerFragment;

    @Inject
    private Bus eventBus;

    @Inject
    private TableOfContentsFragment tableOfContentsFragment;
    @Inject
    private SearchFragment searchFragment;
    @Inject
    private KnowledgeCheckFragment knowledgeCheckFragment;
    @Inject
    private FragmentManager fragmentManager;
    @Inject
    private AnnotationViewerFragment annotationViewerFragment;
    @Inject
    private BookViewerFlow bookViewerFlow;
    @Inject
    private ActionBarProxy actionBar;
    @Inject
    private AssessmentFactory assessmentFactory;
    @Inject
    private ServiceStarter serviceStarter;
    @Inject
    private EventCaptureManager eventCaptureManager;
    @Inject
    protected AlertBuilder alertBuilder;
    @Inject
    private UserServiceClient userServiceClient;
    @Inject
    private FlowUtils flowUtils;
    @Inject
    private VersionManager versionManager;

    /**
     * Swiping left on this container closes the open panel.
     */
    @InjectView(R.id.fragmentContainer)
    private SwipeLinearLayout fragmentContainer;

    /**
     * Holds the per-book search term under "<bookCode>:search", blanked in onStop.
     */
    @Inject
    private SharedPreferencesWrapper searchTerm;

    @InjectExtra("Book")
    private Book book;

    @InjectExtra("BookSections")
    private List<BookSection> bookSections;

    /**
     * Optional extra, so this may be null when the intent does not carry it.
     */
    @InjectExtra(value = "StartingSection", optional = true)
    private BookSection startingSection;

    /**
     * Set by the sync task when a required upgrade is reported; once true, onPause stops starting
     * sync and queueing diagnostics.
     */
    private boolean isUpgradeAvailable = false;
    /**
     * The activity itself, kept so the inner task can pass it to the static sync methods.
     */
    private Context context = this;

    /**
     * Last level loaded by the dialog or saved; updateFontSizePrefAndRefreshSession compares
     * against it to skip writing and refreshing for an unchanged level.
     */
    private int preferredLevel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before fragmentContainer is used below, because the injected view
        // comes from this layout.
        setContentView(R.layout.fragmented_bookviewer);
        bookViewerFlow.onCreate(this);

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Reopens the terms of use dialog if onSaveInstanceState recorded it as showing.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(TermsOfUseDialogShowingKey)) {
                bookViewerFlow.termsOfUseMenuItemSelected();
            }
        }

        fragmentContainer.setOnSwipeListener(new SwipeLinearLayout.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                animateFragmentOffScreen();
            }
        });

        // start annotation sync service during book open
        StartAnnotationSyncServiceTask startAnnotationSyncServiceTask = new StartAnnotationSyncServiceTask();
        // Runs off the main thread; whether sync is queued or login is started is decided later,
        // in onPostExecute.
        startAnnotationSyncServiceTask.execute();

        //start diagnostics sync service after book is opened
        BookViewerFlow.enqueueDiagnosticsSyncService(book, context);
    }

    /**
     * Back is used for in-reader navigation before default handling. With no panel open: inside a
     * knowledge check, the check is reopened; otherwise the reader steps back one page (page 3
     * goes to page 2). On page 0, or with a panel open, the default back behaviour runs, which
     * pops the panel.
     */
    @Override
    public void onBackPressed() {
        boolean processBackPress = true;
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if(fragment == null) {
            if(bookViewerFlow.isInKnowledgeCheck()) {
                showKnowledgeCheck();
                processBackPress = false;
            } else {
                int currentPage = bookViewerFragment.getCurrentPageIndex();
                if(currentPage > 0) {
                    bookViewerFragment.setCurrentPage(currentPage - 1);
                    processBackPress = false;
                }
            }
        } else {
            processBackPress = true;
        }
        if (processBackPress) {
            // Before Jelly Bean the panel transaction has no pop-exit animation, so the container
            // is slid off manually and the default back runs only once the slide completes.
            if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null && !AndroidVersion.isAtLeastJellyBean()) {
                ViewAnimator.animateOffScreenLeft(fragmentContainer, new ViewAnimator.OnAnimationCompleteListener() {
                    @Override
                    public void onAnimationComplete() {
                        BookViewerFragmentActivity.super.onBackPressed();
                    }
                });
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to restore the dialog.
        outState.putBoolean(TermsOfUseDialogShowingKey, bookViewerFlow.isTermsOfUseDialogShowing());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here and unregistration in onPause keep the @Subscribe handlers from
        // running while the activity is in the background.
        eventBus.register(this);

        // May be null before a section is loaded, in which case the title is left unchanged.
        BookSection currentSection = bookViewerFlow.getCurrentBookSection();
        if(currentSection != null) {
            Log.v(TAG, "Setting book title for the first opened page.");
            setTitle(currentSection.getTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
        // The reading position is bookmarked on every pause.
        bookViewerFlow.saveBookmark();

        // start annotation sync service during book pause
        if (!isUpgradeAvailable) {
            // Skipped after a required upgrade was found, since login has already been started.
            StartAnnotationSyncServiceTask startAnnotationSyncServiceTask = new StartAnnotationSyncServiceTask();
            startAnnotationSyncServiceTask.execute();

            BookViewerFlow.enqueueDiagnosticsSyncService(book, context);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        bookViewerFlow.dismissTermsOfUseDialog();

        //set search term to blank for next search
        searchTerm.putString(book.getBookCode()+":search", "");
        // Writes the blanked term so the next search panel starts empty.
        searchTerm.commit();
    }

    /**
     * Called with a touch-down event. When the annotation panel is visible and the touch, with 400
     * added to its x coordinate, falls outside the panel's hit rectangle, any note being edited is
     * saved through the flow and the toolbar is closed without showing the keyboard.
     */
    public void actionDown(MotionEvent event) {

        if (annotationViewerFragment.isVisible()) {
            Rect scanBounds = new Rect();

            annotationViewerFragment.getView().getHitRect(scanBounds);

            if (!scanBounds.contains((int) event.getX() + 400, (int) event.getY())) {

                //gets the current editing item
                AnnotationsExpandableListAdapter.EditItem editingItem = annotationViewerFragment.getEditItem();

                // Null when no note is being edited; the toolbar is still closed.
                if (editingItem != null) {
                    //gets the text from the toolbar for current editItem
                    EditText editText = (EditText)editingItem.getParent().findViewById(R.id.annotationEditText);
                    // let presenter handle it
                    bookViewerFlow.updateNoteContent(editingItem.getAnnotation(), editText.getText().toString());
                }

                annotationViewerFragment.closeToolbarNoKeyboard();
            }
        }
    }

    /**
     * Books without diagnostics get a menu without the knowledge check item. Returning true makes
     * the menu display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // inflate the menu without knowledge check
        // when the book has no diagnostics
        if ( !book.hasDiagnostics() ) {
            menuInflater.inflate(R.menu.bookviewer_menu_noknowledgecheck, menu);
        } else {
            menuInflater.inflate(R.menu.bookviewer_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Open menus in the flow are closed before any item is handled.
        bookViewerFlow.closeMenus();

        switch (item.getItemId()) {
            case R.id.bookshelf:
                bookViewerFlow.bookshelfMenuItemSelected();
                return true;
            case R.id.tableOfContent:
                bookViewerFlow.tableOfContentsMenuItemSelected();
                // Toggling means choosing the same item again closes its panel.
                toggleFragment(tableOfContentsFragment);
                return true;
            case R.id.annotationSummary:
                bookViewerFlow.annotationSummaryMenuItemSelected();
                toggleFragment(annotationViewerFragment);
                return true;
            case R.id.search:
                doSearch();
                return true;
            case R.id.knowledgeCheck:
                eventCaptureManager.trackKnowledgeCheckFromMenu();

                // Large screens show the check as an untitled dialog; smaller screens slide it in
                // as a panel.
                if(ScreenUtil.isLargeSizeOrLarger(this)) {
                    knowledgeCheckFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    this.knowledgeCheckFragment.show(fragmentManager, FRAGMENT_DIALOG_TAG);
                } else {
                    toggleFragment(knowledgeCheckFragment);
                }

                return true;
            case R.id.fontSizeZoom:
                showFontSizeDialog();
                return true;
            case R.id.tutorial:
                bookViewerFlow.tutorialMenuItemSelected();
                return true;
            // Home closes an open panel unless a knowledge check is in progress. Otherwise it
            // calls the base back directly, bypassing this class's page-back handling.
            case android.R.id.home:
                Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
                if(fragment != null && !bookViewerFlow.isInKnowledgeCheck()) {
                    toggleFragment(fragment);
                } else {
                    super.onBackPressed();
                }
                return true;
            default:
                // Unhandled items go to the base class, which decides the return value.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The device search key opens the same panel as the menu item and consumes the request.
        doSearch();
        return true;
    }

    private void doSearch() {
        bookViewerFlow.searchMenuItemSelected();
        toggleFragment(searchFragment);
    }

    /**
     * Callback for receiving notification when a book page is turned.
     *
     * @param section
     *            - current BookSection
     */
    public void onPageTurned(BookSection section) {
        // Keeps the table of contents' position in step with the reader.
        if (tableOfContentsFragment != null) {
            tableOfContentsFragment.onPageTurned(section);
        }
    }

    /**
     * Helper method to handle either animating a fragment into view, or animating out when it is already on-screen.
     */
    private void toggleFragment(Fragment fragmentToToggle) {
        // If the table of contents is showing and chosen again, it slides off. If search is chosen
        // instead, it replaces the table of contents.
        Fragment currentFrag = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (currentFrag != null && currentFrag == fragmentToToggle) {
            animateFragmentOffScreen();
        } else {
            animateFragmentOnScreen(fragmentToToggle);
        }

    }

    private void animateFragmentOffScreen() {
        // On Jelly Bean and later the pop uses the transaction's pop-exit animation. Earlier
        // versions slide the container with ViewAnimator and pop only when that finishes.
        if (AndroidVersion.isAtLeastJellyBean()) {
            fragmentManager.popBackStackImmediate();
        } else {
            ViewAnimator.animateOffScreenLeft(fragmentContainer, new ViewAnimator.OnAnimationCompleteListener() {
                @Override
                public void onAnimationComplete() {
                    fragmentManager.popBackStackImmediate();
                }
            });
        }
    }

    private void animateFragmentOnScreen(Fragment fragmentToToggle) {
        int exitAnim = 0;
        if (AndroidVersion.isAtLeastJellyBean()) {
            exitAnim = R.anim.slide_out_left;
        }
        // Any previous panel entry is popped first, so the back stack holds at most one panel. The
        // pop is queued and runs before the commit below.
        fragmentManager.popBackStack();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Animations for enter, exit, pop-enter and pop-exit. Pop-exit is 0 before Jelly Bean,
        // where ViewAnimator animates the exit instead.
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, R.anim.slide_out_left,
                android.R.anim.slide_in_left, exitAnim);
        fragmentTransaction.replace(R.id.fragmentContainer, fragmentToToggle, FRAGMENT_TAG);
        // Keeping the entry on the back stack lets back and popBackStackImmediate remove the
        // panel.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Subscribe
    public void onKnowledgeCheckClicked(KnowledgeCheckClickedEvent event) {
        // Same as the menu item: a dialog on large screens, a panel elsewhere.
        if(ScreenUtil.isLargeSizeOrLarger(this)) {
            knowledgeCheckFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            this.knowledgeCheckFragment.show(fragmentManager, FRAGMENT_DIALOG_TAG);
        } else {
            toggleFragment(knowledgeCheckFragment);
        }

    }

    /**
     * Used by onBackPressed to return to a knowledge check in progress.
     */
    private void showKnowledgeCheck() {
        if(ScreenUtil.isLargeSizeOrLarger(this)) {
            knowledgeCheckFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            this.knowledgeCheckFragment.show(fragmentManager, FRAGMENT_DIALOG_TAG);
        } else {
            toggleFragment(knowledgeCheckFragment);
        }
    }

    @Subscribe
    public void onSearchResultClicked(SearchResultClickedEvent event) {
        // Search is the current panel here, so toggling it closes the panel and reveals the
        // clicked result.
        toggleFragment(searchFragment);
    }

    /**
     * Handles popping KnowledgeCheck fragment off with animation and navigating to the reviewed or retaken section.
     */
    @Subscribe
    public void onReviewRetakeTestEvent(ReviewRetakeTestEvent event) {

        // Passes the section's nav point id and whether the test is retaken rather than reviewed.
        goToSection(event.getNavPointId(), event.isRetake());
    }

    @Subscribe
    public void onAnnotationClickedEvent(AnnotationClickedEvent event) {
        goToSection(event.getAnnotation());
    }

    /**
     * On large screens the panel stays open beside the reader. Otherwise it is closed, and the
     * jump waits 250 ms so the slide can finish before the page re-renders.
     */
    private void goToSection(final Annotation annotation) {
        if(!ScreenUtil.isLargeSizeOrLarger(this)) {
            animateFragmentOffScreen();
        }

        //Added some delay before re-rendering the page.
        //This is to ensure that the fragment animation has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finds the section in the book's section list by the annotation's nav point id,
                // then scrolls to the annotation within it.
                BookSection navigateTo = BookSection.getSectionByNavPointId(bookSections, annotation.getNavPointId());
                bookViewerFragment.goToSection(navigateTo);
                bookViewerFlow.scrollToAnnotation(annotation);
            }
        }, 250);

    }

    /**
     * Always closes the panel. The work is posted to run after the current message, not after a
     * fixed delay.
     */
    private void goToSection(final String navPointId, final boolean retake) {
        animateFragmentOffScreen();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A retake resets the cached assessment for this section; a review populates the
                // cache with it.
                if(retake) {
                    assessmentFactory.resetInCache(book, navPointId);
                } else {
                    assessmentFactory.populateCache(book, navPointId);
                }

                BookSection navigateTo = BookSection.getSectionByNavPointId(bookSections, navPointId);
                bookViewerFragment.goToSection(navigateTo, retake);
                // Marks the knowledge check as in progress, so back and home reopen it instead of
                // leaving.
                bookViewerFlow.setInKnowledgeCheck(true);
            }
        });
    }

    /**
     * Shows the font size dialog. Releasing the seek bar or clicking a font size button
     * stores the level in sharedPreferences and refreshes the current reader session.
     */
    private void showFontSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.bookreader_font_size_dialog, null);

        builder.setView(view);

        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.fontsize_seek_bar);

        // restoring the preferred level
        preferredLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_READER_FONT_ZOOM_LEVEL, DEFAULT_READER_FONT_ZOOM_LEVEL);
        seekBar.setProgress(preferredLevel);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v(TAG, "seekBar onProgressChanged Progress: " + progress
                        + " FromUser: " + fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves only when the drag ends, not on each progress change.
                if (seekBar != null) {
                    updateFontSizePrefAndRefreshSession(seekBar.getProgress());

                }
            }
        });

        // Font size button click handler
        // Update preference settings
        // Apply the changes to the current reader session
        View.OnClickListener zoomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each button moves the bar and saves its level. For example, tapping fontsize_3
                // while preferredLevel is 1 sets the bar to 3, saves 3 and refreshes.
                switch (view.getId()) {
                    case R.id.fontsize_0:
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        updateFontSizePrefAndRefreshSession(0);
                        break;
                    case R.id.fontsize_1:
                        if(seekBar != null) {
                            seekBar.setProgress(1);
                        }
                        updateFontSizePrefAndRefreshSession(1);
                        break;
                    case R.id.fontsize_2:
                        if(seekBar != null) {
                            seekBar.setProgress(2);
                        }
                        updateFontSizePrefAndRefreshSession(2);
                        break;
                    case R.id.fontsize_3:
                        if(seekBar != null) {
                            seekBar.setProgress(3);
                        }
                        updateFontSizePrefAndRefreshSession(3);
                        break;
                    case R.id.fontsize_4:
                        if(seekBar != null) {
                            seekBar.setProgress(4);
                        }
                        updateFontSizePrefAndRefreshSession(4);
                        break;
                }
            }
        };

        // A button missing from the layout throws here; the error is logged and the dialog still
        // shows, with buttons before the missing one already wired.
        try {
            view.findViewById(R.id.fontsize_0).setOnClickListener(zoomClickListener);
            view.findViewById(R.id.fontsize_1).setOnClickListener(zoomClickListener);
            view.findViewById(R.id.fontsize_2).setOnClickListener(zoomClickListener);
            view.findViewById(R.id.fontsize_3).setOnClickListener(zoomClickListener);
            view.findViewById(R.id.fontsize_4).setOnClickListener(zoomClickListener);
        } catch (NullPointerException n) {
            n.printStackTrace();
            Log.v(TAG, "Font size button not found.");
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     *  Store the current level in SharedPreferences and refresh the
     *  book viewer's WebView.
     */
    private void updateFontSizePrefAndRefreshSession(int level) {
        // An unchanged level returns with no write and no refresh. For example, releasing at 2
        // when 2 is saved does nothing.
        if (level != preferredLevel) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt(PREF_READER_FONT_ZOOM_LEVEL, level);
            // apply writes asynchronously; preferredLevel is updated at once, so later comparisons
            // see the new level.
            editor.apply();
            Log.v(TAG, "User font size pref saved. Level: " + level);
            preferredLevel = level;
            if (bookViewerFragment != null) {
                bookViewerFragment.refreshWebview();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also forwarded to the reader fragment, which may not receive them on its
        // own.
        super.onActivityResult(requestCode, resultCode, data);
        if (bookViewerFragment != null) {
            bookViewerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks for a required upgrade before queueing annotation sync.
     */
    class StartAnnotationSyncServiceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread. Reports false when the response or its user context is
            // null, so sync goes ahead.
            ServiceResponse<MobileUserContext> userContextResponse = userServiceClient.getMobileUserContext();
            if (userContextResponse != null) {
                MobileUserContext mobileUserContext = userContextResponse.getResponse();
                if (mobileUserContext != null) {
                    return versionManager.isRequiredUpgradeAvailable(mobileUserContext.getSettings());
                }
            }

            return false;
        }

        /**
         * Runs on the UI thread, where starting the login activity is allowed.
         */
        @Override
        protected void onPostExecute(Boolean requiredUpgradeAvailable) {
            // a debuggable build skips the required upgrade
            boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            // A reported upgrade leads to login only in non-debuggable builds; otherwise, or with
            // no upgrade, annotation sync is queued.
            if (requiredUpgradeAvailable && !isDebug) {
                isUpgradeAvailable = true;
                flowUtils.startLoginActivity(true);
            } else {
                BookViewerFlow.enqueueAnnotationSyncService(book, context);
            }
        }
    }
}
