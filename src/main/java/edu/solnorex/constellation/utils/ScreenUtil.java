/*
 * Small screen helpers: a size-class check, the default display's pixel size, and dp/px conversion
 * from the display density.
 */
package edu.solnorex.constellation.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * True for large and extra-large screens, such as tablets.
     */
    public static boolean isLargeSizeOrLarger(Context context) {
        // Masking keeps only the size-class bits. Those constants rise from small to extra large,
        // so the comparison accepts large and every larger class.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The size of the default display in pixels.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int dpToPx(Resources resources, int dp) {
        // Rounds to the nearest pixel. At density 1.5, 10 dp gives 15 px, and 7 dp gives 10.5,
        // which rounds to 11.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int pxToDp(Resources resources, int px) {
        // The inverse of dpToPx: at density 1.5, 15 px gives 10 dp. Both directions round, so a
        // round trip can drift by one unit.
        return Math.round(px / resources.getDisplayMetrics().density);
    }
}
