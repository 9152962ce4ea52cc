/*
 * Holds the three login fields as plain strings. The setters map the JSON names UserId, Password
 * and CreationTime. The class is Serializable with a fixed serialVersionUID, so stored copies stay
 * readable while the fields are unchanged.
 */
package edu.solnorex.constellation.contracts;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The username, password and creation time that are encrypted and sent to log in. The getters
 * let a plain ObjectMapper write them.
 */
public class AuthorizationCredentials implements Serializable {
    private static final long serialVersionUID = 4709741416052113218L;

    private String userId;
    private String password;
    /**
     * Kept as text; no date format is checked or enforced here.
     */
    private String creationTime;

    public String getUserId() {
        return userId;
    }

    @JsonProperty("UserId")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    @JsonProperty("Password")
    public void setPassword(String password) {
        this.password = password;
    }

    public String getCreationTime() {
        return creationTime;
    }

    @JsonProperty("CreationTime")
    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }
}
