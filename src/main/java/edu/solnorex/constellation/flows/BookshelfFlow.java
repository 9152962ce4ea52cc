/*
 * Runs the bookshelf screen. It lists books from the local database and refreshes the user's
 * context from the server. It also takes a chosen book through download, unzip and indexing, then
 * opens it in the book viewer. Each slow step runs in an AsyncTask whose onPostExecute reports
 * back to the BookshelfActivity the flow was built with. The downloadFinished and restartApp
 * fields carry state from a download into later steps. startBookActivityIfReady opens nothing
 * unless downloadFinished is set, and restartApp picks the restart dialog over the failure dialog.
 */
package edu.solnorex.constellation.flows;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.activities.BaseActivity;
import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.ConstellationActivity;
import edu.solnorex.constellation.activities.TutorialActivity;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookInfoResponse;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.BookTableOfContents;
import edu.solnorex.constellation.contracts.MobileUserContext;
import edu.solnorex.constellation.dialogs.PopoverDialog;
import edu.solnorex.constellation.exceptions.BookTableOfContentsParsingException;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.fragments.BookInfoFragment;
import edu.solnorex.constellation.fragments.ManageBooksFragment;
import edu.solnorex.constellation.infrastructure.ActivityStarter;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.ConstellationError;
import edu.solnorex.constellation.infrastructure.DiagnosticsFacade;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.UrlUtils;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.BookSectionDb;
import edu.solnorex.constellation.models.SearchDb;
import edu.solnorex.constellation.serviceclients.BookInfoServiceClient;
import edu.solnorex.constellation.serviceclients.UserServiceClient;
import edu.solnorex.constellation.utils.SharedPreferencesWrapper;
import edu.solnorex.constellation.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import roboguice.util.Ln;

public class BookshelfFlow {

    public static final String TAG = BookshelfFlow.class.getName();
    public final static boolean mIsDebuggable = true;

    private Provider<ManageBooksFragment> manageBooksFragmentProvider;
    private Provider<BookInfoFragment> bookInfoFragmentProvider;
    private FragmentManager fragmentManager;
    private BookshelfActivity bookshelfActivity;
    private ActivityStarter activityStarter;
    private ApplicationState applicationState;
    private BookInfoServiceClient bookInfoServiceClient;
    /**
     * The running download, kept so onDownloadCancelConfirmed can cancel it; it is assigned only
     * in the download branch of bookClicked and set back to null after a cancel.
     */
    private BookDownloadTask bookDownloadTask;
    private BookContent bookContent;
    private BookDb bookDb;
    private BookSectionDb bookSectionDb;
    private SearchDb searchDb;
    private Environment environment;
    /**
     * Preferences keyed by book code whose value is the nav point id of the section to reopen;
     * getBookmark reads it.
     */
    private SharedPreferencesWrapper bookmark;
    private PopoverDialog popoverDialog;
    /**
     * Set by BookDownloadTask when the table of contents is missing or cannot be parsed, reset at
     * the start of each download, and read in its onPostExecute to choose the restart dialog.
     */
    private boolean restartApp = false;
    /**
     * Gate checked by startBookActivityIfReady: true for a book that is already on the device or
     * has finished downloading, false while a download is running.
     */
    private boolean downloadFinished;
    private DiagnosticsFacade diagnosticsFacade;
    private Tracker tracker;
    private UserServiceClient userServiceClient;
    private EventCaptureManager eventCaptureManager;
    private FlowUtils flowUtils;

    @Inject
    public BookshelfFlow(
            Activity activity,
            SharedPreferencesWrapper bookmark,
            ActivityStarter activityStarter,
            ApplicationState applicationState,
            BookContent bookContent,
            BookDb bookDb,
            BookInfoServiceClient bookInfoServiceClient,
            BookSectionDb bookSectionDb,
            Environment environment,
            FlowUtils flowUtils,
            SearchDb searchDb,
            PopoverDialog popoverDialog,
            DiagnosticsFacade diagnosticsFacade,
            Tracker tracker,
            UserServiceClient userServiceClient,
            EventCaptureManager eventCaptureManager,
            Provider<ManageBooksFragment> manageBooksFragmentProvider,
            FragmentManager fragmentManager,
            Provider<BookInfoFragment> bookInfoFragmentProvider) {

        this.bookmark = bookmark;
        this.userServiceClient = userServiceClient;
        // The injected Activity must be a BookshelfActivity; any other activity makes this cast
        // throw ClassCastException.
        this.bookshelfActivity = (BookshelfActivity) activity;
        this.activityStarter = activityStarter;
        this.applicationState = applicationState;
        this.bookContent = bookContent;
        this.bookDb = bookDb;
        this.bookInfoServiceClient = bookInfoServiceClient;
        this.bookSectionDb = bookSectionDb;
        this.flowUtils = flowUtils;
        this.searchDb = searchDb;
        this.environment = environment;
        this.popoverDialog = popoverDialog;
        this.diagnosticsFacade = diagnosticsFacade;
        this.tracker = tracker;
        this.restartApp = false;
        this.eventCaptureManager = eventCaptureManager;
        this.manageBooksFragmentProvider = manageBooksFragmentProvider;
        this.fragmentManager = fragmentManager;
        this.bookInfoFragmentProvider = bookInfoFragmentProvider;
    }

