/*
 * Starts the login and bookshelf screens through the shared ActivityStarter. Going to login always
 * clears the application state first.
 */
package edu.solnorex.constellation.flows;

import android.content.Intent;

import com.google.inject.Inject;

import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.LoginActivity;
import edu.solnorex.constellation.infrastructure.ActivityStarter;
import edu.solnorex.constellation.infrastructure.ApplicationState;

public class FlowUtils {

    protected ActivityStarter activityStarter;
    protected ApplicationState applicationState;
    
    @Inject
    public FlowUtils(ActivityStarter activityStarter,
                        ApplicationState applicationState) {
        this.activityStarter = activityStarter;
        this.applicationState = applicationState;
    }

    public void startLoginActivity() {
        startLoginActivity(false);
    }

    /**
     * mustUpgrade adds a MustUpgrade extra. CLEAR_TOP closes any activities above an existing
     * login activity, and NEW_TASK lets the start work outside an activity context.
     */
    public void startLoginActivity(boolean mustUpgrade) {
        applicationState.clearState();
        if (mustUpgrade) {
            activityStarter.putExtra("MustUpgrade", true);
        }
        activityStarter.startActivity(LoginActivity.class,
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void startBookshelfActivity() {
        activityStarter.startActivity(BookshelfActivity.class);
    }
}
