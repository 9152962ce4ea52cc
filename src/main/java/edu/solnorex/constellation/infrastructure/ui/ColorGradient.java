/*
 * Blends two colours linearly per red, green and blue channel by a percentage from 0 to 100,
 * taking the colours as ints or as parseable strings and rejecting any percentage outside that
 * range.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.graphics.Color;

public class ColorGradient {

    /**
     * Both strings go through Color.parseColor, e.g. "#RRGGBB"; an unparseable string throws
     * IllegalArgumentException.
     */
    public int calculateGradient(int percentage, String startColorString, String endColorString) {
        int startColor = Color.parseColor(startColorString);
        int endColor = Color.parseColor(endColorString);

        return calculateGradient(percentage, startColor, endColor);
    }

    public int calculateGradient(int percentage, int startColor, int endColor) {
        if(percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("Parameter 'percent' must be a value between 0 and 100");
        }

        // For example, 25% from start #FF0000 to end #0000FF gives red 0+255*0.25=63.75→63 and
        // blue 255−255*0.25=191.25→191, so rgb(63,0,191); the int casts truncate rather than
        // round.
        float fraction = (float)percentage/100f;

        float r1 = Color.red(startColor);
        float r2 = Color.red(endColor);

        float g1 = Color.green(startColor);
        float g2 = Color.green(endColor);

        float b1 = Color.blue(startColor);
        float b2 = Color.blue(endColor);

        // moves from endColor at 0% towards startColor at 100%
        int r3 = (int)(r2 + (r1 - r2)*fraction);
        int g3 = (int)(g2 + (g1 - g2)*fraction);
        int b3 = (int)(b2 + (b1 - b2)*fraction);

        // Color.rgb makes the result fully opaque, so any alpha in the inputs is dropped.
        return Color.rgb(r3, g3, b3);
    }
}
