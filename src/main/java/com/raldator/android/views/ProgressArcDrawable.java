/*
 * Draws a circular progress ring inside its bounds: a faint track with a brighter progress stroke
 * on top, both scaled by the state alpha. Progress arrives as the drawable level. packLevel
 * encodes percentages into it, onLevelChange triggers a redraw, and draw decodes it either as one
 * arc over 0 to 1000000 or as two arcs with separate permille parts. Alpha and the two-arc switch
 * live in ProgressState, which newDrawable copies into fresh instances, while colors and stroke
 * width belong to each instance.
 */
package com.raldator.android.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.raldator.android.AnimatorMethod;
import com.raldator.android.R;
import com.raldator.android.math.RoundType;

/**
 * Stroked ring drawn inside the bounds; the drawable level carries progress, packed differently
 * for one-arc and two-arc modes.
 */
public class ProgressArcDrawable extends Drawable {
	private int trackColor = 0x4dffffff, progressColor = 0xffffffff;
	/**
	 * angleOffset leaves a gap of twice its size at each arc join. In two-arc mode, the split sits
	 * around sweepAngle degrees on the canvas arc scale, where 0 is the right-hand side and angles
	 * run clockwise.
	 */
	private float strokeWidth = 10, angleOffset = 3, sweepAngle = 60;
	private final Paint paint = new Paint();
	private ProgressState state;

	private ProgressArcDrawable(ProgressState state, Resources resources) {
		// Copying the state means instances made from one ConstantState do not share later alpha
		// or two-arc changes.
		this.state = new ProgressState(state);
		if (resources != null)
			strokeWidth = resources.getDimension(R.dimen.sceneitem_upload_indicator_progress_stroke_width);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStyle(Paint.Style.STROKE);
	}

	public ProgressArcDrawable() {
		this(null, null);
	}

	public ProgressArcDrawable(Resources resources) {
		this(null, resources);
	}

	@Override
	public void draw(Canvas canvas) {
		if (state.alpha > 0) {
			int saveCount = canvas.save();
			try {
				canvas.scale(1.00001f, 1.00001f);

				float alpha = state.alpha / 255.0f;
				RectF rectF = new RectF(getBounds());
				// The stroke is centred on the oval path, so insetting by half its width keeps the
				// whole stroke inside the bounds.
				float offset = strokeWidth / 2, startAngle = angleOffset;
				rectF.inset(offset, offset);
				paint.setStrokeWidth(strokeWidth);

				int color;
				// Effective alpha is the color's own alpha times state alpha / 255. A track alpha
				// of 77 at state alpha 128 gives round(77 * 0.502) = 39, and a result of 0 skips
				// drawing.
				color = toAlphaByte(alpha * Color.alpha(trackColor));
				if (color > 0) {
					paint.setColor(withAlpha(trackColor, color));
					if (!state.twoArcs)
						canvas.drawArc(rectF, startAngle - 90.0f, 360.0f - startAngle * 2.0f, false, paint);
					else {
						// Two-arc mode splits the track into two arcs with gaps between
						// them; with offset 3 and sweep 60 they span 144 and 204 degrees.
						canvas.drawArc(rectF, startAngle - 90.0f, sweepAngle + 90.0f - startAngle * 2.0f, false,
								paint);
						canvas.drawArc(rectF, startAngle + sweepAngle, 270.0f - sweepAngle - startAngle * 2.0f, false,
								paint);
					}
				}

				int level = getLevel();
				color = toAlphaByte(alpha * Color.alpha(progressColor));
				if (level > 0 && color > 0) {
					paint.setColor(withAlpha(progressColor, color));
					if (!state.twoArcs)
						canvas.drawArc(rectF, startAngle - 90.0f,
								(360.0f - startAngle * 2.0f) * toFraction(level, 1000000), false, paint);
					else {
						// Two-arc level packs sub-progress in thousands and progress in the
						// low three digits; any sub-progress fills the first arc completely.
						boolean level2 = (level / 1000) > 0;
						// A level of 200300 gives 200 in the thousands, so the first arc fills all
						// 144 degrees and the second sweeps 204 * 0.2 = 40.8. A level of 300
						// sweeps 144 * 0.3 = 43.2 on the first arc and nothing on the second.
						int level1 = level % 1000;
						canvas.drawArc(rectF, startAngle - 90.0f,
								(sweepAngle + 90.0f - startAngle * 2.0f) * toFraction(level2 ? 1000 : level1, 1000),
								false, paint);
						canvas.drawArc(rectF, startAngle + sweepAngle,
								(270.0f - sweepAngle - startAngle * 2.0f) * toFraction(level / 1000, 1000), false,
								paint);
					}
				}

			} finally {
				canvas.restoreToCount(saveCount);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Redraws only when the value actually changes.
		if (state.alpha != alpha) {
			state.alpha = alpha;
			invalidateSelf();
		}

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}
	
	@AnimatorMethod
	public void setLevelForAnimation(int level) {
		// Plain int setter that forwards to setLevel, so levels set here also pass through
		// onLevelChange and trigger a redraw.
		super.setLevel(level);
	}

	public void setTwoArcs(boolean twoArcs) {
		if (state.twoArcs != twoArcs) {
			state.twoArcs = twoArcs;
			invalidateSelf();
		}
	}

	// Range is 0-1M for one-arc level
	//  low three digits and the thousands, each in permille, for two-arc level
	private static float toFraction(int level, int max) {
	    // Clamps to the range 0 to max before dividing, so (1200, 1000) gives 1.0 and (-5, 1000)
	    // gives 0.
	    return Math.min(Math.max(0, level), max) / ((float) max);
	}
	
	private static int roundToPermille(float value) {
		// Takes a percentage and returns permille clamped to 0 to 1000, so 30 gives 300 and 150
		// gives 1000.
		return Math.min(Math.max(0, RoundType.ROUND.apply(value / 100 * 1000)), 1000);
	}
	
	/**
	 * One-arc 50% packs as 500000; two-arc 30% with sub 20% packs as 300 + 200000 =
	 * 200300.
	 */
	public static int packLevel(boolean twoArcs, float progress, float subProgress) {
		// In one-arc mode the permille is multiplied by 1000 to reach the 0 to 1000000 range that
		// draw expects.
		return twoArcs ?
			roundToPermille(progress) + roundToPermille(subProgress) * 1000 :
			roundToPermille(progress) * 1000;
	}

    private static int toAlphaByte(float alpha) {
        return Math.min(Math.max(0, Math.round(alpha)), 255);
    }

	private static int withAlpha(int color, int alpha) {
		// Replaces the top byte with the given alpha, so withAlpha(0xffffffff, 39) returns
		// 0x27ffffff.
		alpha = (alpha & 0xff) << 24;
		color &= 0x00ffffff;
		color |= alpha;
		return color;
	}

	private static final class ProgressState extends ConstantState {
		public int alpha = 255;
		public boolean twoArcs;

		public ProgressState(ProgressState other) {
			if (other != null) {
				alpha = other.alpha;
				twoArcs = other.twoArcs;
			}
		}

		@Override
		public int getChangingConfigurations() {
			return 0;
		}

		@Override
		public Drawable newDrawable() {
			return new ProgressArcDrawable(this, null);
		}

		@Override
		public Drawable newDrawable(Resources resources) {
			return new ProgressArcDrawable(this, resources);
		}

	}
}
