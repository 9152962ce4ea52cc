/*
 * Talks to the user service for the user named in ApplicationState: syncing a book's annotations,
 * loading the user's context, and recognising the server's invalid-user errors. Sync and context
 * calls store their results through AnnotationsDb, BookDb, UserDb and ApplicationState, and on an
 * error response they only log.
 */
package edu.solnorex.constellation.serviceclients;

import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.AnnotationsSyncResponse;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.MobileUserContext;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.http.ReauthenticatingServiceClient;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.AnnotationsDb;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.UserDb;

import java.util.List;

public class UserServiceClient {
    private static final String LOG_TAG = UserServiceClient.class.getSimpleName();
    protected AnnotationsDb annotationsDb;
    protected ApplicationState applicationState;
    protected BookDb bookDb;
    protected ReauthenticatingServiceClient serviceClient;
    protected Environment environment;
    protected UserDb userDb;
    
    @Inject
    public UserServiceClient(AnnotationsDb annotationsDb, ApplicationState applicationState, BookDb bookDb, ReauthenticatingServiceClient serviceClient, Environment environment, UserDb userDb) {
        this.annotationsDb = annotationsDb;
        this.applicationState = applicationState;
        this.bookDb = bookDb;
        this.serviceClient = serviceClient;
        this.environment = environment;
        this.userDb = userDb;
    }
    
    public ServiceResponse<AnnotationsSyncResponse> annotation(Book book) {
        // Reloads the stored book so the sync time sent is the one last saved; an unknown book
        // returns null without any request.
        book = bookDb.fetchBook(book.getBookCode());
        
        if (book == null) {
            return null;
        }

        // subscribed is always sent as false; with user u1, time 1500 and code B1 the path ends in
        // Annotations?lastSyncTime=1500&bookCode=B1&subscribed=false.
        String requestUrl = String.format("/userservice.svc/Users/%s/Annotations?lastSyncTime=%d&bookCode=%s&subscribed=%s",
                applicationState.getUsername(),
                book.getAnnotationSyncTime(),
                book.getBookCode(),
                "false");
        
        // Only annotations that the local store reports as dirty are posted.
        List<Annotation> annotations = annotationsDb.fetchDirtyAnnotations(book);
        
        ServiceResponse<AnnotationsSyncResponse> response = serviceClient.requestPost(requestUrl, annotations.toArray(new Annotation[0]), AnnotationsSyncResponse.class);
        if (!response.isError()) {
            // Server additions and updates are applied, then deletions, and only then is the
            // book's sync time moved to the server's time.
            annotationsDb.addOrUpdateAnnotationsFromServer(response.getResponse().getAddedUpdated());
            annotationsDb.deleteAnnotationsFromServer(response.getResponse().getDeleted());
            bookDb.updateAnnotationSyncTime(book, response.getResponse().getServerSynctime());
        } else {
            Log.e(LOG_TAG, response.getErrorMessage());
        }
        
        return response;
    }
    
    public ServiceResponse<MobileUserContext> getMobileUserContext() {
        String requestUrl = String.format("/userservice.svc/Users/%s/Context?appOs=%s&appVersion=%s",
                applicationState.getUsername(),
                "android",
                environment.getApplicationVersion());
        ServiceResponse<MobileUserContext> response = serviceClient.requestGet(requestUrl, MobileUserContext.class);

        // Unlike the annotation sync, this also handles a null response, logging Unknown error for
        // it.
        if (response != null && !response.isError()) {
            List<Book> books = response.getResponse().getBooks();
            // Books are saved even when the context carries no user.
            bookDb.addOrUpdateAllBooks(books);
            if (response.getResponse().getUser() != null) {
                // The user id goes into ApplicationState before the user row is written.
                applicationState.setUserId(response.getResponse().getUser().getId());
                userDb.addOrUpdateUser(response.getResponse().getUser());
            }
        } else {
            Log.e(LOG_TAG, (response != null) ? response.getErrorMessage() : "Unknown error");
        }

        return response;
    }

    /**
     * True only for a 500 whose message holds both userDefinedId fragments, or a 400 with the
     * repository lookup text; for example, a 500 reading "The userDefinedId, u1, did not match any
     * valid users." counts.
     */
    public boolean isInvalidUser(ServiceResponse<?> response) {
        if ((response.getStatusCode() == 500 && response.getErrorMessage().contains("The userDefinedId, ") &&
                response.getErrorMessage().contains(", did not match any valid users.")) ||
                (response.getStatusCode() == 400 && response.getErrorMessage().contains("User could not be found in any of the configured authentication repositories."))) {
            return true;
        } else {
            return false;
        }
    }
}
