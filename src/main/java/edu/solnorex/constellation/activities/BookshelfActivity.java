/*
 * Shows the user's books in a sticky-header grid and hands every user action to BookshelfFlow,
 * which calls back into the public show and update methods here. onCreate sets the layout, wires
 * the grid to the injected adapter, shows any books passed in the intent and then asks the flow to
 * load. While resumed, the activity is registered on the Otto bus so refresh events reach it.
 * Dialogs go through the inherited alert and progress builders, using the string resources
 * injected here.
 */
package edu.solnorex.constellation.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.adapters.BookshelfBookAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.events.RefreshBooksEvent;
import edu.solnorex.constellation.flows.BookshelfFlow;
import edu.solnorex.constellation.infrastructure.ui.ProgressDialogInterface;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * The user's books in two groups, on this device and to download. BookshelfFlow does the work.
 */
public class BookshelfActivity extends ConstellationActivity {

    /**
     * The controller for this screen: clicks and menu choices go to it, and it drives the show and
     * update methods below.
     */
    @Inject
    private BookshelfFlow bookshelfFlow;
    @Inject
    private BookshelfBookAdapter bookshelfBookAdapter;
    @Inject
    private Bus eventBus;

    @InjectView(R.id.bookGrid)
    private StickyGridHeadersGridView bookGrid;

    /**
     * An optional extra, so it stays null when the intent carries no book list.
     */
    @InjectExtra(value = Book.BooksExtra, optional = true)
    private List<Book> books;

    @InjectResource(R.string.downloadingBook)
    private String downloadingBook;
    @InjectResource(R.string.invalidUser)
    private String invalidUser;
    @InjectResource(R.string.restartApp)
    private String restartApp;
    @InjectResource(R.string.bookDownloadFailed)
    private String bookDownloadFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid is used only after the layout is set, because the @InjectView fields are filled
        // from it.
        setContentView(R.layout.bookshelf);

        bookGrid.setAdapter(bookshelfBookAdapter);
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same adapter the grid shows, so the flow gets exactly
                // the book that was tapped.
                bookshelfFlow.bookClicked(bookshelfBookAdapter.getItem(position));
            }
        });
        bookGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                bookshelfFlow.bookLongClicked(bookshelfBookAdapter.getItem(position));
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // Books passed in the intent are shown at once, before loadBooks runs, so the grid is not
        // empty while the flow loads.
        if (books != null) {
            setBooks(books);
        }
        bookshelfFlow.loadBooks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause. Otto delivers only to registered
        // subscribers, so a refresh posted while this screen is in the background does not reach
        // it.
        eventBus.register(this);
        // Usage events gathered in the reader are sent as soon as the shelf is back.
        bookshelfFlow.sendEventsNow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookshelf_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item returns true once the flow has been told; any other id goes to the base
        // class.
        switch (item.getItemId()) {
            case R.id.manageBooks:
                bookshelfFlow.manageBooksSelected();
                return true;
            case R.id.tutorial:
                bookshelfFlow.tutorialMenuItemSelected();
                return true;
            case R.id.termsOfUseItem:
                bookshelfFlow.termsOfUseMenuItemSelected();
                return true;
            case R.id.privacyPolicyItem:
                bookshelfFlow.privacyPolicyMenuItemSelected();
                return true;
            case R.id.logout:
                bookshelfFlow.triggerLogout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posted when the manage-books dialog closes, after books may have been removed.
     */
    @Subscribe
    public void onRefreshBooks(RefreshBooksEvent event) {
        bookshelfFlow.refreshBooks();
    }

    public void showActionBarSpinner() {
        // Uses the support action bar's indeterminate progress indicator.
        setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * setBooks and updateBookList do the same thing: both replace the adapter's whole data set.
     */
    public void setBooks(List<Book> books) {
        bookshelfBookAdapter.setData(books);
    }

    public void updateBookList(List<Book> books) {
        bookshelfBookAdapter.setData(books);
    }

    public void showBookshelfDownloadLoader() {
        // progressDialogBuilder and alertBuilder are inherited and shared by all the dialogs on
        // this screen.
        progressDialogBuilder.show();
    }

    public void showInvalidUserDialog() {
        // The shared builder's message is set each time before showModal, so the message from an
        // earlier dialog never carries over.
        alertBuilder.setMessage(invalidUser);
        alertBuilder.showModal();
    }

    /**
     * Back on the progress dialog asks whether to cancel the download.
     */
    public void showBookDownloadProgress() {
        progressDialogBuilder.showPercentage(downloadingBook, new ProgressDialogInterface.OnBackPressedListener() {
            @Override
            public void onBackPressed(ProgressDialog dialog) {
                bookshelfFlow.onDownloadCancel();
            }
        });
    }

    public void updateBookDownloadProgress(int percent) {
        // Moves the dialog opened by showBookDownloadProgress.
        progressDialogBuilder.updateProgress(percent);
    }

    public void showBookDownloadCancelDialog() {
        // Yes tells the flow that the cancel is confirmed. No has no listener, so it only closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.cancelDownload)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bookshelfFlow.onDownloadCancelConfirmed();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void showRestartDialog() {
        alertBuilder.setMessage(restartApp);
        alertBuilder.showModal();
    }

    public void showBookDownloadFailedDialog() {
        alertBuilder.setMessage(bookDownloadFailed);
        alertBuilder.showModal();
    }
}
