/*
 * Holds a single credentials string for an authentication request; its JSON key,
 * EncryptedCredentials, is named on the setter.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Simple object that encapsulates the authorization credentials.
 */
public class AuthenticateRequest implements Serializable {

    private static final long serialVersionUID = 2189393350021731527L;
    private String authorizationCredentials;

    public String getAuthorizationCredentials() {
        return authorizationCredentials;
    }

    @JsonProperty("EncryptedCredentials")
    public void setAuthorizationCredentials(String authorizationCredentials) {
        this.authorizationCredentials = authorizationCredentials;
    }
}
