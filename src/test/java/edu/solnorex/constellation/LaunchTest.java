/*
 * Starts the app as the home screen would, through the launch intent the package manager resolves
 * from the manifest. It checks that the app lands on the login screen, with its action bar, both
 * input fields and both buttons.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import edu.solnorex.constellation.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentOpensTheLoginScreenBelowAnActionBar() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("edu.solnorex.constellation");
        // The launcher class is loaded by name from the intent, so the cast below fails the test
        // if any other activity is the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.username) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        // The button labels are compared exactly as they are shown.
        assertEquals("Log in", ((Button) activity.findViewById(R.id.loginButton)).getText().toString());
        assertEquals("Forgot your password?", ((Button) activity.findViewById(R.id.forgotPassword)).getText().toString());
    }
}
