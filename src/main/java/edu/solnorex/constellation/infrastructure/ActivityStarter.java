/*
 * Launches activities from a class, a class plus intent flags, a URI string or a ready intent.
 * Every form goes through startActivity(Intent), which copies the extras queued in BaseStarter
 * into the intent, empties the queue and starts the intent from the injected context.
 */
package edu.solnorex.constellation.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.proxies.IntentProxy;

import java.io.Serializable;
import java.util.Map;

public class ActivityStarter extends BaseStarter {

    @Inject
    public ActivityStarter(Provider<Context> contextProvider, IntentProxy intentProxy) {
        super(contextProvider, intentProxy);
    }

    public void startActivity(final Class<? extends Activity> activityClass) {
        startActivity(intentProxy.getIntent(activityClass));
    }

    public void startActivity(final Class<? extends Activity> activityClass, final int flags) {
        final Intent intent = intentProxy.getIntent(activityClass);
        // addFlags ORs these flags with any already set on the intent.
        intent.addFlags(flags);
        startActivity(intent);
    }

    public void startActivity(String uri) {
        startActivity(intentProxy.getIntent(Uri.parse(uri)));
    }

    public void startActivity(Intent intent) {
        // A null intent starts nothing and keeps the queued extras for the next launch; otherwise
        // the queue is cleared so the extras apply to one launch only.
        if (intent != null) {
            for (Map.Entry<String, Serializable> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            extras.clear();
            context.startActivity(intent);
        }
    }
}
