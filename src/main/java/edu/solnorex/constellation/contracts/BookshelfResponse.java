/*
 * Reads the Books array of a bookshelf JSON response into Book objects and ignores other keys; the
 * list stays null when the key is absent.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Bean used to hold and parse a bookshelf-response.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BookshelfResponse implements Serializable {
  private static final long serialVersionUID = -8327197647391255298L;
  private List<Book> books;

  public List<Book> getBooks() {
    return books;
  }

  @JsonProperty(value = "Books")
  public void setBooks(List<Book> books) {
    this.books = books;
  }
}
