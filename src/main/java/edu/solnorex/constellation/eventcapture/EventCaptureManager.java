/*
 * Builds analytics event records and stores them through the event database, keeping per-reader
 * state in one injected singleton. Each record starts in baseObject, which stamps time, tenant,
 * device, screen and the current session, token, book and nav point. insert then makes sure the
 * session is live before insertRaw stores the record and pushes the session expiry forward. A
 * session lapses 15 seconds after the last stored event and is closed by the next event. A token
 * marks one section visit and changes with the section, after that section's deepest scroll is
 * stored. Searches stay pending until sendSearch.
 */
package edu.solnorex.constellation.eventcapture;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.EventCapture;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Config;
import edu.solnorex.constellation.models.EventCaptureDb;
import edu.solnorex.constellation.utils.ScreenUtil;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import roboguice.inject.ResourcesProvider;

@Singleton
public class EventCaptureManager
{
  private final static String TAG = EventCaptureManager.class.getName();
  
  /**
   * Appended to a section URL when a word is selected, e.g. word 42 gives "#w42".
   */
  public static final String WORD_URL_APPEND_FORMAT = "#w%s";
  public static final String SECTION_URL_FORMAT = "/books/%s/sections/%s";
  public static final String BOOKCOVER_URL_FORMAT = "/books/%s";
  public static final String BOOKSHELF_URL = "/Bookshelf";
  
  public static final String KNOWLEDGE_CHECK_SOURCE_QUIZ = "quiz-button";   
  public static final String KNOWLEDGE_CHECK_SOURCE_MENU = "footer-anchor";
  
  /**
   * Sessions lapse this long after the last stored event; refreshTimeSessionEnd converts it to
   * milliseconds.
   */
  private static final int SESSION_TIMEOUT_SECONDS = 15;  
  
  @Inject EventCaptureDb eventCaptureDb;
  @Inject RandomUUIDProvider uuidProvider;
  @Inject Provider<EventCapture> eventCaptureProvider;
  @Inject ApplicationState applicationState;
  @Inject Provider<Context> contextProvider;
  @Inject ResourcesProvider resourcesProvider;
  @Inject Config config;
  @Inject Application applicationContext;
  
  /**
   * Token, book and nav point of the section being read; the empty token makes the first
   * updateToken call always create one.
   */
  private String currentToken = "";
  private String currentNavPointId = "";
  private String currentBookCode = "";
  
  /**
   * Null means no open session; the next insert or trackStartSession opens one.
   */
  private String currentSession = null;

  /**
   * Deepest scroll seen for the content height in contentHeight, stored as a scroll event when the
   * section changes.
   */
  private long largestScroll = 0;
  private long contentHeight = 0;
  
  /**
   * Epoch milliseconds after which the open session counts as expired.
   */
  private long timeSessionEnd = 0;
 
  /**
   * Search built by trackSearch and held until sendSearch stores it.
   */
  private EventCapture lastSearchObject = null;
  private String lastSearchText = "";
  
  public void trackStartSession()
  {
    updateSession();    
  }
  
  public void trackStopSession()
  {
    // Records a session end dated now and clears the session, whether or not it has expired.
    trackSession(false, new Date());
  }
  
  private void trackSession(boolean starting, Date when)
  {
    EventCaptureType eventType = starting ? 
        EventCaptureType.ActivitySessionBegin : EventCaptureType.ActivitySessionEnd;
    
    // Must come before insert: without a fresh expiry, insert would see an expired session and
    // call updateSession, which would call this method again.
    refreshTimeSessionEnd();  // refresh the session end time
    
    if(starting)
    {
      // The new id is set before baseObject so the begin event carries it.
      currentSession = uuidProvider.get().toString();
    }
        
    EventCapture capture = baseObject(eventType, when);
    
    if(capture != null)
    {
      insert(capture);
    }

    // Cleared only after the end event is stored, so that event still carries the closing session
    // id.
    if(!starting)
    {
      currentSession = null;
    }
  }
  
  private void refreshTimeSessionEnd()
  {
    timeSessionEnd = System.currentTimeMillis() + (SESSION_TIMEOUT_SECONDS * 1000);  
    applicationState.setEventCaptureSession(currentSession, timeSessionEnd);
  }
  
  private String updateSession()
  {
    // An expired session is closed with an end event dated at its expiry, not now; e.g. expiry at
    // 115000 ms and an event at 120000 ms gives an end dated 115000, then a new session.
    if(currentSession != null && System.currentTimeMillis() > timeSessionEnd)
    {       
      trackSession(false, new Date(timeSessionEnd));
    }
    
    if(currentSession == null)
    {
      trackSession(true, new Date());
    }
   
    return currentSession;
  }
  
  public void trackNavigationFromBookshelf(Book book, String toSectionId)
  {
    // Switching the token first makes the navigation event carry the destination's book, nav point
    // and token.
    updateToken(book.getBookCode(), toSectionId);
    trackNavigation(
      book,
      EventCaptureSectionNavigationType.Bookshelf, 
      BOOKSHELF_URL,
      formatNavPointToUrl(book, toSectionId, null));
  }
  
