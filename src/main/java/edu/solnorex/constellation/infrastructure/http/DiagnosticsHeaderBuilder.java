/*
 * Headers for diagnostics uploads: the authenticated header set, with the body type switched to
 * plain text.
 */
package edu.solnorex.constellation.infrastructure.http;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Config;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class DiagnosticsHeaderBuilder extends PostAuthenticationHeaderBuilder {

    @Inject
    public DiagnosticsHeaderBuilder(ApplicationState applicationState, Config config) {
        super(applicationState, config);
    }

    @Override
    public HttpHeaders getHeaders(){
        HttpHeaders headers = super.getHeaders();
        // The parent returns its shared header object, so this text/plain type replaces JSON on
        // this builder's instance for all later calls too.
        headers.setContentType(new MediaType("text", "plain"));

        return headers;
    }
}
