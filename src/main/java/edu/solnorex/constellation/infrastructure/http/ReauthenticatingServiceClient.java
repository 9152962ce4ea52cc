/*
 * Service client that retries a call once after logging in again when the server answers 401. GET,
 * POST and PUT all follow the same steps: call the parent, and on a 401 error reauthenticate with
 * the stored credentials. If that succeeds, repeat the call once through the parent. When the
 * final response is still a 401 whose message matches the concurrent-session text, the error is
 * recorded in ApplicationState.
 */
package edu.solnorex.constellation.infrastructure.http;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.AuthenticateRequest;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.ConstellationError;
import edu.solnorex.constellation.serviceclients.AuthenticateServiceClient;

import roboguice.inject.InjectResource;

public class ReauthenticatingServiceClient extends ServiceClient {
    @Inject protected AuthenticateServiceClient authenticateServiceClient;
    @Inject protected ApplicationState applicationState;

    @InjectResource(R.string.maximumConcurrentSessionErrorMessage) protected String maximumConcurrentSessionErrorMessage;
    @InjectResource(R.string.pingLockErrorMessage) protected String pingLockErrorMessage;

    @Override
    public <T> ServiceResponse<T> requestGet(String uri, Class<T> classType) {
        ServiceResponse<T> serviceResponse = super.requestGet(uri, classType);

        if ( serviceResponse.isError() ) {
            // Only 401 triggers the retry; every other error code is returned unchanged.
            if ( serviceResponse.getStatusCode() == 401 ) {
                boolean success = reauthenticate();
                if ( success ) {
                    // The retry goes through super, not this method, so a second 401 doesn't
                    // reauthenticate again: there is at most one retry per call.
                    serviceResponse = super.requestGet(uri, classType);
                }
            }
        }

        // Checked on the final response, which is the original one when reauthentication failed;
        // the message is compared ignoring case.
        if (serviceResponse.getStatusCode() == 401 && serviceResponse.getErrorMessage().equalsIgnoreCase(maximumConcurrentSessionErrorMessage))
            applicationState.setError(ConstellationError.MaximumConcurrentSessionsError);

        return serviceResponse;
    }

    @Override
    public <T, U> ServiceResponse<T> requestPost(String uri, U postObject, Class<T> classType) {
        ServiceResponse<T> serviceResponse = super.requestPost(uri, postObject, classType);

        if ( serviceResponse.isError() ) {
            if ( serviceResponse.getStatusCode() == 401 ) {
                boolean success = reauthenticate();
                // Same single retry as requestGet, sending the same post object again.
                if ( success )
                    serviceResponse = super.requestPost(uri, postObject, classType);
            }
        }

        if (serviceResponse.getStatusCode() == 401 && serviceResponse.getErrorMessage().equalsIgnoreCase(maximumConcurrentSessionErrorMessage))
            applicationState.setError(ConstellationError.MaximumConcurrentSessionsError);

        return serviceResponse;
    }

    @Override
    public <T, U> ServiceResponse<T> requestPut(String uri, Class<U> postObjectType, U postObject, Class<T> responseType) {
        ServiceResponse<T> serviceResponse = super.requestPut(uri, postObjectType, postObject, responseType);

        if ( serviceResponse.isError() ) {
            if ( serviceResponse.getStatusCode() == 401) {
                boolean success = reauthenticate();
                // Same single retry as requestGet, sending the same object with its declared type.
                if (success)
                    serviceResponse = super.requestPut(uri, postObjectType, postObject, responseType);
            }
        }

        if (serviceResponse.getStatusCode() == 401 && serviceResponse.getErrorMessage().equalsIgnoreCase(maximumConcurrentSessionErrorMessage))
            applicationState.setError(ConstellationError.MaximumConcurrentSessionsError);

        return serviceResponse;
    }

    /**
     * Builds a login request from the credentials held in ApplicationState. It returns true when
     * the authentication response is not an error, without looking at the response's content.
     */
    private boolean reauthenticate(){
        AuthenticateRequest authenticateRequest = new AuthenticateRequest();
        authenticateRequest.setAuthorizationCredentials(applicationState.getAuthorizationCredentials());

        return !authenticateServiceClient.authenticate(authenticateRequest).isError();
    }
}
