/*
 * Syncs a book's stored assessment results with the user service. It reloads the book from BookDb
 * for its last diagnostics sync time, posts the results waiting to be synced as JSON, then writes
 * the server's results into DiagnosticsDb and saves the new sync time on the book. An error
 * response only gets logged, leaving local data unchanged.
 */
package edu.solnorex.constellation.serviceclients;

import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentResult;
import edu.solnorex.constellation.contracts.diagnostics.DiagnosticsSyncResponse;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.http.ReauthenticatingServiceClient;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.DiagnosticsDb;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class DiagnosticsServiceClient {
    protected DiagnosticsDb diagnosticsDb;
    protected ReauthenticatingServiceClient serviceClient;
    protected ApplicationState applicationState;
    private static final String LOG_TAG = DiagnosticsServiceClient.class.getSimpleName();
    protected ObjectMapper objectMapper;
    protected BookDb bookDb;

    @Inject
    public DiagnosticsServiceClient(DiagnosticsDb diagnosticsDb, ReauthenticatingServiceClient serviceClient, ApplicationState applicationState, BookDb bookDb, ObjectMapper objectMapper) {
        this.diagnosticsDb = diagnosticsDb;
        this.serviceClient = serviceClient;
        this.applicationState = applicationState;
        this.bookDb = bookDb;
        this.objectMapper = objectMapper;
    }
    
    public ServiceResponse<DiagnosticsSyncResponse> syncDiagnostics(Book book) {
        // Only the book code of the argument is used; the stored record supplies the sync time.
        book = bookDb.fetchBook(book.getBookCode());
        // A book that isn't stored has nothing to sync.
        if (book == null) return null;
        // For user u1, sync time 1500 and book code B1 this gives
        // /userservice.svc/users/u1/Diagnostics?lastSyncTime=1500&bookCode=B1; %d needs an integer
        // sync time.
        String requestUrl = String.format("/userservice.svc/users/%s/Diagnostics?lastSyncTime=%d&bookCode=%s",
                applicationState.getUsername(),
                book.getDiagnosticsSyncTime(),
                book.getBookCode());
        
        List<AssessmentResult> results = diagnosticsDb.getAssessmentResultsToSync(book.getBookCode());
        String json;
        ServiceResponse<DiagnosticsSyncResponse> response = null;
        try {
            // The results go out as a JSON array, so an empty list posts []; if writeValueAsString
            // throws, no request is sent and null is returned.
            json = objectMapper.writeValueAsString(results.toArray(new AssessmentResult[0]));
            
            response = serviceClient.requestPost(requestUrl, json, DiagnosticsSyncResponse.class);
            
            if(!response.isError()) {
                DiagnosticsSyncResponse syncResponse = response.getResponse();
                // The server's results are stored before the sync time moves forward, so an
                // exception while storing leaves the old time in place.
                diagnosticsDb.updateAssessmentResultsFromServer(book.getBookCode(), syncResponse.getAssessmentResultList());
                bookDb.updateDiagnosticsSyncTime(book, syncResponse.getServerSyncTime());
            } else {
                Log.e(LOG_TAG, response.getErrorMessage());
            }
            
        } catch (JsonGenerationException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } catch (JsonMappingException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
                
        return response;
    }
}