  public void trackSectionNavigation(
    Book book,
    EventCaptureSectionNavigationType navigationType, 
    String fromSectionId, 
    String toSectionId,
    Integer selectedWordId)
  {
    updateToken(book.getBookCode(), toSectionId);
    
    trackNavigation(        
        book,
        navigationType,
        formatNavPointToUrl(book, fromSectionId, null),
        formatNavPointToUrl(book, toSectionId, selectedWordId));    
  }
  
  private String formatNavPointToUrl(Book toBook, String toSectionId, Integer selectedWordId)
  {    
    // E.g. book code "B1", section "s2" and word 42 give "/books/B1/sections/s2#w42".
    String destination = String.format(SECTION_URL_FORMAT, toBook.getBookCode(), toSectionId);
    
    // Append the selected word anchor only for positive word ids
    if(selectedWordId != null && selectedWordId > 0)
    {
      destination +=  String.format(WORD_URL_APPEND_FORMAT, selectedWordId);
    }
    
    return destination;
  }
  
  private void trackNavigation(
      Book book,
      EventCaptureSectionNavigationType navigationType, 
      String fromDestinationUrl, 
      String toDestinationUrl)
  {
    EventCapture capture = baseObject(EventCaptureType.SectionNavigation);
    
    if(capture != null)
    {
      // The area is the navigation type's display label from its toString.
      capture.setArea(navigationType.toString());
      capture.setOrigin(fromDestinationUrl == null ? "" : fromDestinationUrl); // Origin cannot be null
      capture.setDestination(toDestinationUrl);
     
      insert(capture);
    }
  }
  
  public void trackHighlight(String guid, String color, String highlightText)
  {
    // Not implemented
  }
  
  public void trackNote(String guid, String color, String selectedText, String noteText)   
  {
    // Not implemented
  }
  
  public void trackSearch(String search, int resultCount)
  {
    if(lastSearchText != search)  // String comparison is for object instance, not value
    {
      lastSearchText = search;
      
      // Only the first search in a pending batch creates the object, so its created time and
      // session come from that search, while later searches overwrite text, count and event date.
      if(lastSearchObject == null)
      {
        lastSearchObject = baseObject(EventCaptureType.SearchEvent);
        lastSearchText = search;
      }
  
      if(lastSearchObject != null)
      {
        lastSearchObject.setTextToFind(search);
        lastSearchObject.setNumResults(resultCount);
        lastSearchObject.setEventDate(iso8601StringForDate(new Date()));
      }
    }
  }
  
  public void sendSearch()
  {
    if(lastSearchObject != null)
    {
      if(lastSearchObject.getTextToFind().length() > 0)
      {
        // Stored with insertRaw, so the session captured when the search object was built is kept
        // even if it has since expired.
        insertRaw(lastSearchObject);
      }
    }
    
    // Cleared in every case, so an empty search is dropped.
    lastSearchObject = null;
  }
  
  public void trackKnowledgeCheckFromMenu()
  {
    trackKnowledgeCheck(KNOWLEDGE_CHECK_SOURCE_MENU);    
  }
  
  public void trackKnowledgeCheckFromQuiz()
  {
    trackKnowledgeCheck(KNOWLEDGE_CHECK_SOURCE_QUIZ);    
  }
  
  private void trackKnowledgeCheck(String whereFrom)
  {
    EventCapture capture = baseObject(EventCaptureType.KnowledgeCheck);
    
    if(capture != null)
    {
      capture.setSource(whereFrom);
      
      insert(capture);
    }
  }
 
  public void trackReviewGuide(Book toBook, String toSectionId)
  {
    EventCapture capture = baseObject(EventCaptureType.ReviewGuide);
     
    if(capture != null)
    { 
      // The token is not changed here, so the event keeps the current section and records the
      // target only as the intended destination.
      capture.setIntendedDestination(formatNavPointToUrl(toBook, toSectionId, null));
      insert(capture);
    }
  } 
  
  public void trackScroll(int heightOfContent, int amountScrolled)
  {
    // A new content height discards the previous maximum; e.g. height 2000 with scrolls 300, 800,
    // 500 keeps 800, and then height 2500 restarts from zero.
    if(contentHeight != heightOfContent)
    {
      contentHeight = heightOfContent;
      largestScroll = 0;
    }
        
    if(amountScrolled > largestScroll)
    {
      largestScroll = amountScrolled;
    }
  }
  
  public void resetScroll()
  {
    largestScroll = 0;
    contentHeight = 0;
  }
  
  private EventCapture baseObject(EventCaptureType eventType)  
  {
    return baseObject(eventType, new Date());
  }
  
