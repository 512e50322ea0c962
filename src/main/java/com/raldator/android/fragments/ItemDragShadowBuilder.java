/*
 * Drag shadow that draws the pressed item view at its layout size into a private bitmap. It then
 * scales that bitmap up to the enlarged size held in the channel's dragLastPoint.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/*package*/ class ItemDragShadowBuilder extends View.DragShadowBuilder {

	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Rect srcRect;
	private final Rect dstRect;

	final ItemLongClickListener outer;
	final Point point;

	/*package*/ ItemDragShadowBuilder(ItemLongClickListener outer, View view, Point point) {

		super(view);

		this.outer = outer;
		this.point = point;

		bitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		srcRect = new Rect(0, 0, point.x, point.y);
		// Reads dragLastPoint, which must already be set when this is constructed; a 200x100
		// layout gives a 220x110 destination.
		dstRect = new Rect(0, 0, outer.channel.dragLastPoint.x, outer.channel.dragLastPoint.y);
	}

	@Override
	public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

		super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);

		outShadowSize.set(outer.channel.dragLastPoint.x, outer.channel.dragLastPoint.y);
		// The touch point is the scaled press position, so the shadow stays under the finger at
		// the same relative spot.
		outShadowTouchPoint.set(outer.channel.dragTargetPoint.x, outer.channel.dragTargetPoint.y);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {

		// Clears the bitmap to transparent so nothing from an earlier frame shows through.
		bitmap.eraseColor(0);
		super.onDrawShadow(this.canvas);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}
}
