/*
 * Runs diagnostics synchronisation for one book as queued background work. enqueueWork queues an
 * Intent carrying a serialized Book under the "Book" extra. When the device is online,
 * onHandleWork passes that book to the diagnostics service client. Exceptions from the client call
 * are caught and printed rather than thrown.
 */
package edu.solnorex.constellation.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.DiagnosticsDb;
import edu.solnorex.constellation.serviceclients.DiagnosticsServiceClient;

public class DiagnosticsSyncService extends CustomRoboJobIntentService {
    /**
     * Constant true, so the verbose logs are always written.
     */
    private static final Boolean mIsDebuggable = true;
    private static final String TAG = DiagnosticsSyncService.class.getName();
    private static final String SERVICE_NAME = DiagnosticsSyncService.class.getSimpleName();

    @Inject
    protected Environment environment;
    @Inject
    protected DiagnosticsServiceClient diagnosticsServiceClient;
    @Inject
    protected DiagnosticsDb diagnosticsDb;
    @Inject
    protected BookDb bookDb;

    public static void enqueueWork(Context context, Intent work) {
        // Fixed job id 1002, distinct from the 1001 used by AnnotationSyncService.
        enqueueWork(context, DiagnosticsSyncService.class, 1002, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (mIsDebuggable) {
            Log.v(TAG, "DiagnosticsSyncService onHandleWork: Start Diagnostics Sync Service");
        }

        // Unlike the annotation service, neither the intent nor the book is null-checked here; a
        // missing extra reaches syncDiagnostics as a null book.
        if (environment.isOnline()) {
            Book book = (Book) intent.getSerializableExtra("Book");
            syncDiagnostics(book);
        }
    }

    private void syncDiagnostics(Book book) {
        ServiceResponse serviceResponse = null;

        try {
            serviceResponse = diagnosticsServiceClient.syncDiagnostics(book);
            if (mIsDebuggable) {
                Log.v(TAG, "SyncDiagnostics service is running.");
            }
        } catch (Exception ex) {
            // Swallowed after printing, so a failed sync ends the job without a retry.
            ex.printStackTrace();

            if (book != null && serviceResponse != null) {
                if (mIsDebuggable) {
                    Log.v(TAG, "Failed to synchronize the diagnostics for the book " +
                            book.getBookCode() + ": " + serviceResponse.getErrorMessage());
                }
            }
        }
    }
}
