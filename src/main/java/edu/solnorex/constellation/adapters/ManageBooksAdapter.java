/*
 * Shows books grouped under their users in a sticky-header list, with a checkbox on each row that
 * records which (book, user) pairs are selected. setMap flattens a user-to-books map into one
 * sorted row list, plus a map from row position to an index into the sorted users list.
 * getHeaderId, getHeaderView and getUserForPosition all read that map, so setMap must run before
 * rows or headers are bound. The checked set outlives row rebinding: getCheckedBooks exposes it
 * and clearCheckedBooks empties it and redraws.
 */
package edu.solnorex.constellation.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.User;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.providers.FileInputStreamProvider;
import edu.solnorex.constellation.views.ResizableImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ManageBooksAdapter extends BaseAdapter<Book> implements StickyListHeadersAdapter {
    /**
     * Null titles sort after all non-null titles, and two null titles compare equal; for example,
     * titles null, "B", "A" come out as "A", "B", null.
     */
    public static Comparator<Book> BookTitleComparator = new Comparator<Book>() {
        public int compare(Book b1, Book b2) {
            if (b1.getTitle() == null) {
                return b2.getTitle() == null ? 0 : 1;
            }

            if (b2.getTitle() == null) {
                return -1;
            }

            return b1.getTitle().compareTo(b2.getTitle());
        }
    };

    @Inject
    Resources resources;
    @Inject
    BookContent bookContent;
    @Inject
    Context context;
    @Inject
    FileInputStreamProvider inputStreamProvider;
    @Inject
    LayoutInflater inflater;
    @Inject
    ApplicationState applicationState;
    /**
     * Sorted by username in setMap; header positions are indexes into this list.
     */
    private List<User> users;

    /**
     * SparseIntArray.get returns 0 for a key never put, so an unmapped row position resolves to
     * the first user.
     */
    private SparseIntArray flatRowPositionToHeaderPosition;
    private Set<Pair<Book, User>> checkedBooks;
    private boolean hideHeader;

    public ManageBooksAdapter() {
        super(R.layout.manage_books_row);
        this.users = new ArrayList<User>();
        this.flatRowPositionToHeaderPosition = new SparseIntArray();
        this.checkedBooks = new HashSet<Pair<Book, User>>();
        this.hideHeader = false;
    }
    /**
     * Left empty: binding needs the row position to find the row's user, so it happens in the
     * overload below.
     */
    @Override
    public void populateView(View view, Book book) {

    }

    @Override
    public void populateView(View view, final Book book, final int position) {

        TextView titleText = (TextView) view.findViewById(R.id.bookTitle);
        titleText.setText(book.getTitle());

        // "@@@" gives exactly three significant digits, so 12.345 shows as "12.3MB" and 1.5 as
        // "1.50MB".
        final DecimalFormat formatter = new DecimalFormat("@@@");
        TextView sizeText = (TextView) view.findViewById(R.id.bookSize);
        sizeText.setText(formatter.format(book.getDiskSizeMB()) + "MB");

        final ResizableImageView artView = (ResizableImageView) view.findViewById(R.id.coverart);
        bookContent.displayCoverImage(book, artView);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // Checked state is keyed by the (book, user) pair, so the same book listed under two users
        // is tracked separately. Row views are reused, so the box is reset from the set on every
        // bind. The previous bind's listener is detached first, so the reset doesn't reach it.
        checkBox.setOnCheckedChangeListener(null);
        if(checkedBooks.contains(Pair.<Book, User>create(book, getUserForPosition(position)))) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // A tap anywhere on the row flips the checkbox, which then updates the checked set through
        // the listener below.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        // The user is looked up again from the position, and Pair compares both members with
        // equals, so remove matches the pair that add stored.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(checkBox.isChecked()) {
                    checkedBooks.add(Pair.<Book, User>create(book, getUserForPosition(position)));
                } else {
                    checkedBooks.remove(Pair.<Book, User>create(book, getUserForPosition(position)));
                }
            }
        });
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled header view is reused; a layout is inflated only when none is given.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.manage_books_header, parent, false);
        }

        User user = users.get(flatRowPositionToHeaderPosition.get(position));

        String username = applicationState.getUsername();

        // The empty view is returned only when hideHeader is set and the header's user id equals
        // the logged-in username, ignoring case.
        if(hideHeader && (!hideHeader || user.getUserDefinedId().equalsIgnoreCase(username))){
            return new View(context);
        }

        String fullname = user.getFirstName() + " " + user.getLastName();

        TextView text = (TextView) convertView.findViewById(R.id.headerText);
        text.setText(fullname);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the user's index, so consecutive rows of one user share a single sticky
        // header.
        return flatRowPositionToHeaderPosition.get(position);
    }

    /**
     * Sorts each user's book list in place, so the caller's lists are reordered; for example,
     * users A with two books, B with none and C with one give rows 0 and 1 mapped to 0 and row 2
     * mapped to 2, with headerCount 2.
     */
    public void setMap(HashMap<User, List<Book>> map) {
        this.users = new ArrayList<User>(map.keySet());
        this.flatRowPositionToHeaderPosition = new SparseIntArray();
        Collections.sort(users, User.UserUsernameComparator);

        List<Book> newBooks = new ArrayList<Book>();
        int headerCount = 0;
        for(User user: users) {
            List<Book> books = map.get(user);
            Collections.sort(books, BookTitleComparator);

            // A user with no books gets no rows and is not counted in headerCount.
            if(books.size() > 0) {
                ++headerCount;
                for (Book book : books) {
                    newBooks.add(book);
                    flatRowPositionToHeaderPosition.put(newBooks.size() - 1, users.indexOf(user));
                }
            }
        }

        // True when at most one user has any books.
        this.hideHeader = headerCount <= 1;

        setData(newBooks);
    }

    public User getUserForPosition(int position) {
        return users.get(this.flatRowPositionToHeaderPosition.get(position));
    }

    /**
     * Returns the live set rather than a copy, so callers see later check changes and can alter
     * it.
     */
    public Set<Pair<Book, User>> getCheckedBooks() {
        return checkedBooks;
    }

    /**
     * Notifying rebinds the visible rows, and each checkbox then resets from the now empty set.
     */
    public void clearCheckedBooks() {
        checkedBooks.clear();
        notifyDataSetChanged();
    }
}
