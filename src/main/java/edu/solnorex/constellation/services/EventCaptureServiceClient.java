/*
 * Posts a JSON batch of captured events to the user events endpoint through the reauthenticating
 * HTTP client, logging any error response.
 */
package edu.solnorex.constellation.services;

import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.http.ReauthenticatingServiceClient;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;

public class EventCaptureServiceClient {
    protected ApplicationState applicationState;
    protected ReauthenticatingServiceClient serviceClient;

    @Inject
    public EventCaptureServiceClient(ApplicationState applicationState, ReauthenticatingServiceClient serviceClient) {
        this.applicationState = applicationState;
        this.serviceClient = serviceClient;
    }

    public ServiceResponse<String> postEvents(String jsonString) {
        // The response body is read as a raw String.
        ServiceResponse<String> response = serviceClient.requestPost("/UserEventsService.svc/Events", jsonString, String.class);
        // Errors are only logged here; the response is still returned, so
        // EventCaptureTransmitService decides what to do from isError and the status code.
        if(response.isError()){
            Log.e("EventCapture", response.getErrorMessage());
        }
        return response;
    }
}
