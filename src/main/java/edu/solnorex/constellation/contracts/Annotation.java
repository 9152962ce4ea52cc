/*
 * Holds one note or highlight annotation as a Jackson-mapped bean, with each JSON key named on
 * both its getter and its setter. Static lookup tables give names for event and type codes and
 * convert colors both ways. ConstellationToHTMLColor links server color codes to the RGBA strings
 * used to highlight in javascript, and its reverse is built once at class load, so getHTMLColor
 * and setHTMLColor can convert between the two forms. Start and end positions are stored as
 * encoded span paths: the id setters build such a path from a number, and the id getters parse the
 * number back out through getIdFromPath.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This bean wraps either note or highlight annotations
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Annotation implements Serializable {

  /**
  * Constellation Custom Annotation Event
  */

  public static final long ANNOTATION_EVENT_ADDUPDATE = 0L;
  /**
   * Event and type codes both use 0 and 1, so a code alone doesn't say which kind it is; only the
   * field it sits in does.
   */
  public static final long ANNOTATION_EVENT_DELETE = 1L;
  public static Map<Long, String> AnnotationEvent = new HashMap<Long, String>();

  static {
    AnnotationEvent.put(ANNOTATION_EVENT_ADDUPDATE,"AddUpdate");
    AnnotationEvent.put(ANNOTATION_EVENT_DELETE,"Delete");
  }

  /**
  * Constellation Custom Annotation Type
  */

  public static final long ANNOTATION_TYPE_NOTE = 0L;
  public static final long ANNOTATION_TYPE_HIGHLIGHT = 1L;
  public static Map<Long, String> AnnotationType = new HashMap<Long, String>();

  static {
    AnnotationType.put(ANNOTATION_TYPE_NOTE,"Note");
    AnnotationType.put(ANNOTATION_TYPE_HIGHLIGHT,"Highlight");
  }

  /**
  * Constellation custom annotation colors
  */

  public static final String SERVER_COLOR_YELLOW = "markup_bg_1";
  public static final String SERVER_COLOR_PINK = "markup_bg_2";
  public static final String SERVER_COLOR_GREEN = "markup_bg_3";
  public static final String SERVER_COLOR_ORANGE = "markup_bg_4";
  public static final String SERVER_COLOR_BLUE = "markup_bg_5";
  public static final String SERVER_COLOR_DARKGREEN = "markup_bg_6";

  public static final String HTML_COLOR_YELLOW = "rgba(254,255,160,1.0)";
  public static final String HTML_COLOR_PINK = "rgba(254,223,254,1.0)";
  public static final String HTML_COLOR_GREEN = "rgba(227,255,176,1.0)";
  public static final String HTML_COLOR_BLUE = "rgba(212,241,255,1.0)";
  public static final String HTML_COLOR_ORANGE = "rgba(255,230,138,1.0)";
  public static final String HTML_COLOR_DARKGREEN = "rgba(215,255,143,1.0)";

  /**
  * Dictionary to convert from RGBA color stored in javascript highlight annotations to constellation custom values
  */
  public static Map<String, String> HTMLToConstellationColor = new HashMap<>();

  /**
  *Dictionary to convert from constellation custom color values to RGBA color used to Highlight in javascript
  */
  public static Map<String, String> ConstellationToHTMLColor = new HashMap<>();
  static {
      // Static initializers run in textual order, so this forward map is filled before the block
      // below reverses it. Moving that block above this one would leave HTMLToConstellationColor
      // empty. The six RGBA strings are distinct, so the reverse map also gets six entries.
      ConstellationToHTMLColor.put(Annotation.SERVER_COLOR_YELLOW, Annotation.HTML_COLOR_YELLOW);
      ConstellationToHTMLColor.put(Annotation.SERVER_COLOR_PINK, Annotation.HTML_COLOR_PINK);
      ConstellationToHTMLColor.put(Annotation.SERVER_COLOR_GREEN, Annotation.HTML_COLOR_GREEN);
      ConstellationToHTMLColor.put(Annotation.SERVER_COLOR_ORANGE, Annotation.HTML_COLOR_ORANGE);
      ConstellationToHTMLColor.put(Annotation.SERVER_COLOR_BLUE, Annotation.HTML_COLOR_BLUE);
      ConstellationToHTMLColor.put(Annotation.SERVER_COLOR_DARKGREEN, Annotation.HTML_COLOR_DARKGREEN);
  };

  // Reverse the static map and store it in HTMLToConstellationColor map
  static {for(java.util.Map.Entry<String, String> entry : ConstellationToHTMLColor.entrySet()) HTMLToConstellationColor.put(entry.getValue(), entry.getKey());};

  public static final String AnnotationsExtra = "Annotations";

  /**
   * A path built by setStartId or setEndId is this prefix, then the decimal id, then
   * ID_PATH_POSTFIX. The prefix's last character is its first 'w', and getIdFromPath relies on
   * that to find where the id begins.
   */
  private static final String ID_PATH_PREFIX = "%2f%2fspan%5b%40id%3d%27w";
  private static final String ID_PATH_POSTFIX = "%27%5d";

  private static final long serialVersionUID = -4398399996451596394L;

  private String bookCode;

  /**
   * Server Recognized Colors are as follows
   * markup_bg_3
   * markup_bg_6
   * markup_bg_4
   * markup_bg_2
   * markup_bg_5
   * markup_bg_1
   *
   * These are English names for the following colors
   * Green, DarkGreen, Orange, Pink, Blue, Yellow
   */

  private String color;
  private String content;
  private String endPositionPath;
  /**
   * Holds one of the ANNOTATION_EVENT_ codes; the default 0 is ANNOTATION_EVENT_ADDUPDATE, just as
   * the default type 0 is ANNOTATION_TYPE_NOTE.
   */
  private long event;
  private String guid = ""; //We want the new one's to be blank by default.
  private long lastUpdated;
  private String navPointId;
  private String owner;
  private boolean shared;
  private String startPositionPath;
  private long type;

  private boolean dirty;


  @JsonProperty(value = "BookCode")
  public String getBookCode() {
    return bookCode;
  }

  @JsonProperty(value = "BookCode")
  public void setBookCode(String bookCode) {
    this.bookCode = bookCode;
  }

  @JsonProperty(value = "Color")
  public String getColor() {
    return this.color;
  }

  @JsonProperty(value = "Color")
  public void setColor(String color) {
    this.color = color;
  }

  public String getHTMLColor() {
    // A null or unknown server color has no entry in the map, so the method falls back to yellow.
    // For example, markup_bg_5 returns the blue RGBA string, while markup_bg_9 returns
    // rgba(254,255,160,1.0).
    String htmlColor = ConstellationToHTMLColor.get(this.color);

    if (htmlColor == null) {
      htmlColor = HTML_COLOR_YELLOW;
    }
    return htmlColor;
  }

  public void setHTMLColor(String htmlColor){
    // Unlike getHTMLColor there is no fallback here: an RGBA string not among the six listed sets
    // color to null, which getHTMLColor later reads as yellow. The match is exact, so
    // rgba(212,241,255,1) without the .0 is not found.
    this.color = HTMLToConstellationColor.get(htmlColor);
  }

  @JsonProperty(value = "Content")
  public String getContent() {
    return content;
  }

  @JsonProperty(value = "Content")
  public void setContent(String content) {
    this.content = content;
  }

  @JsonProperty(value = "EndPositionPath")
  public String getEndPositionPath() {
    return endPositionPath;
  }

  @JsonProperty(value = "EndPositionPath")
  public void setEndPositionPath(String endPositionPath) {
    this.endPositionPath = endPositionPath;
  }

  public int getEndId() {
    // The path must hold a 'w' followed by digits and then a '%', as the paths that setEndId
    // builds do.
    return getIdFromPath(endPositionPath);
  }

  public void setEndId(int selectionEndId) {
    // Example: setEndId(42) stores ID_PATH_PREFIX + "42" + ID_PATH_POSTFIX, and getEndId then
    // returns 42.
    endPositionPath = ID_PATH_PREFIX + selectionEndId + ID_PATH_POSTFIX;
  }

  @JsonProperty(value = "AnnotationEvent")
  public long getEvent() {
    return event;
  }

  @JsonProperty(value = "AnnotationEvent")
  public void setEvent(long event) {
    this.event = event;
  }

  @JsonProperty(value = "AnnotationGuid")
  public String getGuid() {
    return guid;
  }

  @JsonProperty(value = "AnnotationGuid")
  public void setGuid(String guid) {
    this.guid = guid;
  }

  @JsonProperty(value = "LastUpdated")
  public long getLastUpdated() {
    return lastUpdated;
  }

  @JsonProperty(value = "LastUpdated")
  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  @JsonProperty(value = "NavPointId")
  public String getNavPointId() {
    return navPointId;
  }

  @JsonProperty(value = "NavPointId")
  public void setNavPointId(String navPointId) {
    this.navPointId = navPointId;
  }

  @JsonProperty(value = "Owner")
  public String getOwner() {
    return owner;
  }

  @JsonProperty(value = "Owner")
  public void setOwner(String owner) {
    this.owner = owner;
  }

  @JsonProperty(value = "Shared")
  public boolean getShared() {
    return shared;
  }

  @JsonProperty(value = "Shared")
  public void setShared(boolean shared) {
    this.shared = shared;
  }

  @JsonProperty(value = "StartPositionPath")
  public String getStartPositionPath() {
    return startPositionPath;
  }

  @JsonProperty(value = "StartPositionPath")
  public void setStartPositionPath(String startPositionPath) {
    this.startPositionPath = startPositionPath;
  }

  public int getStartId() {
    return getIdFromPath(startPositionPath);
  }

  public void setStartId(int selectionStartId) {
    // Uses the same format as setEndId, so getStartId returns the id given here.
    startPositionPath = ID_PATH_PREFIX + selectionStartId + ID_PATH_POSTFIX;
  }

  @JsonProperty(value = "AnnotationType")
  public long getType() {
    return type;
  }

  @JsonProperty(value = "AnnotationType")
  public void setType(long type) {
    this.type = type;
  }

  public boolean getDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  // Reads the numeric id between the 'w' and the next '%' of an encoded span path
  private int getIdFromPath(String textPath) {
    // Starts one character past the first 'w'; if there is no 'w', indexOf gives -1 and the scan
    // starts at index 0.
    int startIndex = textPath.indexOf("w") + 1;
    String id = "";

    // Copies characters until the first '%'. With no '%' after the start, charAt runs past the end
    // and throws StringIndexOutOfBoundsException, and a null path throws NullPointerException.
    char testChar = textPath.charAt(startIndex);
    while (testChar != '%') {
      id += testChar;
      testChar = textPath.charAt(++startIndex);
    }
    // parseInt throws NumberFormatException when the collected text is empty or is not a number,
    // as when '%' directly follows the 'w'.
    return Integer.parseInt(id);
  }
}
