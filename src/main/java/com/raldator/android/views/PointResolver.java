/*
 * Declares a lookup from a thread UUID and a scene UUID to a point and its ScalableImage; the
 * point may be null, and hasPoint tells whether one is present.
 */
package com.raldator.android.views;

import android.graphics.PointF;

public interface PointResolver {

    class ResolveResult {

        public final PointF point;
        public final ScalableImage target;

        public ResolveResult(PointF point, ScalableImage target) {
            this.point = point;
            this.target = target;
        }

        public boolean hasPoint()  {
            return (point != null);
        }
    }

    ResolveResult resolve(String threadUuid, String sceneUuid);
}
