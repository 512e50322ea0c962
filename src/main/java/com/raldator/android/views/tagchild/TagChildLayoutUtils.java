/*
 * Sizing helpers for tag viewer bubbles. A viewer builds a ViewerLayoutHelper with option bits and
 * the available size, then calls setCaptionView, setContentSize, and one of setBitmapSize,
 * calcFrame or setRealContentSize before layout(). The order matters because layout() reads the
 * frame size and caption that those calls store. layout() fits the frame and a wrapped caption
 * into the maximum height and returns the sizes as a ViewerLayout, while LayoutSpec carries the
 * measure specs a viewer last received. setCaption fills a caption view from HTML text and hides
 * it when the text is empty.
 */
package com.raldator.android.views.tagchild;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.CommonUtils;

/** Tag child layout utils. */
public class TagChildLayoutUtils {
	/**
	 * Newlines become <br> because the value is rendered as HTML, where plain newlines would
	 * collapse. When the rendered text is empty, both the caption view and its optional frame are
	 * set GONE; this method never sets them visible again.
	 */
	public static void setCaption(TextView captionView, String value, View captionFrame) {
		if (captionView != null) {
			if (! CommonUtils.isEmpty(value)) {
				value = value.replace("\n", "<br>");
			}
			captionView.setText(ViewUtils.fromHtmlSafe(value));
			if (captionView.length() <= 0) {
				captionView.setVisibility(View.GONE);
				if (captionFrame != null) {
					captionFrame.setVisibility(View.GONE);
				}
			}
		}
	}

	// measure values passed to the viewer
	public static class LayoutSpec {
		public int widthMeasureSpec;
		public int heightMeasureSpec;
		/**
		 * Resolved spec from the caller; TagChildYouTubeViewer compares a computed layout height
		 * against it to decide whether the new size fits.
		 */
		public int spec;

		public void setSpec(int widthMeasureSpec, int heightMeasureSpec, int spec) {
			this.widthMeasureSpec = widthMeasureSpec;
			this.heightMeasureSpec = heightMeasureSpec;
			this.spec = spec;
		}
	}

	// return of layout
	public static class ViewerLayout {
		/**
		 * frameHeight is the area left for the content, excluding the caption and the caption's
		 * top padding.
		 */
		public final int width;
		public final int height;
		public final int frameWidth;
		public final int frameHeight;
		public final int captionHeight;

		public ViewerLayout(int w, int h, int fw, int fh, int ch) {
			this.width = w;
			this.height = h;
			this.frameWidth = fw;
			this.frameHeight = fh;
			this.captionHeight = ch;
		}

		@Override public String toString() {
			return "{w:" + width + ", h:" + height + ", f.w:" + frameWidth + ", f.h:" + frameHeight + ", c.h:" + captionHeight + "}";
		}
	}

	// layout helper for viewer children
	public static class ViewerLayoutHelper {
		public final ViewSceneComposer.BubbleChildListener owner;
		public final String tagName;
		// option bits: 1 = full width (caption and result), 2 = no outer padding, 4 = frame fills the max frame width
		public final int options;
		// derived
		public final Context context;
		public final Resources resources;
		public final DisplayMetrics metrics;
		public final int maxWidth;
		public final int maxHeight;
		public final int outerPad;
		public final int captionPadTop;
		public final int innerWidth;
		public final int innerHeight;
		public final int minWidth;
		public final int minFrameHeight;
		public final int maxFrameWidth;
		public final int maxFrameHeight;
		// caption
		private boolean hasCaption;
		private int captionLines; // [0=all,[N]]
		private int textAreaHeight; // frame height
		private int captionHeight; // caption height
		private CharSequence captionText;
		private TextView captionView;
		// content (expected)
		private int contentWidth;
		private int contentHeight;
		// sized (frame)
		private int frameWidth;
		private int frameHeight;
		// real content size
		private int realContentWidth;
		private int realContentHeight;

