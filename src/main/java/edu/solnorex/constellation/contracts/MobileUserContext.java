/*
 * Parsed from the service's JSON, with Books, Settings and User mapped onto the three fields and
 * unknown fields skipped. The lists are stored exactly as given, so a field absent from the JSON
 * leaves its list null rather than empty.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The user's context: the user, the user's books and the settings for this app version.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MobileUserContext implements Serializable {
  private static final long serialVersionUID = -2570913372474856420L;

  /**
   * Each element of the JSON array is built as a Book.
   */
  private List<Book> books;
  private List<Setting> settings;
  private User user;

  public List<Book> getBooks() {
    return books;
  }
  @JsonProperty(value = "Books")
  public void setBooks(List<Book> books) {
    this.books = books;
  }

  public List<Setting> getSettings() {
    return settings;
  }
  @JsonProperty(value = "Settings")
  public void setSettings(List<Setting> settings) {
    this.settings = settings;
  }

  public User getUser() {
    return user;
  }
  @JsonProperty(value = "User")
  public void setUser(User user) {
    this.user = user;
  }
}
