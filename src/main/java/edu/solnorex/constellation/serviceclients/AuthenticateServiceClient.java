/*
 * Posts an AuthenticateRequest to the authentication service and records the outcome in
 * ApplicationState. A response with a token stores that token, a 401 whose message matches the
 * ping lock text from resources sets PingLockError, and a success without a token is turned into a
 * 500 error. The ServiceResponse goes back to the caller in every case, changed only in that last
 * one.
 */
package edu.solnorex.constellation.serviceclients;

import android.content.res.Resources;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.AuthenticateRequest;
import edu.solnorex.constellation.contracts.AuthenticateResponse;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.ConstellationError;
import edu.solnorex.constellation.infrastructure.http.ServiceClient;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;

public class AuthenticateServiceClient {
    private static final String LOG_TAG = AuthenticateServiceClient.class.getSimpleName();

    public static final String authenticatePath = "/authenticationservice.svc/AuthenticatedUsers";
    protected ApplicationState applicationState;
    protected ServiceClient serviceClient;
    protected String pingLockErrorMessage;
    protected String nullAuthTokenReturnedMessage;
    
    @Inject
    public AuthenticateServiceClient(ApplicationState applicationState, ServiceClient serviceClient, Resources resources) {
        this.applicationState = applicationState;
        this.serviceClient = serviceClient;
        
        // Both messages are read once from string resources here; the ping lock text is compared
        // with the server's message ignoring case.
        this.pingLockErrorMessage = resources.getString(R.string.pingLockErrorMessage);
        this.nullAuthTokenReturnedMessage = resources.getString(R.string.nullAuthTokenReturned);
    }
    
    public ServiceResponse<AuthenticateResponse> authenticate(AuthenticateRequest authenticateRequest) {
        ServiceResponse<AuthenticateResponse> response = serviceClient.requestPost(authenticatePath, authenticateRequest, AuthenticateResponse.class);

        if (response.isError()) {
            // Only this status and message together set the error state; any other error is passed
            // back untouched.
            if (response.getStatusCode() == 401 && response.getErrorMessage().equalsIgnoreCase(pingLockErrorMessage)) {
                applicationState.setError(ConstellationError.PingLockError);
            }
        } else if (response.hasData()) {
            AuthenticateResponse authResponse = response.getResponse();
            if (authResponse.getValue() == null) {
                // A successful response without a token is reported as a server error
                Log.e(LOG_TAG, nullAuthTokenReturnedMessage);
                response.setStatusCode(500);
                response.setErrorMessage(nullAuthTokenReturnedMessage);
            } else {
                // The token is stored only here, so an error or a response without data leaves the
                // previous token in place.
                applicationState.setAuthToken(authResponse.getValue());
            }
        }

        return response;
    }
}
