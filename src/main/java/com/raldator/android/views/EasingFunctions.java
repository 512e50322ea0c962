/*
 * Cubic easing curves that map progress t, expected in 0 to 1, to eased progress.
 */
package com.raldator.android.views;

public class EasingFunctions {
    public static float easeInCubic(float t) {
        float tc = t * t * t;
        return tc;
    }

    public static float easeOutCubic(float t) {
        float tc = t;
        tc -= 1f;
        float ts = tc * tc;
        float tc2 = ts * tc;
        return (1f + (tc2));
    }


    public static float easeInOutCubic(float t) {
        if (t < (1f / 2))
            return easeInCubic(2f * t) / 2f;

        // For t = 0.75: easeOutCubic(0.5) = 1 + (-0.5)^3 = 0.875, which is halved to 0.4375, and
        // adding 0.5 gives 0.9375.
        return easeOutCubic((2f * t) - 1f) / 2f + 1f / 2f;
    }
}
