/*
 * Holds a book's table of contents parsed from JSON and answers lookups over a flattened copy of
 * its sections. getCollapsedSections builds that copy on its first call, with each top-level
 * section followed by its direct children, caches it, and sets hasDiagnostics when any entry is a
 * diagnostic section. hasDiagnostics therefore reads false until getCollapsedSections, getIndex or
 * getSectionByNavPointId has run.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Object to parse JSON response for table of contents request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BookTableOfContents implements Serializable {

  private List<BookTableOfContentsSection> sections;
  private List<BookTableOfContentsSection> collapsedSections;
  private String author;
  private String bookCode;
  private String title;
  private boolean hasDiagnostics;

  private static final long serialVersionUID = -1681455195261085010L;

  public static final String BookTableOfContentsExtra = "BookTableOfContents";

  public String getAuthor() {
    return author;
  }

  @JsonProperty(value = "Author")
  public void setAuthor(String author) {
    this.author = author;
  }

  public String getBookCode() {
    return bookCode;
  }

  @JsonProperty(value = "BookCode")
  public void setBookCode(String bookCode) {
    this.bookCode = bookCode;
  }

  public List<BookTableOfContentsSection> getSections() {
    return sections;
  }

  @JsonProperty(value = "Sections")
  public void setSections(List<BookTableOfContentsSection> sections) {
    this.sections = sections;
  }

  public String getTitle() {
    return title;
  }

  @JsonProperty(value = "Title")
  public void setTitle(String title) {
    this.title = title;
  }

  public List<BookTableOfContentsSection> getCollapsedSections() {
    // The list is built only once: a later setSections call leaves both the cached list and
    // hasDiagnostics as they were. Here sections and each section's subSections must be non-null,
    // since iterating or calling addAll on null throws NullPointerException.
    if (collapsedSections == null) {
      collapsedSections =  new ArrayList<BookTableOfContentsSection>();
      for (BookTableOfContentsSection bs : sections) {
        collapsedSections.add(bs);
        collapsedSections.addAll(bs.getSubSections());
      }

      for (BookTableOfContentsSection cs : collapsedSections) {
        if (cs.isDiagnosticSection()) {
          hasDiagnostics = true;
        }
      }
    }
    return collapsedSections;
  }

  public int getIndex(BookTableOfContentsSection section) {
    // Unlike BookSection.getIndex, this returns an int, and a section that isn't found gives the
    // collapsed list's size rather than null.
    int ind = 0;
    for (BookTableOfContentsSection tocs : getCollapsedSections()) {
      if (section.getNavPointId().equalsIgnoreCase(tocs.getNavPointId())) {
        break;
      }
      else {
        ind++;
      }
    }
    return ind;
  }

  public BookTableOfContentsSection getSectionByNavPointId(String navPointId) {
    BookTableOfContentsSection tocS = null;
    for (BookTableOfContentsSection section : getCollapsedSections()) {
      if (navPointId.equalsIgnoreCase(section.getNavPointId())) {
        tocS = section;
        break;
      }
    }
    return tocS;
  }

  public boolean hasDiagnostics() {
    return this.hasDiagnostics;
  }

}