    /**
     * The local list is shown at once through refreshBooks, then BookshelfDownloader fetches the
     * user context and reloads the list again on success.
     */
    public void loadBooks() {
        bookshelfActivity.showActionBarSpinner();
        refreshBooks();

        new BookshelfDownloader().execute();
    }

    public void bookClicked(Book book) {
        // The book is looked up again by its code, so the downloaded state comes from the database
        // rather than from the object passed in.
        Book b = bookDb.fetchBook(book.getBookCode());
        if (b.isDownloaded()) {
            // Must be set before prepareForViewing, or startBookActivityIfReady would open
            // nothing.
            downloadFinished = true;
            prepareForViewing(b);
        } else {
            if (environment.isOnline()) {
                // Stays false until BookDownloadTask has saved and indexed the book.
                downloadFinished = false;
                bookshelfActivity.showBookDownloadProgress();
                bookDownloadTask = new BookDownloadTask();
                bookDownloadTask.execute(b);
            } else {
                bookshelfActivity.showConnectionNeededDialog();
            }
        }
        // The analytics event is sent on every path, including the offline one where nothing
        // opens.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Bookshelf")
                .setAction("Book Accessed")
                .setLabel(b.getTitle())
                .build());
    }

    public void bookLongClicked(Book book) {
        Book b = bookDb.fetchBook(book.getBookCode());
        // The provider hands out the info dialog, which is filled with the database copy of the
        // book before it is shown.
        BookInfoFragment fragment = bookInfoFragmentProvider.get();
        fragment.setBook(b);
        fragment.show(fragmentManager, "BookInfoFragment");
    }

    /**
     * Session tracking stops before the login screen starts, and startLoginActivity clears the
     * application state; finishing the activity keeps the bookshelf from being reached with Back.
     */
    public void triggerLogout() {
        eventCaptureManager.trackStopSession();
        flowUtils.startLoginActivity();
        bookshelfActivity.finish();
    }

    /**
     * Unpacks an archive that is already on the device but not yet unzipped, behind a progress
     * dialog that cannot be cancelled, then tries to open the book. Only the first book passed to
     * execute is used.
     */
    class UnzipBookTask extends AsyncTask<Book, Void, Book> {
        private ProgressDialog dialog;

        public UnzipBookTask(ConstellationActivity activity) {
            this.dialog = new ProgressDialog(activity);
            this.dialog.setMessage(activity.getResources().getString(R.string.prepare_book_message));
            this.dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.show();
        }

        @Override
        protected Book doInBackground(Book... books) {

            File zipFile = books[0].getZippedSavedAs();
            // Unpacks into a folder next to the archive, named by getUnzippedLocalArchiveFilename.
            // The unzip result is not checked, and the same book is returned whatever it was.
            Utils.unzip(
                    zipFile.getAbsolutePath(),
                    zipFile.getParent() + "/" + books[0].getUnzippedLocalArchiveFilename(),
                    null);
            return books[0];
        }

        @Override
        protected void onPostExecute(Book result) {
            // The dialog is dismissed only if it is still showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            startBookActivityIfReady(result);
        }
    }

    /**
     * Books that are already unzipped open straight away; the rest go through UnzipBookTask first,
     * which opens them when it finishes.
     */
    private void prepareForViewing(Book book) {
        if (book.isUnzipped()) {
            startBookActivityIfReady(book);

        } else {
            Log.v(TAG, "Book file hasn't been unzipped before. Starting unzipping task...");
            new UnzipBookTask(bookshelfActivity).execute(book);
        }
    }

    /**
     * Does nothing when downloadFinished is false, the book is null or no section list comes back.
     * Otherwise it loads the viewer's extras before starting it: the bookmarked StartingSection if
     * there is one, the Book and the section list. It then records a navigation event.
     */
    private void startBookActivityIfReady(Book book) {
        if (downloadFinished && book != null) {
            List<BookSection> sections = bookSectionDb.fetchSections(book);
            if (sections != null) {
                BookSection startingSection = getBookmark(sections, book.getBookCode());
                if (startingSection != null) {
                    activityStarter.putExtra("StartingSection", startingSection);
                }

                activityStarter.putExtra("Book", book);
                // The fetched list is passed as a Serializable extra, so this cast throws
                // ClassCastException if the list type does not implement Serializable.
                activityStarter.putExtra("BookSections", (Serializable) sections);
                activityStarter.startActivity(BookViewerFragmentActivity.class);

                // Picks the section the viewer starts at: the bookmarked one if it has a nav point
                // id, else the first section. For example, with no bookmark and sections [A, B],
                // A's id is used.
                String navPointId = null;
                if (startingSection != null && startingSection.getNavPointId() != null) {
                    navPointId = startingSection.getNavPointId();
                } else {
                    if (sections != null && sections.size() > 0) {
                        navPointId = sections.get(0).getNavPointId();
                    }
                }

                // The event is recorded only when a nav point id was found; an empty section list
                // leaves it null, so nothing is tracked.
                if (navPointId != null) {
                    eventCaptureManager.trackNavigationFromBookshelf(
                            book,
                            startingSection != null ? startingSection.getNavPointId() : sections.get(0).getNavPointId());
                }
            }
        }
    }

    /**
     * A missing key gives the empty default, which counts as no bookmark and yields null.
     * Otherwise the saved id is matched against the given sections.
     */
    public BookSection getBookmark(List<BookSection> sections, String bookCode) {
        String navPointId = bookmark.getString(bookCode, "");
        if (navPointId == null || navPointId.equalsIgnoreCase("")) {
            return null;
        }

        return BookSection.getSectionByNavPointId(sections, navPointId);
    }

    /**
     * Only asks the user to confirm; the task is stopped in onDownloadCancelConfirmed.
     */
    public void onDownloadCancel() {
        bookshelfActivity.showBookDownloadCancelDialog();
    }

    public void onDownloadCancelConfirmed() {
        // Needs a download started by bookClicked, since the field is null otherwise and after
        // this call. cancel(true) makes the progress listener report false, and AsyncTask then
        // runs onCancelled in place of onPostExecute, so the progress is hidden here.
        bookDownloadTask.cancel(true);
        bookDownloadTask = null;
        bookshelfActivity.hideAnyProgress();
    }

    public void termsOfUseMenuItemSelected() {
        popoverDialog.show(bookshelfActivity, PopoverDialog.TERMS_OF_USE);
    }

    public void privacyPolicyMenuItemSelected() {
        popoverDialog.show(bookshelfActivity, PopoverDialog.PRIVACY_POLICY);
    }

    public void tutorialMenuItemSelected() {
        activityStarter.startActivity(TutorialActivity.class);
    }

    public void manageBooksSelected() {
        ManageBooksFragment manageBooksFragment = manageBooksFragmentProvider.get();
        manageBooksFragment.show(fragmentManager, "ManageBooksFragment");
    }

    /**
     * Reads all books from the database off the main thread and passes them to the activity.
     */
    public void refreshBooks() {
        new LoadBooksTask().execute();
    }

    /**
     * Sends the EventCaptureSendNow action as a broadcast within the app, which the receiver that
     * EventCaptureService registers for it hears.
     */
    public void sendEventsNow() {
        Intent intent = new Intent().setPackage(bookshelfActivity.getPackageName());
        intent.setAction("EventCaptureSendNow");
        bookshelfActivity.sendBroadcast(intent);
    }

    // Inner classes

    class LoadBooksTask extends AsyncTask<Void, Void, List<Book>> {
        @Override
        protected List<Book> doInBackground(Void... params) {
            return bookDb.fetchBooks();
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            bookshelfActivity.setBooks(books);
        }
    }

    /**
     * Fetches the user context from the server to check that the user is still valid, then reloads
     * the list from the database.
     */
    class BookshelfDownloader extends AsyncTask<Void, Void, ServiceResponse<MobileUserContext>> {

        @Override
        protected void onPreExecute() {
            // The full loader is shown only for an empty shelf, so books already stored stay
            // visible during the fetch.
            if (bookDb.fetchBooksCount() == 0) {
                bookshelfActivity.showBookshelfDownloadLoader();
            }
        }

        @Override
        protected ServiceResponse<MobileUserContext> doInBackground(Void... params) {
            return userServiceClient.getMobileUserContext();
        }

        @Override
        protected void onPostExecute(ServiceResponse<MobileUserContext> result) {

            if (!result.isError()) {
                refreshBooks();
                bookshelfActivity.hideAnyProgress();
            } else {
                bookshelfActivity.hideAnyProgress();
                // An invalid user gets a dialog without retry; any other error offers a retry that
                // restarts loadBooks from the start.
                if (userServiceClient.isInvalidUser(result)) {
                    bookshelfActivity.showInvalidUserDialog();
                } else {
                    bookshelfActivity.showServiceUnavailableWithRetry(new BaseActivity.OnRetryListener() {
                        @Override
                        public void onRetry() {
                            loadBooks();
                        }

                        @Override
                        public void onCancel() {
                            bookshelfActivity.hideAnyProgress();
                        }
                    }, bookshelfActivity);
                }
            }
        }
    }

    /**
     * Downloads, unzips and indexes one book in the background, publishing whole percentages as
     * progress and returning whether the book is ready. The book field keeps the database-updated
     * copy for onPostExecute.
     */
    class BookDownloadTask extends AsyncTask<Book, Integer, Boolean> {

        private Book book;

        @Override
        protected Boolean doInBackground(Book... params) {
            book = params[0];
            // Reset so that a failure from an earlier download does not choose the dialog for this
            // one.
            restartApp = false;

            try {

                String bookUrl = book.getMobileBookDownloadLink();
                ServiceResponse<BookInfoResponse> sr = bookInfoServiceClient.bookInfo(bookUrl);
                // When the size lookup fails, 50 * 1024 * 1024 = 52,428,800 bytes is assumed so
                // the progress bar still moves.
                final long totalFileSize = !sr.isError() ? sr.getResponse().getFileSize() : 50 * 1024 * 1024;

                File downloadedFile =
                        bookContent.downloadBookWithProgress(book, new UrlUtils.DownloadProgressListener() {

                            @Override
                            public boolean onProgressUpdate(int currentFileSize) {
                                // Scaled to 94 rather than 100. For example, 26,214,400 of
                                // 52,428,800 bytes gives 0.5 * 94 = 47, and a file larger than the
                                // assumed total pushes the value past 94. The return value is
                                // false once the task has been cancelled.
                                int percentCompleted = (int) (((float) currentFileSize / totalFileSize) * 94.0f);
                                publishProgress(percentCompleted);
                                return !isCancelled();
                            }
                        });

                // Unlike UnzipBookTask, this unzip is passed the activity; any exception it throws
                // is caught below as a plain failure.
                File unzippedFile = Utils.unzip(
                        downloadedFile.getAbsolutePath(),
                        downloadedFile.getParent() + "/" + book.getUnzippedLocalArchiveFilename(),
                        bookshelfActivity);

                if (!isCancelled() && downloadedFile != null && unzippedFile != null) {
                    // The book points at the archive while its table of contents is read and
                    // indexed, and at the unzipped folder only when the download is stored.
                    book.setSavedAs(downloadedFile);

                    Log.v(TAG, "Book downloaded successfully and saved as: " + unzippedFile.getAbsolutePath());

                    BookTableOfContents toc = bookContent.getTableOfContents(book);
                    if (toc == null) {
                        restartApp = true;
                        return false;
                    }
                    // Sections, assessment results and the search index are all filled before the
                    // book is marked downloaded. If any of them throws, the generic catch returns
                    // false and the book stays marked not downloaded.
                    bookSectionDb.addBookSections(toc);
                    diagnosticsFacade.addAssessmentResults(book, toc);
                    searchDb.addBook(toc);

                    book.setSavedAs(unzippedFile);
                    // Each update returns the stored book, which replaces the field so
                    // prepareForViewing sees the new state.
                    book = bookDb.updateDownloaded(book, unzippedFile);
                    book = bookDb.updateHasDiagnostics(book, toc.hasDiagnostics());
                    // Lets startBookActivityIfReady open the book once onPostExecute calls
                    // prepareForViewing.
                    downloadFinished = true;
                } else {
                    // An archive that can't be unpacked, such as one cut off part-way, is a plain
                    // failure.
                    return false;
                }

            } catch (BookTableOfContentsParsingException e) {
                // A table of contents that can't be parsed is handled like a missing one.
                e.printStackTrace();
                restartApp = true;
                return false;
            } catch (Exception e) {
                // Any other exception is reported as a plain failure. This includes one from the
                // size lookup, the download or the unzip.
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Progress is hidden on every outcome before the result is handled.
            bookshelfActivity.hideAnyProgress();
            if (result == true) {
                bookshelfActivity.updateBookList(bookDb.fetchBooks());
                prepareForViewing(book);
            } else {
                if (restartApp) {
                    bookshelfActivity.showRestartDialog();
                } else {
                    // If the application state holds an error, the login screen is started, which
                    // also clears that state. The failure dialog is shown in both cases.
                    if (applicationState.getLastKnownError() != ConstellationError.NoError) {
                        flowUtils.startLoginActivity();
                    }
                    bookshelfActivity.showBookDownloadFailedDialog();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread in place of onPostExecute after a cancel, so no dialog
            // appears and the book list is not refreshed.
            Ln.v("Book download cancelled");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first published value is used; each publishProgress call carries exactly
            // one.
            int downloadPercent = values[0];
            bookshelfActivity.updateBookDownloadProgress(downloadPercent);
        }
    }
}