		/**
		 * Reads padding and the minimum frame height from dimension resources and the minimum
		 * width from the owner's bubble, so the owner's content view must already exist. Option 2
		 * lets the frame use the whole max size; otherwise outer padding comes off each side, e.g.
		 * maxWidth 600 with outerPad 20 gives innerWidth 560.
		 */
		public ViewerLayoutHelper(ViewSceneComposer.BubbleChildListener owner, int options, int maxWidth, int maxHeight, String tagName /*for debug*/) {
			this.owner = owner;
			this.options = options;
			this.tagName = tagName;
			context = owner.contentView.getContext();
			resources = context.getResources();
			metrics = resources.getDisplayMetrics();
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			outerPad = resources.getDimensionPixelSize(R.dimen.tag_viewer_outer_pad);
			captionPadTop = resources.getDimensionPixelSize(R.dimen.tag_viewer_caption_pad_top);
			innerWidth = maxWidth - (outerPad * 2);
			innerHeight = maxHeight - (outerPad * 2);
			minWidth = owner.bubble.getMinWidth();
			minFrameHeight = resources.getDimensionPixelSize(R.dimen.tag_viewer_frame_height_min);
			maxFrameWidth = (options & 2) != 0 ? maxWidth : innerWidth;
			maxFrameHeight = (options & 2) != 0 ? maxHeight : innerHeight;
		}

		public void setCaptionView(TextView captionView, int captionLinesMax) {
			this.captionView = captionView;
			// A caption counts only while its view is VISIBLE, so one hidden by setCaption adds no
			// height. Its text is read once here, so later text changes need another call.
			this.hasCaption = this.captionView != null && this.captionView.getVisibility() == View.VISIBLE;
			this.captionLines = ! hasCaption ? 0 : captionLinesMax;
			captionText = hasCaption ? this.captionView.getText() : null;
		}