  @SuppressWarnings("deprecation")
  private EventCapture baseObject(EventCaptureType eventType, Date eventDate)
  {
    // Event base attributes
    EventCapture capture = null;
    // A StackOverflowError is logged instead of thrown; the result is then null if it struck in
    // the provider call, or partly filled otherwise, which is why callers check for null.
    try
    {
      capture = eventCaptureProvider.get();
      
      capture.setCreated(iso8601StringForDate(eventDate));
      // Offset from UTC in minutes at the current instant, e.g. -18000000 ms gives -300.
      capture.setTimeZoneOffset(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60);
      capture.setTenant(config.getEventCaptureTenant());
      // Reuses the current token unless none exists yet.
      capture.setToken(updateToken(currentBookCode, currentNavPointId));
      capture.setBookId(currentBookCode);
      capture.setNavPointId(currentNavPointId);
      capture.setSession(currentSession);
      capture.setUserId(applicationState.getUsername());
      capture.setBrowser(String.valueOf(android.os.Build.VERSION.RELEASE));
      capture.setOperatingSystem("Android");
      
      Point displaySize = ScreenUtil.getDisplaySize(applicationContext.getApplicationContext());
      
      capture.setScreenWidth(displaySize.x);
      capture.setScreenHeight(displaySize.y); 
      capture.setViewportWidth(displaySize.x);
      // Viewport height leaves out the action bar; width is the full display width.
      capture.setViewportHeight(displaySize.y - getActionBarHeight());
      
      capture.setEventType(eventType.value);
    }
    catch (StackOverflowError ex)
    {
      ex.printStackTrace();
      Log.v(TAG, "EventCaptureProvider caused error: " + ex.toString());
    }
    
    return capture;
  }
  
  
  private int getActionBarHeight()
  {
    int actionBarHeight = 0;
    
    // Calculate ActionBar height
    int[] attributes;
    // On Honeycomb and later the platform's action bar size attribute is read; earlier versions
    // read the app's own attribute.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      attributes = new int[] { android.R.attr.actionBarSize };
    }
    else
    {
      attributes = new int[] { R.attr.actionBarSize };
    }

    TypedArray values = applicationContext.getTheme().obtainStyledAttributes(attributes);
    // Dimension in pixels, or 0 when the theme does not define the attribute.
    actionBarHeight = (int)values.getDimension(0, 0);
    // Hands the TypedArray back to the system; it must not be used after this.
    values.recycle();
    
    return actionBarHeight;
  }
  
  private String updateToken(String bookCode, String navPointId)
  {
    // Book and nav point are compared ignoring case, so a change of case alone keeps the token.
    if( currentToken.isEmpty() || 
        !bookCode.equalsIgnoreCase(currentBookCode) ||
        !navPointId.equalsIgnoreCase(currentNavPointId))
    {
      // Runs before the fields change, so the scroll event is recorded under the section being
      // left and its token.
      insertScrollEvent();
      
      currentToken = uuidProvider.get().toString();
      currentBookCode = bookCode;
      currentNavPointId = navPointId;
    }

    return currentToken;    
  }
  
  private void insertScrollEvent()
  {
    // Nothing is stored unless a scroll and a content height were tracked, but the scroll state is
    // reset either way.
    if(largestScroll > 0 && contentHeight > 0)
    {           
      EventCapture capture = baseObject(EventCaptureType.ScrollEvent);
      
      if(capture != null)
      {
        capture.setContentHeight(String.valueOf(contentHeight));
        capture.setScrollTop(String.valueOf(largestScroll));
                
        insertRaw(capture);
      }
    }
    resetScroll();
  }
  
  private long insertRaw(EventCapture capture)
  {
    try 
    {
      // Logging is kept apart because getEnum throws for an unknown type code; a failure here must
      // not stop the insert.
      Log.v("EventCapture", "Storing event " + 
        EventCaptureType.getEnum(capture.getEventType()).toString() + ": " + capture.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    long insertResult = eventCaptureDb.insert(capture);
    
    // Every stored event pushes the session expiry 15 seconds past now.
    refreshTimeSessionEnd();  // refresh the session end time
    
    return insertResult;
  }
  
  private long insert(EventCapture capture)
  { 
    // A missing or expired session is replaced before storing, and the capture takes the resulting
    // session id.
    if(capture.getSession() == null || System.currentTimeMillis() > timeSessionEnd)
    {
      capture.setSession(updateSession());  // Refresh session if missing or expired
    }
    
    return insertRaw(capture);
  }
   
  /**
   * Joins already-serialized JSON objects into one JSON array without escaping; e.g. {"a":1} and
   * {"b":2} give [{"a":1},{"b":2}], and an empty collection gives [].
   */
  public static String jsonStringFromEventStrings(Collection<String> eventStrings)
  {
    final StringBuilder sb = new StringBuilder();
    
    String separator = "";
    
    sb.append("[");
    
    for(String str : eventStrings)
    {
      sb.append(separator);
      sb.append(str);
      
      separator = ",";
    }
    
    sb.append("]");
    
    return sb.toString();
  }
  
  private String iso8601StringForDate(Date date)
  {
    // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; the
    // time is written in GMT with a literal Z suffix.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return simpleDateFormat.format(date);
  }
}
