/*
 * Creates a fresh UrlUtils at each get, backed by a BridgepointTrustingRequestFactory built from
 * the injected Context.
 */
package edu.solnorex.constellation.providers;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.infrastructure.UrlUtils;
import edu.solnorex.constellation.infrastructure.http.BridgepointTrustingRequestFactory;

public class UrlUtilsProvider implements Provider<UrlUtils> {
    @Inject
    Context context;
    @Override
    public UrlUtils get() {
        return new UrlUtils(new BridgepointTrustingRequestFactory(context));
    }
}
