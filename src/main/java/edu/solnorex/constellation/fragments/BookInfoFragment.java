/*
 * A dialog that shows one book's title, author, description and version, using fallback text for
 * missing values. The book is either set by the caller before the dialog is shown or restored from
 * saved state after the dialog is recreated.
 */
package edu.solnorex.constellation.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;

public class BookInfoFragment extends BaseDialogFragment {

  /**
   * Starts as an empty Book, so a dialog shown without setBook displays the fallback text.
   */
  private Book book;

  public BookInfoFragment() {
    book = new Book();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A dialog recreated by the system gets the book back from its saved state.
    if (savedInstanceState != null) book = (Book) savedInstanceState.getSerializable("book");
    setupView(view);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the current book so that onViewCreated can restore it after recreation.
    outState.putSerializable("book", book);
  }

  private void setupView(View view) {
    getDialog().setTitle(book.getTitle());
    setText(view, R.id.author, book.getAuthor(), "No author");
    setText(view, R.id.description, book.getDescription(), "No description");
    // An unset version number (0) takes the fallback.
    setText(view, R.id.version, book.getVersionNumber() > 0 ? "V" + book.getVersionNumber() : null, "V1.0");
  }

  /**
   * Null and empty strings both take the fallback, so an empty author shows "No author".
   */
  private void setText(View view, int viewId, String text, String alternateText) {
    if (text == null || text.length() == 0) {
      text = alternateText;
    }
    ((TextView) view.findViewById(viewId)).setText(text);
  }

  /**
   * Must be called before the view is created; a later call does not refresh the text already
   * shown.
   */
  public void setBook(Book book) {
    this.book = book;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.book_info;
  }

}
