/*
 * Headers for calls made after login, adding the current user id and auth token to the common set.
 */
package edu.solnorex.constellation.infrastructure.http;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Config;

import org.springframework.http.HttpHeaders;

public class PostAuthenticationHeaderBuilder extends HeaderBuilder {

    @Inject
    public PostAuthenticationHeaderBuilder(ApplicationState applicationState, Config config) {
        super(applicationState, config);
    }

    @Override
    public HttpHeaders getHeaders(){
        String userid = applicationState.getUsername();
        // Read from ApplicationState on each call, so a token renewed after reauthentication is
        // sent by later requests without rebuilding the builder.
        httpHeaders.set("Userid", userid);
        httpHeaders.set("Authtoken", applicationState.getAuthToken());

        return super.getHeaders();
    }
}
