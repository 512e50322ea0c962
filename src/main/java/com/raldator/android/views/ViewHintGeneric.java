/*
 * Base view for hint overlays, hosted either inside a container ViewGroup or as the content of a
 * title-less, non-cancelable Dialog. A caller runs prepareBegin(container) or
 * prepareBeginForDialog(), then the subclass's prepareEnd(). Touches on the subclass's target
 * remove the hint at once with forReason true. Any other touch starts a gesture whose up event
 * plays a click and removes the hint when isTouchInside agrees, with forReason false. Each detach
 * clears the listener, and dismiss() and cancelHint() remove the hint without calling it.
 */
package com.raldator.android.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v4.view.MotionEventCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.math.RoundType;

public abstract class ViewHintGeneric extends View {
	/**
	 * One text block with its measured size and the bounds it is drawn into; callers set bounds,
	 * and draw does nothing while bounds are empty.
	 */
	public static class ItemText {
		public final CharSequence text;
		public final PointF size = new PointF();
		public final RectF bounds = new RectF();
		public StaticLayout layout;

		public ItemText(CharSequence text) {
			this.text = text;
		}

		/**
		 * The text is laid out at the given width rounded with RoundType.FLOOR, then rebuilt at
		 * the widest line rounded with RoundType.CEIL, so size fits the text. For example, width
		 * 200.7 gives a 200 block, and a widest line of 143.2 makes a 144 block with size.x 144.
		 * Empty text, or a width that rounds to zero or less, leaves layout null and size zero and
		 * returns false.
		 */
		public boolean calcLayout(TextPaint textPaint, float width) {
			layout = null;
			size.set(0, 0);
			if (TextUtils.isEmpty(text)) return false;
			int blockWidth = RoundType.FLOOR.apply(width);
			if (blockWidth <= 0) {
				TLALogger.debug("ViewHintGeneric::ItemText::calcLayout: no space: " + width);
				return false;
			}
			layout = new StaticLayout(text, 0, text.length(), textPaint, blockWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0, false, null, blockWidth);
			float textContentWidth = 0f;
			for (int lineIndex = 0, lineCount = layout.getLineCount(); lineIndex < lineCount; lineIndex++) {
				textContentWidth = Math.max(textContentWidth, layout.getLineWidth(lineIndex));
			}
			int newBlockWidth = RoundType.CEIL.apply(textContentWidth);
			// Rebuilding at the content width makes the centered lines fill the block, so bounds
			// placement is not offset by unused block width.
			if (newBlockWidth != blockWidth) {
				layout = new StaticLayout(text, 0, text.length(), textPaint, newBlockWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0, false, null, newBlockWidth);
			}
			size.set(layout.getWidth(), layout.getHeight());
			return layout != null;
		}

		public void draw(Canvas canvas) {
			if (null == layout || bounds.isEmpty()) return;
			// Restoring to the saved count in finally drops the clip and translation even if
			// drawing throws.
			final int check = canvas.save();
			try {
				canvas.clipRect(bounds, Region.Op.INTERSECT);
				canvas.translate(bounds.left, bounds.top);
				layout.draw(canvas);
			} finally {
				canvas.restoreToCount(check);
			}
		}
	}

	/**
	 * Tracks a gesture that began off the target; touches on the target never set it.
	 */
	private class TouchData {
		public boolean inProgress;

		public void reset() {
			inProgress = false;
		}

		/**
		 * A touch on the target detaches at once and returns false, so onTouchEvent falls through
		 * to super; any other touch starts a gesture and is consumed.
		 */
		public boolean begin(final MotionEvent event) {
			boolean handled = false;
			if (inProgress)
				TLALogger.debug("ViewHintGeneric::TouchData::begin: already in progress");
			else
				TLALogger.debug("ViewHintGeneric::TouchData::begin: ");
			float x = event.getX(), y = event.getY();
			boolean isTouchOnTarget = isTouchOnTarget(x, y);
			if (isTouchOnTarget) {
				detach(true, true);
			} else {
				inProgress = true;
				handled = true;
			}
			if (!inProgress) {
				reset();
			}
			return handled;
		}

		/**
		 * Always consumes the event; only a real up event that isTouchInside accepts removes the
		 * hint.
		 */
		public boolean end(final MotionEvent event) {
			TLALogger.debug("ViewHintGeneric::TouchData::end: ");
			ViewHintGeneric.this.playSoundEffect(SoundEffectConstants.CLICK);
			reset();
			if (null != event)
				if (isTouchInside(event.getX(), event.getY()))
					detach(true, false);
			return true;
		}
	}

	public interface Listener {
		/** Called for non dialog hints only. */
		void onHintResized(ViewHintGeneric view);

		void onHintHidden(boolean forReason);
	}

	private final TouchData touchData = new TouchData();
	/**
	 * Set once by prepareBeginForDialog and never cleared, so the view cannot be prepared again in
	 * either mode.
	 */
	private boolean forDialog;
	private Dialog dialog;
	private Listener listener;

