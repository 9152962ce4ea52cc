/*
 * Ends the first-run tutorial: it marks the app as used, opens the chosen next screen and finishes
 * the tutorial activity. The bookshelf goes through a different path from other screens, because
 * it is started with the stored book list attached as an extra.
 */
package edu.solnorex.constellation.flows;

import com.google.inject.Inject;

import edu.solnorex.constellation.actionbar.RoboActionBarActivity;
import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.TutorialActivity;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.ActivityStarter;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.models.BookDb;

import java.io.Serializable;
import java.util.List;

public class TutorialFlow {

    /**
     * Set through setActivity; if it is still null when the tutorial closes, the next screen is
     * started but nothing is finished.
     */
    private TutorialActivity activity;
    private BookDb bookDb;
    private ActivityStarter activityStarter;
    private ApplicationState applicationState;


    @Inject
    public TutorialFlow(BookDb bookDb, ActivityStarter activityStarter, ApplicationState applicationState) {
        this.bookDb = bookDb;
        this.activityStarter = activityStarter;
        this.applicationState = applicationState;
    }

    public void setActivity(TutorialActivity activity) {
        this.activity = activity;
    }


    public void closeTutorial(Class<? extends RoboActionBarActivity> classToStart) {
        // Cleared before any branch, so even a null classToStart, which starts nothing, still ends
        // first-use mode.
        applicationState.setIsAppInUseFirstTime(false);

        if (classToStart != null && classToStart == BookshelfActivity.class) {
            List<Book> books = bookDb.fetchBooks();

            // When fetchBooks returns null, no bookshelf is started, but the tutorial activity is
            // still finished below.
            if (books != null) {
                startBookshelf(books);
            }

        } else if (classToStart != null) {
            activityStarter.startActivity(classToStart);
        }

        if ((activity != null)) {
            activity.finish();
        }
    }


    private void startBookshelf(List<Book> books) {
        // The cast only works if the list's runtime class implements Serializable; otherwise a
        // ClassCastException is thrown here.
        activityStarter.putExtra("Books", (Serializable) books);
        activityStarter.startActivity(BookshelfActivity.class);
    }

}
