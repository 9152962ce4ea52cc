/*
 * Ties EventCaptureService's lifetime to the observed start and stop events. onStart binds with
 * BIND_AUTO_CREATE, which creates the service if it is not running. onStop unbinds it again.
 * serviceBound is first set from bindService's return value and then updated by the connection
 * callbacks.
 */
package edu.solnorex.constellation.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.inject.Inject;
import com.google.inject.Provider;

import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.Observes;

public class EventCaptureServiceManager {
    /**
     * True from a successful bind request until unbind or disconnect; onStop reads it to decide
     * whether to unbind.
     */
    private boolean serviceBound = false;


    @Inject Provider<Context> contextProvider;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    protected void onStart(@Observes OnStartEvent event){
        // bindService returns true once the bind request is accepted, before onServiceConnected
        // runs, so the flag can be true while the connection is still pending.
        serviceBound = contextProvider.get().bindService(new Intent(contextProvider.get(), EventCaptureService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onStop(@Observes OnStopEvent event){
        // Only unbind while bound, whether or not the connection has come up yet. unbindService
        // throws IllegalArgumentException for a connection that is not bound.
        if(serviceBound){
            contextProvider.get().unbindService(serviceConnection);
            // Cleared so that a second stop event does not unbind the same connection again.
            serviceBound = false;
        }
    }

}
