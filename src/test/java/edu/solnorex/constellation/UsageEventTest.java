/*
 * Tests that usage events the screens record are stored, sent to the server by the transmit
 * service an alarm starts, and then removed from the local database. bindEventService and
 * fireAlarm stand in for the system. The first creates and binds the event service and returns its
 * alarm shadow; the second runs the service that the next alarm's pending intent names. The second
 * test covers an offline run and a run while the server is down, the delay before retrying, and a
 * bookshelf resume bringing the next run forward.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.ExpandableListView;

import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.models.EventCaptureDb;
import edu.solnorex.constellation.services.EventCaptureService;
import edu.solnorex.constellation.services.EventCaptureTransmitService;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class UsageEventTest extends ServerTestCase {

    /**
     * Starts the event service the screens bind to, as the system would on their bind, and
     * returns its alarms.
     */
    private static ShadowAlarmManager bindEventService() {
        // Some screen must already have bound a service, so creating the service here follows a
        // bind the app asked for.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        EventCaptureService service = Robolectric.buildService(EventCaptureService.class).create().get();
        service.onBind(new Intent(service, EventCaptureService.class));
        return shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Runs the transmit service that the next alarm starts, as the alarm would.
     */
    private static void fireAlarm(ShadowAlarmManager alarms) {
        // getNextScheduledAlarm removes the alarm from the shadow's list, so each call uses up one
        // alarm; peekNextScheduledAlarm, used below, does not.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent transmit = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EventCaptureTransmitService.class.getName(), transmit.getComponent().getClassName());
        // The service's intent is handled on the test thread, and idling afterwards runs anything
        // it posted to the main looper.
        Robolectric.buildIntentService(EventCaptureTransmitService.class, transmit).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private List<String> areasOnServer() {
        return server.events("alice").stream().map(event -> event.get("area").getTextValue()).collect(Collectors.toList());
    }

    @Test
    public void usageEventsAreStoredThenSentToTheServerAndRemoved() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        BookViewerFragmentActivity reader = Robolectric.buildActivity(BookViewerFragmentActivity.class,
                download(bookshelf, "A Short World History")).setup().get();
        ShadowLooper.idleMainLooper();
        ReaderTest.swipeLeft(reader.findViewById(R.id.viewpager));
        shadowOf(reader).clickMenuItem(R.id.tableOfContent);
        ShadowLooper.idleMainLooper();
        ExpandableListView contents = reader.findViewById(R.id.expandablelist);
        // Group 1's packed position is turned into a flat list position, so the tap lands on the
        // second chapter's row.
        contents.performItemClick(null, contents.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        ShadowLooper.idleMainLooper();

        // One run sends everything stored so far.
        fireAlarm(bindEventService());
        List<JsonNode> events = server.events("alice");
        assertEquals(5, events.get(0).get("eventType").getIntValue());
        assertEquals("[Bookshelf, Section ~> [Next], Table of Contents [Chapters]]",
                areasOnServer().stream().filter(area -> area != null).collect(Collectors.toList()).toString());
        JsonNode contentsJump = events.stream().filter(event -> "Table of Contents [Chapters]".equals(event.get("area").getTextValue())).findFirst().get();
        assertEquals("/books/HIS201/sections/ch02", contentsJump.get("destination").getTextValue());
        // Asking for up to 100 unprocessed events finds none, so the sent events are gone from the
        // local database.
        assertTrue(injector().getInstance(EventCaptureDb.class).fetchUnprocessedAndSetProcessing(100).isEmpty());
    }

    @Test
    public void eventsAreKeptWhileTheServerIsDownAndSentWhenTheBookshelfAsksAgain() throws Exception {
        // The controller is built here and set up after login, so the same activity can be paused
        // and resumed later.
        ActivityController<BookshelfActivity> bookshelf = Robolectric.buildActivity(BookshelfActivity.class);
        openBookshelf("alice", "reading1");
        bookshelf.setup();
        shadowOf(bookshelf.get()).clickMenuItem(R.id.logout);
        // The username is set back after logout, so later runs send events as alice, which the
        // final check on server.events("alice") depends on.
        applicationState().setUsername("alice");
        ShadowAlarmManager alarms = bindEventService();

        // A run while the device is offline leaves the events to the next run.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline for the first run; the saved network
        // is restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        fireAlarm(alarms);
        shadowOf(network).setActiveNetworkInfo(online);
        // With the server stopped, the next run cannot send, and the following alarm is set more
        // than 50 seconds ahead.
        server.stop();
        fireAlarm(alarms);
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > SystemClock.elapsedRealtime() + 50000);
        // The new server instance is logged into before the bookshelf resumes.
        restartServer();
        logIn("alice", "reading1");

        // Pausing and resuming the bookshelf moves the next alarm to now or earlier.
        bookshelf.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime <= SystemClock.elapsedRealtime());
        fireAlarm(alarms);
        // The held events reach the server once it is back, and the local store is emptied.
        assertTrue(server.events("alice").stream().anyMatch(event -> event.get("eventType").getIntValue() == 6));
        assertTrue(injector().getInstance(EventCaptureDb.class).fetchUnprocessedAndSetProcessing(100).isEmpty());
    }
}
