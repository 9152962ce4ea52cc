/*
 * Models a table-of-contents entry with a navPointId, a title and child sections. Static helpers
 * search a section list by navPointId, ignoring case. Several of them work on the list from
 * getCollapsedSections, which holds each top-level section followed by its direct children, so
 * indexes count both levels and deeper descendants are never visited. The assessment, pre-test and
 * post-test checks are substring tests on the navPointId.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookSection implements Serializable {
  private static final long serialVersionUID = 522697302748420712L;

  public static final String BookSectionsExtra = "BookSections";

  private String navPointId;
  private String title;
  private List<BookSection> subSections;

  public BookSection() {
    // Starts with an empty child list so getCollapsedSections can addAll it without a null check;
    // setSubSections(null) would remove that guarantee.
    this.subSections = new ArrayList<BookSection>();
  }

  public String getNavPointId() {
    return navPointId;
  }
  public void setNavPointId(String navPointId) {
    this.navPointId = navPointId;
  }

  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }

  public List<BookSection> getSubSections() {
    return subSections;
  }

  public void setSubSections(List<BookSection> subSections) {
    this.subSections = subSections;
  }

  public boolean isAssessment() {
    return isAssessment(this.navPointId);
  }

  public static final String DiagnosticSectionPrefix = "___Diagnostic";

  public static boolean isAssessment(String navPointId) {
    // The pre-test and post-test prefixes begin with this one, so pre-test and post-test sections
    // count as assessments too. A null navPointId throws NullPointerException.
    return navPointId.contains(DiagnosticSectionPrefix);
  }

  public static final String PreTestSectionPrefix = "___Diagnostic_PRE";

  public static boolean isPreTest(String navPointId) {
    return navPointId.contains(PreTestSectionPrefix);
  }

  public static final String PostTestSectionPrefix = "___Diagnostic_POST";

  public static boolean isPostTest(String navPointId) {
    return navPointId.contains(PostTestSectionPrefix);
  }

  /**
   * Gets a copy of the collapsed sections with all number of top level entries and their sub sections
   * @return List<BookSection>
   */
  public static List<BookSection> getCollapsedSections(List<BookSection> sections) {
    // Example: section A with children A1 and A2, followed by section B, gives A, A1, A2, B; the
    // section objects themselves are shared, not copied.
    List<BookSection> collapsedSections = new ArrayList<BookSection>();
    for (BookSection bs : sections) {
      collapsedSections.add(bs);
      collapsedSections.addAll(bs.getSubSections());
    }
    return collapsedSections;
  }

  public static BookSection getNextSectionByNavPointId(List<BookSection> sections, String navPointId) {
    BookSection nextSection = null;
    List<BookSection> collapsedSections = BookSection.getCollapsedSections(sections);
    int i = 0;
    for (BookSection bs : collapsedSections) {
      if (navPointId.equalsIgnoreCase(bs.getNavPointId())) {
        break;
      }
      else {
        i++;
      }
    }
    // After the loop, i is the match's index, or the list size when nothing matched. Stepping one
    // past it and checking i + 1 <= size returns the following entry, or null when the match is
    // last or missing. For example, with A, A1, A2, B and navPointId A2, i goes from 2 to 3 and B
    // is returned.
    i++;
    if (i + 1 <= collapsedSections.size()) {
      nextSection = collapsedSections.get(i);
    }
    return nextSection;
  }

  public static Integer getIndex(List<BookSection> sections, BookSection section) {
    // Gives the index in the collapsed list, or null when nothing matches; with A, A1, A2, B,
    // section A2 gives 2.
    Integer index = null;
    int i = 0;
    for (BookSection bs : getCollapsedSections(sections)) {
      if (section.getNavPointId().equalsIgnoreCase(bs.getNavPointId())) {
        index = i;
        break;
      }
      else {
        i++;
      }
    }
    return index;
  }

  public static Integer getPosition(List<BookSection> sections, BookSection section) {
    // Counts top-level sections only, so a child section gives null.
    Integer position = null;
    int i = 0;
    for (BookSection bs : sections) {
      if (section.getNavPointId().equalsIgnoreCase(bs.getNavPointId())) {
        position = i;
        break;
      }
      else {
        i++;
      }
    }
    return position;
  }

  public static Integer getSubsectionPosition(BookSection sectionParent, BookSection childSection) {
    Integer position = null;
    int i = 0;
    for (BookSection bs : sectionParent.getSubSections()) {
      if (childSection.getNavPointId().equalsIgnoreCase(bs.getNavPointId())) {
        position = i;
        break;
      }
      else {
        i++;
      }
    }
    return position;
  }

  public static BookSection getSectionByNavPointId(List<BookSection> sections, String navPointId) {
    BookSection bookSection = null;
    for (BookSection bs : getCollapsedSections(sections)) {
      if (navPointId.equalsIgnoreCase(bs.getNavPointId())) {
        bookSection = bs;
        break;
      }
    }
    return bookSection;
  }

  public static BookSection getParentSection(List<BookSection> sections, BookSection childNode) {
    // The loop doesn't stop at a match, so the last top-level section that is, or directly
    // contains, the child wins. A top-level section is returned as its own parent.
    BookSection parent = null;
    for (BookSection bs : sections) {
      if (childNode.getNavPointId().equalsIgnoreCase(bs.getNavPointId())) {
        parent = bs;
      }
      else {
        List<BookSection> childSections = bs.getSubSections();
        if (childSections != null) {
          for (BookSection cs : childSections) {
            if (childNode.getNavPointId().equalsIgnoreCase(cs.getNavPointId())) {
              parent = bs;
            }
          }
        }
      }
    }
    return parent;
  }
}
