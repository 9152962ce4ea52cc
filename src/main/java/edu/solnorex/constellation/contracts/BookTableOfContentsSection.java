/*
 * Holds one table-of-contents entry as read from JSON, with its title, navPointId, indexed content
 * and nested child entries. It classifies the entry by its navPointId using BookSection's prefix
 * tests.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Object to parse JSON response for table of contents request.  In this case, "Section" is an object, but is not a BookSection.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BookTableOfContentsSection implements Serializable {

  private String indexedContent;
  private String navPointId;
  /**
   * Left null when the JSON has no SubSections key, unlike BookSection, which starts with an empty
   * list.
   */
  private List<BookTableOfContentsSection> subSections;
  private String title;

  private static final long serialVersionUID = -1847032854616624668L;

  public String getIndexedContent() {
    return indexedContent;
  }

  @JsonProperty(value = "IndexedContent")
  public void setIndexedContent(String indexedContent) {
    this.indexedContent = indexedContent;
  }

  public String getNavPointId() {
    return navPointId;
  }

  @JsonProperty(value = "NavPointId")
  public void setNavPointId(String navPointId) {
    this.navPointId = navPointId;
  }

  public List<BookTableOfContentsSection> getSubSections() {
    return subSections;
  }

  @JsonProperty(value = "SubSections")
  public void setSubSections(List<BookTableOfContentsSection> subSections) {
    this.subSections = subSections;
  }

  public String getTitle() {
    return title;
  }

  @JsonProperty(value = "Title")
  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isDiagnosticSection() {
    // A pre-test or post-test navPointId also passes this test, since it contains the diagnostic
    // prefix. navPointId must be non-null here.
    return BookSection.isAssessment(navPointId);
  }

  public boolean isPreTestSection() {
    return BookSection.isPreTest(navPointId);
  }

  public boolean isPostTestSection() {
    return BookSection.isPostTest(navPointId);
  }
}