	private final DialogInterface.OnShowListener onShowListener = new ViewHintGenericShowListener(this);

	public ViewHintGeneric(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ViewHintGeneric(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ViewHintGeneric(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Passing animated false means the listener is dropped without hearing onHintHidden.
	 */
	public final void dismiss() {
		detach(false, false);
	}

	/**
	 * Points that count as the target; a touch there closes the hint immediately.
	 */
	protected abstract boolean isTouchOnTarget(final float x, final float y);
	protected void onReset() { }
	/**
	 * By default the whole view counts, so any completed tap closes the hint.
	 */
	protected boolean isTouchInside(final float x, final float y) {
		return true;
	}

	/**
	 * Accepts the hint itself or a ViewGroup holding a descendant with the hint id. It returns
	 * true only when a hint was found and dismissed; a non-hint view with that id is logged and
	 * ignored.
	 */
	public static boolean cancelHint(final View view) {
		ViewHintGeneric poi = null;
		if (view instanceof ViewHintGeneric)
			poi = (ViewHintGeneric) view;
		else if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			final View child = vg.findViewById(R.id.hint_frame);
			if (null == child)
				;
			else if (child instanceof ViewHintGeneric) {
				poi = (ViewHintGeneric) child;
			} else {
				TLALogger.debug("ViewHintGeneric::cancel: alien view uses hint id: " + child);
			}
		}
		if (null != poi)
			poi.dismiss();
		return null != poi;
	}

	public final boolean prepareBegin(final ViewGroup container) {
		if (isForDialog()) {
			TLALogger.debug("ViewHintGeneric::prepareBegin: was prepared for dialog");
			return false;
		}
		ViewGroup vg = container;
		if (null == vg) {
			TLALogger.debug("ViewHintGeneric::prepareBegin: no container");
			return false;
		}
		// Inner size excludes padding, e.g. 1080x1920 with 16 padding on every side gives
		// 1048x1888.
		final int containerWidth = vg.getWidth() - vg.getPaddingLeft() - vg.getPaddingRight();
		final int containerHeight = vg.getHeight() - vg.getPaddingTop() - vg.getPaddingBottom();
		if (containerWidth <= 0 || containerHeight <= 0) {
			TLALogger.debug("ViewHintGeneric::prepareBegin: empty container: w=" + containerWidth + " h=" + containerHeight);
			return false;
		}
		vg.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Laying out right away gives the view its size before the next layout pass, so a
		// subclass's prepareEnd can measure against it.
		this.layout(0, 0, containerWidth, containerHeight);
		return true;
	}

	/**
	 * Builds the dialog and sets this view as its content, but does not show it; getDialog exposes
	 * it for that.
	 */
	public final boolean prepareBeginForDialog() {
		if (isForDialog()) {
			TLALogger.debug("ViewHintGeneric::prepareBeginForDialog: was prepared for another dialog");
			return false;
		}
		forDialog = true;
		dialog = new Dialog(getContext(), R.style.AppTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(onShowListener);
		dialog.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return true;
	}

	public boolean prepareEnd() {
		return true;
	}

	public final boolean isForDialog() {
		return forDialog;
	}

	public final Dialog getDialog() {
		return dialog;
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// The fixed id is what cancelHint searches a container for.
		setId(R.id.hint_frame);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		TLALogger.debug("ViewHintGeneric::onSizeChanged: sz(" + w + ", " + h + ") old(" + oldw + ", " + oldh + ")");
		// The first sizing (old size zero) and unchanged sizes are ignored; only later resizes of
		// a container-hosted hint reach onHintResized.
		if (w == oldw && h == oldh || oldw <= 0 || oldh <= 0) return;
		TLALogger.debug("ViewHintGeneric::onSizeChanged: changed indeed: sz(" + w + ", " + h + ") old(" + oldw + ", " + oldh + ")");
		if (!isForDialog() && null != listener)
			listener.onHintResized(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		boolean r = false;
		if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
			// Moves during an active gesture give false here and go to the default handling.
			r = !touchData.inProgress && touchData.begin(event);
		} else if (touchData.inProgress) {
			// Pass null event param to end to skip close on touch.
			r = touchData.end(action != MotionEvent.ACTION_CANCEL ? event : null);
		} else {
			touchData.reset();
		}
		return !r ? super.onTouchEvent(event) : r;
	}

	/**
	 * The listener is captured only when animated and cleared before removal, so it is called at
	 * most once per detach, after the dialog is dismissed or the view is removed from its parent.
	 */
	private void detach(final boolean animated, final boolean forReason) {
		final Listener l = animated ? listener : null;
		listener = null;
		if (isForDialog()) {
			final Dialog d = dialog;
			dialog = null;
			if (null != d) {
				d.dismiss();
			}
		} else {
			ViewGroup vg = null;
			ViewParent parent = getParent();
			if (parent instanceof ViewGroup)
				vg = (ViewGroup) parent;
			if (vg != null)
				vg.removeView(this);
		}
		if (null != l)
			l.onHintHidden(forReason);
	}
}
