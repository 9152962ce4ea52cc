/*
 * Sources of a section navigation, each with a display label that toString returns and that the
 * event manager stores as the event's area.
 */
package edu.solnorex.constellation.eventcapture;

public enum EventCaptureSectionNavigationType { 
  TableOfContentsChapters("Table of Contents [Chapters]"), 
  TableOfContentsNotations("Table of Contents [Notations]"),
  NextSection("Section ~> [Next]"),
  PreviousSection("Section <~ [Previous]"),
  Bookshelf("Bookshelf"),
  LearningObjectiveReview("Learning Objective Review Link"),
  KnowledgeCheckReviewResults("Knowledge Check [Review Results]"),
  KnowledgeCheckReviewContent("Review Content"),
  SearchBookResult("Search [Book Result]");
  
  /**
   * The label, not the constant name, is what toString returns.
   */
  private final String name; 

  private EventCaptureSectionNavigationType(String s) {
      name = s;
  }

  @Override
  public String toString()
  {
      return name;
  }
}
