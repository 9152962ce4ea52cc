/*
 * Starts Android services, copying into each intent the extras gathered in the inherited extras
 * map before the start.
 */
package edu.solnorex.constellation.infrastructure;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.proxies.IntentProxy;

import java.io.Serializable;
import java.util.Map;

public class ServiceStarter extends BaseStarter {

    @Inject
    public ServiceStarter(Provider<Context> contextProvider, IntentProxy intentProxy) {
        super(contextProvider, intentProxy);
    }

    public void startService(Class<? extends Service> service) {
        // The intent is built by IntentProxy from the service class, then passes through the same
        // extras handling.
        startService(intentProxy.getIntent(service));
    }

    public void startService(Intent intent) {
        // With a null intent nothing is started, and the gathered extras stay for the next call.
        if (intent != null) {
            for(Map.Entry<String, Serializable> extra: extras.entrySet())
                intent.putExtra(extra.getKey(),extra.getValue());
            // Cleared after copying so the extras are not sent again with the next service
            // started.
            extras.clear();

            context.startService(intent);
        }
    }
}
