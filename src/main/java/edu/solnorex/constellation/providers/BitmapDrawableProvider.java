/*
 * Builds a new BitmapDrawable at each get from the resources and bitmap last passed to setArgs, so
 * setArgs has to be called before get.
 */
package edu.solnorex.constellation.providers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.inject.Provider;

public class BitmapDrawableProvider implements Provider<BitmapDrawable> {
    private Resources resources;
    private Bitmap bitmap;

    @Override
    public BitmapDrawable get() {
        return new BitmapDrawable(resources, bitmap);
    }

    public void setArgs(Resources resources, Bitmap bitmap) {
        this.resources = resources;
        this.bitmap = bitmap;
    }
}
