/*
 * Uploads captured events in batches of up to 100 records and broadcasts the outcome. Each batch
 * is claimed from EventCaptureDb, which marks it as processing. While the device is online, each
 * claimed batch is posted as one JSON payload, and the loop keeps claiming until the queue is
 * empty. On success, on a 400, or on a 500 with one specific message, the records are deleted, and
 * the two error cases are also reported to the analytics tracker. Any other error puts the batch
 * back to unprocessed and stops the loop. Every run ends with EventCaptureTransmitFinished, which
 * EventCaptureService uses to arm the next run.
 */
package edu.solnorex.constellation.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.EventCaptureDb;

import java.util.Map;

import roboguice.service.RoboIntentService;

public class EventCaptureTransmitService extends RoboIntentService {
    /**
     * Upper bound on records claimed and posted per request.
     */
    private static final int RECORD_LIMIT = 100;

    @Inject
    Environment environment;
    @Inject
    EventCaptureDb eventDb;
    @Inject
    EventCaptureServiceClient eventCaptureServiceClient;
    @Inject
    EventCaptureManager eventCaptureManager;
    @Inject
    Tracker tracker;

    public EventCaptureTransmitService() {
        super("EventCaptureTransmitService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("EventCapture", "EventCaptureTransmitService checking for data to send...");
        // The batch is claimed before the connectivity check, which is why the offline branch has
        // to release it again.
        Map<Long, String> events = nextBatch();
        // Stays false when offline or when there is nothing to send; it becomes true only once an
        // upload loop starts.
        boolean success = false;
        if (!environment.isOnline()) {
            Log.i("EventCapture", "Device offline");
            // The batch goes back to unprocessed, so the next run sends it.
            eventDb.setUnprocessed(events.keySet());
        } else if (events.size() <= 0){
            Log.i("EventCapture", "No events to send.");
        } else {
            success = true;
            // Drains the whole queue in one run; each pass claims up to 100 more records, and the
            // loop ends when a claim returns none.
            while (events.size() > 0) {
                Log.i("EventCapture", "EventCaptureTransmitService Uploading batch; " +
                        events.size() + " records");
                String json = EventCaptureManager.jsonStringFromEventStrings(events.values());
                ServiceResponse<String> response = eventCaptureServiceClient.postEvents(json);
                if (response.isError()) {
                    // Only this exact server message counts as bad data; any other 500 falls into
                    // the retry branch.
                    if ((response.getStatusCode() == 500) &&
                            (response.getErrorMessage().equals("Object reference not set to an instance of an object."))) {
                        Log.w("EventCapture", "EventCaptureTransmitService 500 error due to bad data; wiping and moving on");
                        tracker.send(new HitBuilders.EventBuilder("EventTracker", "Server Error").
                                setLabel("500 - Object reference not set to an instance of an object").build());
                    } else if(response.getStatusCode() == 400){
                        Log.w("EventCapture", "EventCaptureTransmitService 400 error due to bad data; wiping and moving on");
                        tracker.send(new HitBuilders.EventBuilder("EventTracker", "Server Error").
                                setLabel("400 Error").build());
                    } else {
                        // Breaking before the delete keeps the records; marked unprocessed, they
                        // are retried on the next scheduled run.
                        success = false;
                        eventDb.setUnprocessed(events.keySet());
                        break;
                    }
                }
                // Reached on success and in both discard cases, so records rejected with a 400 or
                // the matched 500 are deleted and not retried.
                eventDb.delete(events.keySet());
                events = nextBatch();
            }
        }
        // Sent on every path, including offline and empty runs, so EventCaptureService always
        // schedules the next run.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(EventCaptureService.EventCaptureTransmitFinished);
        outgoingIntent.putExtra("success", success);
        sendBroadcast(outgoingIntent);
    }

    /**
     * Fetches up to RECORD_LIMIT unprocessed events keyed by id and marks them as processing.
     */
    private Map<Long, String> nextBatch() {
        return eventDb.fetchUnprocessedAndSetProcessing(RECORD_LIMIT);
    }
}
