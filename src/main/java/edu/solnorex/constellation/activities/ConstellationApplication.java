package edu.solnorex.constellation.activities;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import edu.solnorex.constellation.infrastructure.ConstellationModule;

import roboguice.RoboGuice;

/**
 * Sets up injection with the app's module and the image loader, and carries the flag that asks
 * an opening note menu to close because a side panel was opened.
 */
public class ConstellationApplication extends Application {
    private boolean closeMenus = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new ConstellationModule());
    }

    public void closeMenus() {
        closeMenus = true;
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
