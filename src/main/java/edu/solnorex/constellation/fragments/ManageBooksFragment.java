/*
 * Lets the user pick downloaded books across every stored user and remove them from the device.
 * The list is built by switching the shared SqliteAdapter to each user in turn and keeping only
 * downloaded books, grouped by user in the adapter. Removal asks for confirmation through
 * AlertBuilder, whose Yes button carries a BookHandler and a MSG_YES message. The handler clears
 * the download record and deletes the zipped file for each checked book-user pair, then rebuilds
 * the list. Every dismissal posts RefreshBooksEvent.
 */
package edu.solnorex.constellation.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.adapters.ManageBooksAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.User;
import edu.solnorex.constellation.events.RefreshBooksEvent;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.sqlite.SQLiteHelperProvider;
import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;
import edu.solnorex.constellation.infrastructure.ui.AlertBuilder;
import edu.solnorex.constellation.infrastructure.ui.AlertBuilderButton;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.BookDbFactory;
import edu.solnorex.constellation.models.UserDb;
import edu.solnorex.constellation.proxies.FileProxy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ManageBooksFragment extends BaseDialogFragment {

    @InjectView(R.id.clearButton) Button clearButton;
    @InjectView(R.id.removeButton) Button removeButton;
    @InjectView(R.id.bookList) StickyListHeadersListView listView;
    @InjectView(R.id.empty) View emptyView;

    /**
     * Title text for the confirmation alert built in deleteBooks.
     */
    @InjectResource(R.string.confirmRemoveBooks)
    String confirmRemoveBooksStr;

    /**
     * A single SqliteAdapter is shared by list building and deletion. setDbUser is called on it
     * before each BookDb is obtained, for the user whose books are read or changed.
     */
    @Inject SqliteAdapter sqliteAdapter;
    @Inject SQLiteHelperProvider sqliteHelperProvider;
    @Inject AlertBuilder alertBuilder;
    @Inject ManageBooksAdapter adapter;
    @Inject UserDb userDb;
    @Inject FileProxy fileProxy;
    @Inject Bus eventBus;
    @Inject BookDbFactory bookDbFactory;
    @Inject ApplicationState applicationState;

    @Override
    protected int getLayoutId()
    {
        return R.layout.manage_books;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posted before the superclass dismissal on every dismissal, including the automatic one
        // after the last book is removed.
        eventBus.post(new RefreshBooksEvent());

        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupListView();

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                adapter.clearCheckedBooks();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The confirmation appears only when at least one book is checked; with none
                // checked, the tap does nothing.
                if (adapter.getCheckedBooks().size() > 0)
                    deleteBooks();
            }
        });
    }

    /**
     * Rebuilds the whole user-to-books map from the databases each time, which is why it is also
     * called after deletions. A user with no downloaded books still gets an entry with an empty
     * list. For example, three installed books of which one is downloaded leave a one-item list.
     */
    public void updateListData() {
        HashMap<User, List<Book>> userBooks = new HashMap<User, List<Book>>();

        for (final User user : userDb.fetchAll()) {
            // get installed books for user
            sqliteAdapter.setDbUser(user.getUserDefinedIdLowercase());
            BookDb bookDb = bookDbFactory.get(sqliteAdapter);
            List<Book> installedBooks = bookDb.fetchBooks();
            Iterator<Book> it = installedBooks.iterator();
            // Removing through the iterator filters the fetched list in place without a
            // ConcurrentModificationException.
            while (it.hasNext()) {
                Book installedBook = it.next();
                if (!installedBook.isDownloaded()) {
                    it.remove();
                }
            }
            userBooks.put(user, installedBooks);
        }

        adapter.setMap(userBooks);
        // Both buttons are enabled only when the adapter reports at least one row for the new map.
        setButtonsEnabled(adapter.getCount() > 0);
    }

    private void setButtonsEnabled(boolean enabled) {
        clearButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
    }

    private void setupListView() {
        listView.setAdapter(adapter);
        setupEmptyView();
        updateListData();
    }

    private void setupEmptyView() {
        // ListView shows emptyView in place of the list whenever the adapter is empty.
        listView.setEmptyView(emptyView);
    }

    /**
     * Code placed on the Yes button's message; BookHandler ignores any other code.
     */
    public static final int MSG_YES = 1;

    public void deleteBooks() {
        alertBuilder.setTitle(confirmRemoveBooksStr);

        Message yesMessage = new Message();
        yesMessage.what = MSG_YES;

        // The handler receives the collaborators directly instead of reaching them through the
        // fragment, and stores each of them weakly.
        BookHandler yesHandler = new BookHandler(this, sqliteAdapter, fileProxy, adapter, bookDbFactory);
        AlertBuilderButton noButton = new AlertBuilderButton("No");
        AlertBuilderButton yesButton = new AlertBuilderButton("Yes", yesHandler, yesMessage);
        alertBuilder.setButtons(noButton, yesButton);
        alertBuilder.showModal();
    }

    /**
     * Performs the removal when the confirmation message arrives. Every collaborator is held
     * through a WeakReference, so the handler does not keep the fragment or its injected objects
     * reachable. The adapter, factory and fragment are checked for null before use.
     */
    static class BookHandler extends Handler {
        WeakReference<SqliteAdapter> sqliteAdapterRef;
        WeakReference<FileProxy> fileProxyRef;
        WeakReference<ManageBooksFragment> fragmentRef;
        WeakReference<ManageBooksAdapter> manageBooksAdapterRef;
        WeakReference<BookDbFactory> bookDbFactoryRef;

        BookHandler(ManageBooksFragment fragment, SqliteAdapter sqliteAdapter, FileProxy fileProxy, ManageBooksAdapter manageBooksAdapter, BookDbFactory bookDbFactory) {
            this.sqliteAdapterRef = new WeakReference<SqliteAdapter>(sqliteAdapter);
            this.fileProxyRef = new WeakReference<FileProxy>(fileProxy);
            this.fragmentRef = new WeakReference<ManageBooksFragment>(fragment);
            this.manageBooksAdapterRef = new WeakReference<ManageBooksAdapter>(manageBooksAdapter);
            this.bookDbFactoryRef = new WeakReference<BookDbFactory>(bookDbFactory);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_YES && msg.getData() != null) {
                ManageBooksAdapter adapter = manageBooksAdapterRef.get();
                if (adapter == null) return;

                // success starts true and turns false when a pair lacks a BookDb or SqliteAdapter,
                // but pairs already processed stay removed. For two checked books where the second
                // fails, the first is still deleted and the toast reads "Error removing books".
                boolean success = true;

                for (Pair bookUser : adapter.getCheckedBooks()) {
                    Book selectedBook = (Book) bookUser.first;
                    User user = (User) bookUser.second;
                    Ln.v("Deleting '" + selectedBook.getTitle() + "' for user '" + user.getUserDefinedId() + "'.");
                    SqliteAdapter sqliteAdapter = sqliteAdapterRef.get();
                    // The database is switched to this pair's user before the BookDb is made from
                    // the adapter.
                    sqliteAdapter.setDbUser(user.getUserDefinedId());
                    BookDbFactory bookDbFactory = bookDbFactoryRef.get();
                    // A cleared factory ends the handler at once, which skips the toast and the
                    // list refresh.
                    if (bookDbFactory == null) return;
                    BookDb bookDb = bookDbFactory.get(sqliteAdapter);

                    if (bookDb == null || sqliteAdapter == null) {
                        success = false;
                    } else {
                        // The zipped file is taken from the book before updateDownloaded is called
                        // with null, and that file is deleted afterwards.
                        File saved = selectedBook.getZippedSavedAs();
                        bookDb.updateDownloaded(selectedBook, null);
                        fileProxyRef.get().delete(saved);
                    }
                }
                ManageBooksFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    String msgStr = "Error removing books";
                    if (!success) {
                        Ln.e("Cannot delete since weak references to BookDB and SqliteAdapter no longer exist");
                    } else {
                        msgStr = "Book removed from storage";
                    }
                    Toast.makeText(fragment.getActivity(), msgStr, Toast.LENGTH_LONG).show();
                    // Reloading rereads every user's database and keeps only books that still
                    // report isDownloaded. If no rows are left, the dialog closes, and onDismiss
                    // then posts RefreshBooksEvent.
                    fragment.updateListData();
                    if (adapter.getCount() == 0) fragment.dismiss();
                }
            }
        }
    }
}
