/*
 * Headers for calls made before login, where the user id is sent with a request hash instead of an
 * auth token.
 */
package edu.solnorex.constellation.infrastructure.http;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Config;
import edu.solnorex.constellation.infrastructure.ConstellationHashing;

import org.springframework.http.HttpHeaders;

public class PreAuthenticationHeaderBuilder extends HeaderBuilder {

    @Inject
    public PreAuthenticationHeaderBuilder(ApplicationState applicationState, Config config) {
        super(applicationState, config);
    }

    @Override
    public HttpHeaders getHeaders(){
        String userid = applicationState.getUsername();
        // Computed on each call from the shared key, client id and current username, so a change
        // of username is reflected in the next request's hash.
        String requestHash = ConstellationHashing.getRequestHash(config.getSharedKey(), config.getClientId(), userid);

        httpHeaders.set("Userid", userid);
        httpHeaders.set("Requesthash", requestHash);

        return super.getHeaders();
    }
}
