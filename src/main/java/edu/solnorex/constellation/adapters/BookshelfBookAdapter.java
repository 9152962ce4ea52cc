/*
 * Feeds a sticky-header grid with two sections of books. setData sorts the list so downloaded
 * books come first, then counts each group into numBooks, which backs both getCountForHeader and
 * the header views. Each row shows a cover loaded through BookContent, or a placeholder once a
 * cover for that book code has failed. Below it sits a coloured short code and title, trimmed to
 * four lines with an ellipsis once the view has been laid out.
 */
package edu.solnorex.constellation.adapters;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.views.DefaultImageLoadingListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class BookshelfBookAdapter extends BaseAdapter<Book> implements StickyGridHeadersBaseAdapter {
    private static final String TAG = BookshelfBookAdapter.class.getName();
    private static final int NUM_MAX_LINES_BOOK_TITLE = 4;
    private static final String TEXT_APPENDIX = "...";

    @Inject
    BookContent bookContent;

    /**
     * Item counts per header: index 0 holds downloaded books and index 1 books not yet downloaded.
     * setData recomputes both.
     */
    private int numBooks[] = new int[2];
    /**
     * Lower-cased codes of books whose cover failed to load. Later binds of those books skip
     * loading and show the placeholder. Entries are never removed.
     */
    private HashSet<String> errorBookCodes = new HashSet<>();

    @Inject
    public BookshelfBookAdapter() {
        super(R.layout.bookshelf_book_row);
        numBooks[0] = 0;
        numBooks[1] = 0;
    }

    @Override
    public void populateView(View view, final Book viewData) {
        ImageView coverArt = (ImageView) view.findViewById(R.id.coverart);
        // The code is lower-cased with the default locale both here and when it is added, so
        // lookups match regardless of case.
        if (!errorBookCodes.contains(viewData.getBookCode().toLowerCase(Locale.getDefault()))) {
            bookContent.displayCoverImage(viewData, coverArt, new DefaultImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    errorBookCodes.add(viewData.getBookCode().toLowerCase(Locale.getDefault()));
                }
            });
        } else {
            coverArt.setImageResource(R.drawable.coverplaceholder);
        }
        TextView titleText = (TextView) view.findViewById(R.id.bookTitle);
        setAndTrimTitleText(titleText, viewData);
    }

    @Override
    public int getCountForHeader(int header) {
        // header must be 0 or 1, the two sections that getNumHeaders reports.
        return numBooks[header];
    }


    @Override
    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookshelf_book_section, parent, false);
        }

        // Header 0 hides its title and shows the no-books text only when no book is downloaded.
        // Header 1 shows its title only when some book still needs downloading.
        if (section == 0) {
            // show on device header
            convertView.findViewById(R.id.sectionTitle).setVisibility(View.GONE);
            if (numBooks[0] == 0) {
                convertView.findViewById(R.id.noBooksText).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.noBooksText).setVisibility(View.GONE);
            }
        } else {
            // needs to be downloaded header
            if (numBooks[1] == 0) {
                convertView.findViewById(R.id.sectionTitle).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.sectionTitle).setVisibility(View.VISIBLE);
            }
            convertView.findViewById(R.id.noBooksText).setVisibility(View.GONE);

        }

        return convertView;
    }

    @Override
    public void setData(List<Book> data) {
        numBooks[0] = 0;
        numBooks[1] = 0;
        // The sort sorts the caller's list in place and must come first: the grid assigns the
        // first numBooks[0] items to header 0, so downloaded books have to lead.
        Collections.sort(data, BookDownloadedComparator);
        for (Book book : data) {
            if (book.isDownloaded()) {
                numBooks[0]++;
            } else {
                numBooks[1]++;
            }
        }
        super.setData(data);
    }

    @Override
    public int getNumHeaders() {
        return 2;
    }

    private SpannableStringBuilder createBookTitleText(Book book) {
        SpannableStringBuilder bookTitleText = new SpannableStringBuilder();

        String classIDText = book.getShortCode();
        String bookTitleString = book.getTitle();

        Log.v(TAG, "Adding book -> classID: " + classIDText + " bookTitle: " + bookTitleString);

        if (!TextUtils.isEmpty(classIDText)) {
            // The short code is drawn in a light blue ARGB colour on its own line; the title that
            // follows is drawn in dark blue.
            SpannableString classID = new SpannableString(classIDText);
            classID.setSpan(new ForegroundColorSpan(0xff80c0ff), 0, classIDText.length(), 0);
            bookTitleText.append(classID);
            bookTitleText.append("\n");
        }

        if (!TextUtils.isEmpty(bookTitleString)) {
            SpannableString bookTitle = new SpannableString(bookTitleString);
            bookTitle.setSpan(new ForegroundColorSpan(0xff0c234b), 0, bookTitleString.length(), 0);
            bookTitleText.append(bookTitle);
        }

        return bookTitleText;
    }

    public static Comparator<Book> BookDownloadedComparator
            = new Comparator<Book>() {
        @Override
        public int compare(Book book1, Book book2) {
            // Books in the same download state sort by title ignoring case, with null titles
            // first; otherwise the downloaded book comes first. For example, a downloaded "zoo"
            // precedes a not-downloaded "apple".
            if ((!book1.isDownloaded() && !book2.isDownloaded()) ||
                    (book1.isDownloaded() && book2.isDownloaded())) {
                if (book1.getTitle() == null) return book2.getTitle() == null ? 0 : -1;
                if (book2.getTitle() == null) return 1;
                return book1.getTitle().compareToIgnoreCase(book2.getTitle());
            }
            return book1.isDownloaded() ? -1 : 1;
        }
    };

    private void setAndTrimTitleText(TextView titleText, Book book) {
        if (titleText == null) return;

        titleText.setText(createBookTitleText(book), TextView.BufferType.SPANNABLE);
        // The line count is only valid after layout, so the check is posted to run after the new
        // text has been laid out.
        titleText.post(new Runnable() {
            @Override
            public void run() {
                if (titleText.getLineCount() > NUM_MAX_LINES_BOOK_TITLE) {
                    Log.v(TAG, "Book title is wrapped into " + titleText.getLineCount() + " lines. Trimming it now.");

                    // getLineEnd(3) is the offset just past the fourth line. Removing the appendix
                    // length plus one makes room for the ellipsis: a line end of 80 keeps
                    // characters 0 to 75, then "..." is appended.
                    int lineEndIndex = titleText.getLayout().getLineEnd(NUM_MAX_LINES_BOOK_TITLE - 1);
                    CharSequence text = titleText.getText().subSequence(
                            0,
                            lineEndIndex - TEXT_APPENDIX.length() - 1);
                    SpannableStringBuilder bookTitleText = new SpannableStringBuilder(text);
                    SpannableString bookTitle = new SpannableString(TEXT_APPENDIX);
                    // The ellipsis takes the title colour, since it replaces the end of the title.
                    bookTitle.setSpan(new ForegroundColorSpan(0xff0c234b), 0, bookTitle.length(), 0);
                    bookTitleText.append(bookTitle);

                    titleText.setText(bookTitleText, TextView.BufferType.SPANNABLE);
                }
            }
        });
    }
}
