/*
 * Runs annotation synchronisation for one book as queued background work. A caller passes an
 * Intent whose "Book" extra holds a serialized Book to enqueueWork. Later, onHandleWork checks the
 * intent, the connection and the book, then hands the book to the user service client's annotation
 * call. Exceptions from that call are caught and printed, so they never leave the job.
 */
package edu.solnorex.constellation.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.AnnotationsDb;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.serviceclients.UserServiceClient;

public class AnnotationSyncService extends CustomRoboJobIntentService {
    /**
     * Constant true, so every verbose log line in this class is always written.
     */
    private static final Boolean mIsDebuggable = true;
    private static final String TAG = AnnotationSyncService.class.getName();
    private static final String SERVICE_NAME = AnnotationSyncService.class.getSimpleName();

    @Inject
    protected Environment environment;
    @Inject
    protected UserServiceClient userServiceClient;
    @Inject
    protected AnnotationsDb annotationsDb;
    @Inject
    protected BookDb bookDb;

    public static void enqueueWork(Context context, Intent work) {
        // Queues the intent under job id 1001; DiagnosticsSyncService uses 1002, so the two
        // services keep separate ids.
        enqueueWork(context, AnnotationSyncService.class, 1001, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (mIsDebuggable) {
            Log.v(TAG, "AnnotationSyncService onHandleWork: Start Annotation Sync Service");
        }

        // Each guard skips the work quietly: a null intent, an offline device, or a missing "Book"
        // extra ends the job with no call made.
        if (intent != null) {
            if (environment.isOnline()) {
                Book book = (Book)intent.getSerializableExtra("Book");
                if (book != null) {
                    syncAnnotations(book);
                }
            }
        }
    }

    /**
     * The response is kept only for the failure log; nothing is returned or stored.
     */
    private void syncAnnotations(Book book) {
        ServiceResponse serviceResponse = null;

        try {
            serviceResponse = userServiceClient.annotation(book);
            if (mIsDebuggable) {
                Log.v(TAG, "SyncAnnotations service is running.");
            }
        } catch (Exception ex) {
            // The exception is printed and swallowed, so the job finishes normally and nothing
            // retries it.
            ex.printStackTrace();

            if (book != null && serviceResponse != null) {
                if (mIsDebuggable) {
                    Log.v(TAG, "Failed to synchronize the annotations for the book " + book.getBookCode() + ": "
                            + serviceResponse.getErrorMessage());
                }
            }
        }
    }
}