		/**
		 * Nonpositive sizes become 0, meaning unknown. With pixelConvert the values are
		 * density-independent pixels, e.g. 100 at density 2.0 becomes 200 px.
		 */
		public void setContentSize(int cw, int ch, boolean pixelConvert) {
			if (cw > 0) {
				if (pixelConvert) {
					cw = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) cw, metrics));
				}
			} else {
				cw = 0;
			}
			contentWidth = cw;
			if (ch > 0) {
				if (pixelConvert) {
					ch = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ch, metrics));
				}
			} else {
				ch = 0;
			}
			contentHeight = ch;
		}

		/**
		 * Takes the largest of minWidth, the expected contentWidth and the candidate w2, capped at
		 * maxFrameWidth. The cap is applied last, so a minWidth above the cap still ends at the
		 * cap.
		 */
		private void calcFrameWidth(int w2) {
			if ((options & 4) != 0) {
				frameWidth = maxFrameWidth; // full specified width
			} else {
				// filter: never lower than min, nor larger than max
				frameWidth = Math.min(maxFrameWidth, Math.max(minWidth, Math.max(contentWidth, w2)));
			}
		}

		private void calcFrameHeight(int h) {
			// filter: never lower than min, nor larger than max
			frameHeight = Math.min(maxFrameHeight, Math.max(minFrameHeight, h));
		}

		/**
		 * Frame width follows the real width, but the height uses the larger of the expected and
		 * real heights, so a small real size never shrinks the frame below the expected height.
		 */
		public void setRealContentSize(int cw, int ch) {
			this.realContentWidth = cw;
			this.realContentHeight = ch;
			calcFrameWidth(this.realContentWidth);
			calcFrameHeight(Math.max(contentHeight, this.realContentHeight));
		}

		public void setBitmapSize(Bitmap bitmap) {
			calcFrame(bitmap != null ? bitmap.getWidth() : 0, bitmap != null ? bitmap.getHeight() : 0);
		}

		/**
		 * Candidate sizes are doubled before clamping, e.g. a 320x180 bitmap gives 640x360. With
		 * maxFrameWidth 560 and option 4, frameWidth becomes 560 and the height scales to
		 * 360*560/640 = 315, which is then clamped to the minimum and maximum frame height.
		 */
		public void calcFrame(int bitmapWidth, int bitmapHeight) {
			// The expected content size stands in only when both dimensions are missing; when just
			// one is missing, it counts as 1 pixel instead.
			boolean incomplete = bitmapWidth <= 0 && bitmapHeight <= 0;
			realContentWidth = Math.max(1, bitmapWidth);
			realContentHeight = Math.max(1, bitmapHeight);
			int initialWidth = incomplete ? contentWidth * 2 : realContentWidth * 2;
			int initialHeight = incomplete ? contentHeight * 2 : realContentHeight * 2;
			calcFrameWidth(initialWidth);
			// A zero candidate width (no bitmap and no expected width) skips scaling, leaving the
			// doubled expected height to the clamp.
			if (initialWidth > 0) {
				// scale height with the frame width when the frame is forced or narrower
				if ((options & 4) != 0 || frameWidth < initialWidth) {
					float x = (((float) (initialHeight))) * frameWidth;
					x /= initialWidth;
					initialHeight = Math.round(x);
				}
			}
			calcFrameHeight(initialHeight);
		}

		// returns layout suggestions for view
		public ViewerLayout layout() {
			// Bit 1 wraps the caption at the full frame width and makes the result full width; bit
			// 2 drops outer padding from the result sizes.
			boolean fullWidth = (options & 1) != 0;
			boolean fullHeight = (options & 2) != 0;
			if (! hasCaption) {
				// no caption: frame height clamped to the max
				textAreaHeight = Math.min(maxFrameHeight, frameHeight);
			} else {
				int textWidth = fullWidth ? maxFrameWidth : frameWidth;
				int captionHeightMax = Math.min(maxFrameHeight - captionPadTop, frameHeight); // truncate height
				// Wraps the caption at the text width to count its lines; ellipsizing is off, so
				// the full text is measured.
				StaticLayout layout = new StaticLayout(captionText, 0, captionText.length(),
						captionView.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, null, textWidth);
				int lineCountAll = layout.getLineCount();
				// captionLines 0 requests every line; otherwise the limit is capped at the real
				// count, and a partial count is measured to the top of the first omitted line.
				int lineCountReq = captionLines <= 0 ? lineCountAll : Math.min(captionLines, lineCountAll);
				int captionRequestedHeight = lineCountReq >= lineCountAll ? layout.getHeight() : layout.getLineTop(lineCountReq);
				// First choice: the frame at its capped height plus the requested caption and its
				// padding fit, e.g. max 800, pad 10, frame 315 and a 60 px caption give 385.
				if (captionHeightMax + captionRequestedHeight + captionPadTop <= maxFrameHeight) {
					captionHeight = captionRequestedHeight;
					textAreaHeight = captionHeightMax;
				} else {
					// cannot fit, so: either two lines, or all space to remaining text
					int lineCountTwo = Math.min(2, lineCountReq);
					int captionHeight2 = lineCountTwo >= lineCountAll ? layout.getHeight() : layout.getLineTop(lineCountTwo);
					if (captionHeightMax + captionHeight2 + captionPadTop <= maxFrameHeight) {
						textAreaHeight = captionHeightMax;
						// Two lines fit, so the caption gets all the height left below the frame,
						// which may exceed two lines.
						captionHeight = maxFrameHeight - captionPadTop - textAreaHeight;
					} else {
						captionHeight = captionHeight2;
						// Even two lines overflow, so the caption keeps them and the frame shrinks
						// to the rest, e.g. max 800, pad 10, frame 790 and two 20 px lines leave a
						// frame of 750.
						textAreaHeight = maxFrameHeight - (captionHeight + captionPadTop);
					}
				}
			}
			// Without bit 1 the width is the frame plus padding on both sides, unless bit 2
			// removes the padding. The height adds the caption and its top padding only when the
			// caption has height.
			int width = fullWidth ? maxWidth : (frameWidth + (fullHeight ? 0 : outerPad * 2));
			int height = textAreaHeight + (captionHeight > 0 ? (captionHeight + captionPadTop) : 0) + (fullHeight ? 0 : outerPad * 2);
			// The ViewerLayout receives frameWidth as its frame width and textAreaHeight as its
			// frame height.
			int frameHeight2 = frameWidth;
			ViewerLayout result = new ViewerLayout(width, height, frameHeight2, textAreaHeight, captionHeight);
			TLALogger.debug("TagChildLayoutUtils::ViewerLayoutHelper::calc: [" + tagName + "] sz:" + result
					+ " opt:" + Integer.toHexString(options) + " exp.c.sz(" + contentWidth + ", " + contentHeight + ")"
					+ " real.c.sz(" + realContentWidth + ", " + realContentHeight + ")"
					+ " max(" + maxWidth + ", " + maxHeight + ")");
			return result;
		}
	}
}
