/*
 * Collects one usage event's fields through setters and writes them as JSON through a single
 * shared ObjectMapper. Field visibility ANY lets Jackson read the private fields directly, so
 * fields without getters still appear in the output under their Java names. Ints that are never
 * set are written as 0 and unset strings as null, since nothing here leaves fields out.
 */
package edu.solnorex.constellation.contracts;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One usage event. It is stored as its JSON text and sent later in a batch of events; every
 * field is written under its own name.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EventCapture {
  /**
   * Shared by every instance. An ObjectMapper can be used from several threads once it is
   * configured, and this one is never reconfigured.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private String created;
  /**
   * An int, so an offset that was never set cannot be told apart from a real offset of 0.
   */
  private int timeZoneOffset;
  private String tenant;
  private String token;
  private String bookId;
  private String navPointId;
  private String session;
  private String userId;
  private String browser;
  private String operatingSystem;
  private int screenWidth;
  private int screenHeight;
  private int viewportWidth;
  private int viewportHeight;
  private int eventType;
  private String area;
  private String origin;
  private String destination;
  private String textToFind;
  private int numResults;
  private String eventDate;
  private String source;
  private String intendedDestination;
  /**
   * contentHeight and scrollTop are strings, so they are written as JSON strings rather than
   * numbers.
   */
  private String contentHeight;
  private String scrollTop;

  public void setCreated(String created) { this.created = created; }
  public void setTimeZoneOffset(int timeZoneOffset) { this.timeZoneOffset = timeZoneOffset; }
  public void setTenant(String tenant) { this.tenant = tenant; }
  public void setToken(String token) { this.token = token; }
  public void setBookId(String bookId) { this.bookId = bookId; }
  public void setNavPointId(String navPointId) { this.navPointId = navPointId; }
  /**
   * session, eventType and textToFind are the only fields with getters, so they are the only ones
   * other code can read back.
   */
  public String getSession() { return session; }
  public void setSession(String session) { this.session = session; }
  public void setUserId(String userId) { this.userId = userId; }
  public void setBrowser(String browser) { this.browser = browser; }
  public void setOperatingSystem(String operatingSystem) { this.operatingSystem = operatingSystem; }
  public void setScreenWidth(int screenWidth) { this.screenWidth = screenWidth; }
  public void setScreenHeight(int screenHeight) { this.screenHeight = screenHeight; }
  public void setViewportWidth(int viewportWidth) { this.viewportWidth = viewportWidth; }
  public void setViewportHeight(int viewportHeight) { this.viewportHeight = viewportHeight; }
  public int getEventType() { return eventType; }
  public void setEventType(int eventType) { this.eventType = eventType; }
  public void setArea(String area) { this.area = area; }
  public void setOrigin(String origin) { this.origin = origin; }
  public void setDestination(String destination) { this.destination = destination; }
  public String getTextToFind() { return textToFind; }
  public void setTextToFind(String textToFind) { this.textToFind = textToFind; }
  public void setNumResults(int numResults) { this.numResults = numResults; }
  public void setEventDate(String eventDate) { this.eventDate = eventDate; }
  public void setSource(String source) { this.source = source; }
  public void setIntendedDestination(String intendedDestination) { this.intendedDestination = intendedDestination; }
  public void setContentHeight(String contentHeight) { this.contentHeight = contentHeight; }
  public void setScrollTop(String scrollTop) { this.scrollTop = scrollTop; }

  /**
   * The event as one JSON object, or "{}" if it cannot be written.
   */
  public String toJson() {
    try {
      // Failures are only printed, so a caller cannot tell a failed write from an event that
      // really was empty.
      return mapper.writeValueAsString(this);
    } catch (IOException e) {
      e.printStackTrace();
      return "{}";
    }
  }
}
