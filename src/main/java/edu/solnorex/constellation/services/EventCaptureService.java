/*
 * Keeps a bound service that drives repeated runs of EventCaptureTransmitService through
 * AlarmManager. Binding builds the PendingIntent for the transmit service, asks for an immediate
 * run, and registers two receivers. When a transmit finishes, the first receiver arms the next run
 * 60 seconds later; the second receiver triggers a run at once on request. The result is a chain
 * in which each finished upload schedules the next. serviceIntent is shared by sendNow, the timer
 * receiver and onDestroy, so onBind must run before any of them.
 */
package edu.solnorex.constellation.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.models.EventCaptureDb;

import roboguice.service.RoboService;

public class EventCaptureService extends RoboService {
    /**
     * 60000 ms, so the receiver logs "60 seconds" before each rescheduled run.
     */
    final private static long DEFAULT_INTERVAL_MS = 60000;
    private final IBinder binder = new EventCaptureBinder();
    /**
     * Broadcast by EventCaptureTransmitService at the end of each run, whether or not it
     * succeeded.
     */
    public static final String EventCaptureTransmitFinished = "EventCaptureTransmitFinished";
    public static final String EventCaptureSendNow = "EventCaptureSendNow";

    @Inject
    AlarmManager am;
    @Inject
    EventCaptureDb eventDb;
    @Inject
    EventCaptureServiceClient eventCaptureServiceClient;
    @Inject
    EventCaptureManager eventCaptureManager;

    private PendingIntent serviceIntent;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Always the default interval; the finished broadcast's success extra does not change
            // the delay.
            long time = DEFAULT_INTERVAL_MS;

            Log.v("EventCapture", "Setting timer for next run in " + Math.round(time / DateUtils.SECOND_IN_MILLIS) + " seconds");
            // ELAPSED_REALTIME does not wake a sleeping device, so a due run waits until the
            // device is awake. Setting an alarm for the same PendingIntent replaces any earlier
            // one.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, serviceIntent);
        }
    };
    private BroadcastReceiver sendNowBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendNow();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Built here and not at construction, because sendNow and both receivers need it once the
        // service is bound.
        serviceIntent = PendingIntent.getService(this, 0, new Intent(this, EventCaptureTransmitService.class), 0);
        Log.i("EventCapture", "EventCaptureService started...");
        sendNow();
        registerReceiver(broadcastReceiver, new IntentFilter(EventCaptureTransmitFinished));
        registerReceiver(sendNowBroadcastReceiver, new IntentFilter(EventCaptureSendNow));
        return binder;
    }

    /**
     * Cancelling first and then setting the alarm for the current elapsed time replaces any
     * pending 60-second wait with an immediate run.
     */
    public void sendNow(){
        // Resubmit for immediate run
        am.cancel(serviceIntent);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), serviceIntent);
    }

    @Override
    public void onDestroy() {
        Log.i("EventCapture", "Service stopped...");
        // Cancels the pending run, then unregisters both receivers, so no further transmits are
        // scheduled after the service stops.
        am.cancel(serviceIntent);
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(sendNowBroadcastReceiver);
        super.onDestroy();
    }


    /**
     * Handed to binding clients; EventCaptureServiceManager binds only to keep this service alive
     * and does not use the binder.
     */
    public class EventCaptureBinder extends Binder {
        EventCaptureBinder getService() {
            return this;
        }
    }
}
