/*
 * Holds the context, the intent helper and a map of pending extras for starter subclasses. Callers
 * queue extras with putExtra or setExtrasHashMap before a subclass launch reads and clears them.
 */
package edu.solnorex.constellation.infrastructure;

import android.content.Context;

import com.google.inject.Provider;

import edu.solnorex.constellation.proxies.IntentProxy;

import java.io.Serializable;
import java.util.HashMap;

public abstract class BaseStarter {

    protected Context context;
    protected IntentProxy intentProxy;
    protected HashMap<String, Serializable> extras;

    public BaseStarter(Provider<Context> contextProvider, IntentProxy intentProxy){
        // The context is taken from the provider once, at construction, and reused for every
        // launch.
        this.context = contextProvider.get();
        this.intentProxy = intentProxy;
        this.extras = new HashMap<String, Serializable>();
    }

    public void setExtrasHashMap(HashMap<String, Serializable> extras){
        // The given map itself becomes the queue, so when ActivityStarter clears its extras the
        // caller's map is emptied too.
        this.extras = extras;
    }

    public void putExtra(String key, Serializable extra){
        // A repeated key replaces the earlier value.
        extras.put(key, extra);
    }

}
