/*
 * Base for building HTTP headers. One HttpHeaders object is created per builder and filled with
 * the common JSON, gzip, user agent and client id headers. Subclasses add their own values to that
 * same object when getHeaders is called.
 */
package edu.solnorex.constellation.infrastructure.http;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public abstract class HeaderBuilder {
    public static final String UserAgent = "Constellation 1.0";
    protected HttpHeaders httpHeaders;
    protected ApplicationState applicationState;
    protected Config config;

    @Inject
    public HeaderBuilder(ApplicationState applicationState, Config config) {
        this.applicationState = applicationState;
        this.config = config;
        httpHeaders = new HttpHeaders();
        // Runs in the constructor, so an override sees only fields already assigned here, not
        // those of a subclass.
        setCommonHeaders();
    }

    /**
     * Returns the same mutable object on every call, so values set through it persist for later
     * callers of this builder.
     */
    public HttpHeaders getHeaders(){
        return httpHeaders;
    }

    protected void setCommonHeaders(){
        MediaType type = new MediaType(MediaType.APPLICATION_JSON.getType(), MediaType.APPLICATION_JSON.getSubtype());
        List<MediaType> accept = new ArrayList<MediaType>();
        accept.add(type);

        httpHeaders.setAccept(accept);
        httpHeaders.setContentType(type);
        httpHeaders.set("Accept-Encoding", "gzip");
        httpHeaders.set("User-Agent", UserAgent);
        // The client id comes from Config when the builder is created and is not read again.
        httpHeaders.set("Clientid", config.getClientId());
    }
}
