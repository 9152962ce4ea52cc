/*
 * Holds the List of Book objects passed to the constructor and hands that same list reference back
 * from getBooks.
 */
package edu.solnorex.constellation.events;

import edu.solnorex.constellation.contracts.Book;

import java.util.List;

public class BooksLoadedEvent {

    private List<Book> books;

    public BooksLoadedEvent(List<Book> books) {
        this.books = books;
    }

    public List<Book> getBooks() {
        return books;
    }

}
