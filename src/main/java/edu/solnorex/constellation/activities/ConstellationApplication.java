/*
 * Starts the app's process-wide services and holds one short-lived flag. onCreate initialises the
 * image loader and installs the injector with RoboGuice's default module plus ConstellationModule.
 * It then runs the folder migration through that injector, so the migration must come after
 * setBaseApplicationInjector. closeMenus sets the flag and schedules keepMenus on the main thread
 * to clear it, while getCloseMenus reads the flag and clears it.
 */
package edu.solnorex.constellation.activities;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import edu.solnorex.constellation.infrastructure.ConstellationModule;
import edu.solnorex.constellation.infrastructure.MigrateFolderStructure;

import roboguice.RoboGuice;

/**
 * Sets up injection with the app's module and the image loader, moves old downloads into per-user
 * folders once, and carries the flag that asks an opening note menu to close because a side panel
 * was opened.
 */
public class ConstellationApplication extends Application {
    private boolean closeMenus = false;
    /**
     * Bound to the main looper, so keepMenus always clears the flag on the UI thread, whatever
     * thread calls closeMenus.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable keepMenus = new Runnable() {
        public void run() {
            closeMenus = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // ConstellationModule is installed alongside the default module, so its bindings join
        // RoboGuice's standard ones for every injector in the app.
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new ConstellationModule());
        // Books downloaded before per-user folders are moved into them before any is listed.
        RoboGuice.getInjector(this).getInstance(MigrateFolderStructure.class).migrateIfNecessary();
    }

    /**
     * Closes a note menu that is opening while a panel is created. Note menus start 10 ms after
     * they are asked for (BookViewerFragment.showNoteMenu), so the flag is cleared 10 ms on, just
     * after those already asked for, and a note menu opened later stays.
     */
    public void closeMenus() {
        closeMenus = true;
        // Removing the pending clear first restarts the 10 ms window. Calls 5 ms apart keep the
        // flag set until 10 ms after the second call.
        handler.removeCallbacks(keepMenus);
        handler.postDelayed(keepMenus, 10);
    }

    /**
     * Returns the flag and clears it, so one opened panel closes at most one menu.
     */
    public boolean getCloseMenus() {
        boolean close = closeMenus;
        closeMenus = false;
        return close;
    }
}
