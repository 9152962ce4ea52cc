/*
 * Decodes a resource bitmap at reduced size in two passes. A bounds-only decode fills the options
 * with the full dimensions, calculateInSampleSize turns them into a power-of-two step, and a
 * second decode with the same options builds the smaller bitmap.
 */
package edu.solnorex.constellation.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * The largest power of two that keeps both sides of the decoded image at least the requested
     * size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles only while halving once more still meets both requests. For 2000x1500 and a
        // request of 400x300 it goes to 2 (1000x750), then to 4 (500x375), and stops before 8
        // because 250 < 400, so it returns 4.
        while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
                && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes a resource image sampled down close to the requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only outWidth and outHeight, without allocating pixels, so the sample size can be
        // worked out before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
