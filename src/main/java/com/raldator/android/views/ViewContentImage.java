package com.raldator.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.data.LocalContent;
import com.raldator.android.math.RoundType;

//~--- classes ----------------------------------------------------------------
/**
 * View content image.
 */
public class ViewContentImage extends View {
  private LocalContent   content;
  private Bitmap         image;
  private ScaleMode      scaleMode = ScaleMode.PREVIEW;
  private final ImageLayout      layout          = new ImageLayout();

  /**
   * Rendering appearance
   */
  public final Appearance appearance;

  /**
   * Holds rendering buffer
   */
  private final RenderBuffer     renderBuffer;

  //~--- constructors -------------------------------------------------------

  /**
   * Creates a new instance of <code>ViewContentImage</code>
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public ViewContentImage(Context context) {
    super(context);
    this.appearance = new Appearance(this.getResources());
    this.renderBuffer = new RenderBuffer(this.appearance);
    this.initAttributes(context, null, 0);
  }

  /**
   * Creates a new instance of <code>ViewContentImage</code>
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs   The attributes of the XML tag that is inflating the view.
   */
  public ViewContentImage(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.appearance = new Appearance(this.getResources());
    this.renderBuffer = new RenderBuffer(this.appearance);
    this.initAttributes(context, attrs, 0);
  }

  /**
   * Creates a new instance of <code>ViewContentImage</code>
   *
   * @param context      The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs        The attributes of the XML tag that is inflating the view.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  public ViewContentImage(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.appearance = new Appearance(this.getResources());
    this.renderBuffer = new RenderBuffer(this.appearance);
    this.initAttributes(context, attrs, defStyleAttr);
  }

  //~--- methods ------------------------------------------------------------

  /**
   * Gets scale mode.
   *
   * @return scale mode.
   */
  public ScaleMode getScaleMode() {
    return this.scaleMode;
  }

  /**
   * Sets scale mode.
   *
   * @param value scale mode.
   */
  public void setScaleMode(ScaleMode value) {
    if (this.scaleMode != value) {
      this.scaleMode = value;
      this.resetLayout();
    }
  }

  /**
   * Gets content.
   *
   * @return content.
   */
  public LocalContent getContent() {
    return this.content;
  }

  /**
   * Sets content.
   *
   * @param value content.
   */
  public void setContent(LocalContent value) {
    this.content = value;
    this.image = null;
    this.resetLayout();
  }

  /**
   * Gets image.
   *
   * @return image.
   */
  public Bitmap getImage() {
    return this.image;
  }

  /**
   * Sets image.
   *
   * @param value image.
   */
  public void setImage(Bitmap value) {
    if (this.image != value) {
      // Sizes are read before the image changes so a new layout pass is only requested when the
      // effective size actually differs.
      int w = this.getImageWidthEffective();
      int h = this.getImageHeightEffective();

      this.image = value;

      this.renderBuffer.resetSrcSize();
      ViewCompat.postInvalidateOnAnimation(this);

      if ((w != this.getImageWidthEffective()) || (h != this.getImageHeightEffective())) {
        this.requestLayout();
        this.layout.dirty = true;
      }
    }
  }

  /**
   * Sets color for background.
   *
   * @param value background color.
   */
  public void setContentBackgroundColor(int value) {
    this.renderBuffer.backgroundPaint.setColor(value);
    this.renderBuffer.resetSrcSize();
    this.invalidate();
  }

  /**
   * <p><strong>Measure the view and its content to determine the measured width and the measured height.</strong> This method is invoked by
   * {@link #measure(int, int)} and should be overridden by subclasses to provide accurate and efficient measurement of their contents.</p> <p><strong>CONTRACT:</strong> When
   * overriding this method, you <em>must</em> call {@link #setMeasuredDimension(int, int)} to store the measured width and height of this view. Failure to do so will trigger an
   * <code>IllegalStateException</code>, thrown by {@link #measure(int, int)}.</p>
   *
   * @param widthMeasureSpec  horizontal space requirements as imposed by the parent. The requirements are encoded with {@link android.view.View.MeasureSpec}.
   * @param heightMeasureSpec vertical space requirements as imposed by the parent. The requirements are encoded with {@link android.view.View.MeasureSpec}.
   * @see #getMeasuredWidth()
   * @see #getMeasuredHeight()
   * @see #resolveSize(int, int)
   * @see #getDefaultSize(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int imageWidth;
    int imageHeight;
    int imageSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
    int imageSpecWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    int imageSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
    int imageSpecHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    boolean haveImage;

    // With both sizes exact the measured size is taken as given and the scale mode is ignored.
    if ((imageSpecWidthMode == MeasureSpec.EXACTLY) && (imageSpecHeightMode == MeasureSpec.EXACTLY)) {
      imageWidth = imageSpecWidth;
      imageHeight = imageSpecHeight;
    } else {
      ScaleMode scaleMode = (this.scaleMode != null)
                            ? this.scaleMode
                            : ScaleMode.values()[0];

      // get image geometry based on image or content
      imageWidth = this.getImageWidthEffective();
      imageHeight = this.getImageHeightEffective();

      // image size known
      haveImage = ((imageWidth > 0) && (imageHeight > 0));

      // calculate stuff size
      if (scaleMode == ScaleMode.PREVIEW) {
        if ((imageSpecWidthMode == MeasureSpec.UNSPECIFIED) && (imageSpecHeightMode == MeasureSpec.UNSPECIFIED)) {
          if (haveImage) {
            imageWidth = imageWidth;
            imageHeight = imageHeight;
          } else {
            // With no size limit and no known image size, a 16x16 placeholder is measured.
            imageWidth = 16;
            imageHeight = 16;
          }
        } else if (imageSpecWidthMode == MeasureSpec.EXACTLY) {
          if (haveImage) {
            imageHeight = RoundType.ROUND.apply(
              (float) imageHeight * imageSpecWidth / imageWidth);
          } else {
            imageHeight = imageSpecWidth;
          }

          if (imageSpecHeightMode == MeasureSpec.AT_MOST) {
            imageHeight = Math.min(imageHeight, imageSpecHeight);
          }

          imageWidth = imageSpecWidth;
        } else if (imageSpecHeightMode == MeasureSpec.EXACTLY) {
          if (haveImage) {
            imageWidth = RoundType.ROUND.apply(
              (float) imageWidth * imageSpecHeight / imageHeight);
          } else {
            imageWidth = imageSpecHeight;
          }

          if (imageSpecWidthMode == MeasureSpec.AT_MOST) {
            imageWidth = Math.min(imageWidth, imageSpecWidth);
          }

          imageHeight = imageSpecHeight;
        } else if ((imageSpecWidthMode == MeasureSpec.AT_MOST) && (imageSpecHeightMode == MeasureSpec.AT_MOST)) {
          if (haveImage) {
            float ratio = Math.min(
              (float) imageSpecWidth / imageWidth,
              (float) imageSpecHeight / imageHeight);

            imageWidth = RoundType.ROUND.apply(ratio * imageWidth);
            imageHeight = RoundType.ROUND.apply(ratio * imageHeight);
          } else {
            imageWidth = Math.min(imageSpecWidth, imageSpecHeight);
            imageHeight = imageWidth;
          }
        } else if (imageSpecWidthMode == MeasureSpec.AT_MOST) {
          if (haveImage) {
            imageHeight = RoundType.ROUND.apply(
              (float) imageHeight * imageSpecWidth / imageWidth);
          } else {
            imageHeight = imageSpecWidth;
          }

          imageWidth = imageSpecWidth;
        } else {
          if (haveImage) {
            imageWidth = RoundType.ROUND.apply(
              (float) imageWidth * imageSpecHeight / imageHeight);
          } else {
            imageWidth = imageSpecHeight;
          }

          imageHeight = imageSpecHeight;
        }
      } else {
        if ((imageSpecWidthMode == MeasureSpec.UNSPECIFIED) && (imageSpecHeightMode == MeasureSpec.UNSPECIFIED)) {
          if (haveImage) {
            imageWidth = Math.min(imageWidth, imageHeight);
            imageHeight = imageWidth;
          } else {
            imageWidth = 16;
            imageHeight = 16;
          }
        } else if (imageSpecWidthMode == MeasureSpec.EXACTLY) {
          if (imageSpecHeightMode == MeasureSpec.AT_MOST) {
            imageHeight = Math.min(imageSpecWidth, imageSpecHeight);
          } else {
            imageHeight = imageSpecWidth;
          }

          imageWidth = imageSpecWidth;
        } else if (imageSpecHeightMode == MeasureSpec.EXACTLY) {
          if (imageSpecWidthMode == MeasureSpec.AT_MOST) {
            imageWidth = Math.min(imageSpecHeight, imageSpecWidth);
            imageHeight = imageSpecHeight;
          } else {
            imageWidth = imageSpecHeight;
            imageHeight = imageSpecHeight;
          }
        } else if ((imageSpecWidthMode == MeasureSpec.AT_MOST) && (imageSpecHeightMode == MeasureSpec.AT_MOST)) {
          imageWidth = Math.min(imageSpecWidth, imageSpecHeight);
          imageHeight = imageWidth;
        } else if (imageSpecWidthMode == MeasureSpec.AT_MOST) {
          imageWidth = imageSpecWidth;
          imageHeight = imageSpecWidth;
        } else {
          imageWidth = imageSpecHeight;
          imageHeight = imageSpecHeight;
        }
      }
    }

    this.setMeasuredDimension(imageWidth, imageHeight);
  }

  /**
   * Called from layout when this view should assign a size and position to each of its children.
   *
   * @param changed this is a new size or position for this view
   * @param left    left position, in pixels
   * @param top     top position, in pixels
   * @param right   right position, in pixels
   * @param bottom  bottom position, in pixels
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Layout is always recomputed here, because the view size may have changed even when no image
    // data did.
    this.computeLayout(true);
  }

  /**
   * Implement this to do your drawing.
   *
   * @param canvas the canvas on which the background will be drawn
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // compute layout only once changed
    if (this.layout.dirty) {
      this.computeLayout(false);
    }

    // layout fitted?
    if (this.layout.fitted) {
      if (!this.renderBuffer.matchesSize(this.layout.viewWidth, this.layout.viewHeight)) {
        // ensure render buffer
        this.renderBuffer.ensureBuffer(this.layout.viewWidth, this.layout.viewHeight, true);
        // A reused buffer may be larger than the view and still hold the previous frame, so it is
        // cleared before painting.
        this.renderBuffer.bitmap.eraseColor(Color.TRANSPARENT);

        // draw background
        this.renderBuffer.dstRect.right = this.layout.viewWidth;
        this.renderBuffer.dstRect.bottom = this.layout.viewHeight;
        this.renderBuffer.canvas.drawRect(this.renderBuffer.dstRect, this.renderBuffer.backgroundPaint);

        // draw using dest hints
        if ((this.image != null) && this.layout.computed
          ) {
          // srcRect and dstRect come from computeImageLayout and are only valid when computed is
          // true; with a missing or zero image size only the background is painted.
          this.renderBuffer.canvas.drawBitmap(this.image, this.layout.srcRect, this.layout.dstRect, this.renderBuffer.imagePaint);
        }

        // remember drawn size
        this.renderBuffer.srcSize.set(this.layout.viewWidth, this.layout.viewHeight);
      }

      // draw buffer
      this.renderBuffer.drawTo(canvas);
    }
  }

  /**
   * Initalizes view attributes.
   *
   * @param context      The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs        The attributes of the XML tag that is inflating the view.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    if (attrs != null) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewContentImage);

      try {
        // content background color
        this.setContentBackgroundColor(
          ta.getColor(
            0,
            this.appearance.backColor));

        // scale mode index
        int index = ta.getInt(1, 0);

        ScaleMode[] values = ScaleMode.values();

        // Out-of-range scale mode indices from XML are ignored and the current mode is kept.
        if ((index >= 0) && (index < values.length)) {
          this.setScaleMode(values[index]);
        }
      } finally {
        if (ta != null) {
          ta.recycle();
        }
      }
    }
  }

  private void resetLayout() {
    this.requestLayout();
    this.layout.dirty = true;

    this.renderBuffer.resetSrcSize();
    ViewCompat.postInvalidateOnAnimation(this);
  }

  /**
   * The loaded bitmap size takes precedence over the content's declared size; 0 means the size is
   * unknown.
   */
  private int getImageWidthEffective() {
    return (this.image != null)
           ? this.image.getWidth()
           : ((this.content != null)
              ? this.content.width
              : 0);
  }

  //~--- get methods --------------------------------------------------------

  private int getImageHeightEffective() {
    return (this.image != null)
           ? this.image.getHeight()
           : ((this.content != null)
              ? this.content.height
              : 0);
  }

  //~--- methods ------------------------------------------------------------

  private void computeLayout(boolean force) {
    if (force || this.layout.dirty) {
      // determine geometry
      this.layout.viewWidth = this.getWidth();
      this.layout.viewHeight = this.getHeight();

      // get image geometry based on image or content
      int imageWidth = this.getImageWidthEffective();
      int imageHeight = this.getImageHeightEffective();

      // do the layout
      computeImageLayout(this.layout, this.scaleMode, imageWidth, imageHeight, this.appearance);
    }
  }

  public static void computeImageLayout(ImageLayout layout, ScaleMode scaleMode, int imageWidth, int imageHeight, Appearance appearance) {
    layout.fitted = false;
    layout.computed = false;
    layout.dirty = false;

    // small layout cannot be drawn correctly
    if ((layout.viewWidth < appearance.cornerRadius) || (layout.viewHeight < appearance.cornerRadius
      )) {
      return;
    }

    layout.fitted = true;

    // image size not available
    if ((imageWidth <= 0) || (imageHeight <= 0)) {
      return;
    }

    // resolve scaling mode
    layout.scaleMode = (scaleMode != null)
                       ? scaleMode
                       : ScaleMode.values()[0];

    // correct scale
    if ((layout.viewWidth <= 16) && (layout.viewHeight <= 16)) {
      layout.scaleMode = ScaleMode.THUBMNAIL;
    }

    layout.cropped = false;

    // calculate stuff size
    if (layout.scaleMode == ScaleMode.PREVIEW) {
      // Width the image would take if scaled to the full view height, e.g. a 200x100 image in a
      // 300x120 view gives 240, which fits, so it is centred horizontally.
      float h = (float) imageWidth * layout.viewHeight / imageHeight;

      if (h > layout.viewWidth) {
        h = (float) imageHeight * layout.viewWidth / imageWidth;
        // When the fitted strip would be 16 pixels or thinner, the destination is held at 16
        // pixels, or the view size if smaller, and the source is cropped to that aspect instead.
        if (h <= 16) {
          float vCapped = Math.min(16, layout.viewHeight);
          int hAdjust = RoundType.ROUND.apply((float) layout.viewWidth * imageHeight / vCapped);

          layout.dstRect.left = 0;
          layout.dstRect.right = layout.viewWidth;
          layout.dstRect.top = (layout.viewHeight - vCapped) / 2;
          layout.dstRect.bottom = layout.dstRect.top + vCapped;

          layout.srcRect.left = (imageWidth - hAdjust) / 2;
          layout.srcRect.right = layout.srcRect.left + hAdjust;
          layout.srcRect.top = 0;
          layout.srcRect.bottom = imageHeight;

          layout.cropped = true;
        } else {
          layout.dstRect.left = 0;
          layout.dstRect.right = layout.viewWidth;
          layout.dstRect.top = (layout.viewHeight - h) / 2;
          layout.dstRect.bottom = layout.dstRect.top + h;

          layout.srcRect.set(0, 0, imageWidth, imageHeight);
        }
      } else {
        if (h <= 16) {
          float hCapped = Math.min(16, layout.viewWidth);
          int vAdjust = RoundType.ROUND.apply((float) layout.viewHeight * imageWidth / hCapped);

          layout.dstRect.left = (layout.viewWidth - hCapped) / 2;
          layout.dstRect.right = layout.dstRect.left + hCapped;
          layout.dstRect.top = 0;
          layout.dstRect.bottom = layout.viewHeight;

          layout.srcRect.left = 0;
          layout.srcRect.right = imageWidth;
          layout.srcRect.top = (imageHeight - vAdjust) / 2;
          layout.srcRect.bottom = layout.srcRect.top + vAdjust;

          layout.cropped = true;
        } else {
          layout.dstRect.left = (layout.viewWidth - h) / 2;
          layout.dstRect.right = layout.dstRect.left + h;
          layout.dstRect.top = 0;
          layout.dstRect.bottom = layout.viewHeight;

          layout.srcRect.set(0, 0, imageWidth, imageHeight);
        }
      }
    } else {
      // The thumbnail fills the whole view and takes the largest centred source area with the
      // view's aspect, e.g. a 200x100 image in a 50x50 view uses ki 2 and the source 50..150 by
      // 0..100.
      float ki = Math.min(
        (float) imageWidth / layout.viewWidth,
        (float) imageHeight / layout.viewHeight);
      int h = RoundType.ROUND.apply(ki * layout.viewWidth);
      int v = RoundType.ROUND.apply(ki * layout.viewHeight);

      layout.dstRect.set(0, 0, layout.viewWidth, layout.viewHeight);

      layout.srcRect.left = (imageWidth - h) / 2;
      layout.srcRect.right = layout.srcRect.left + h;
      layout.srcRect.top = (imageHeight - v) / 2;
      layout.srcRect.bottom = layout.srcRect.top + v;

      layout.cropped = true;
    }

    layout.computed = true;
  }

  //~--- inner classes ------------------------------------------------------

  /**
   * Scale modes for image.
   */
  public enum ScaleMode {
    /**
     * Preview image, scaled to maximum possible size
     */
    PREVIEW,

    /**
     * Thumbnail image, scaled, cropped or scaled with cropping.
     */
    THUBMNAIL,

    ;
  }

  /**
   * View image appearance.
   */
  public static class Appearance {
    /**
     * Image container corner radius.
     */
    public final float cornerRadius;

    /**
     * Back color.
     */
    public final int backColor;

    //~--- constructors -----------------------------------------------------

    /**
     * Builds appearance from resources.
     *
     * @param resources context resources.
     */
    public Appearance(Resources resources) {
      this.cornerRadius = resources.getDimension(
        R.dimen.bubble_corner_radius);
      this.backColor = resources.getColor(R.color.tag_image_back);
    }
  }

  /**
   * Image layout.
   */
  public static class ImageLayout {
    /**
     * View is large enough to be drawn.
     */
    public boolean      fitted;

    /**
     * Layout is computed, otherwise dont even try to draw image.
     */
    public boolean      computed;

    /**
     * Layout is changed, must be recomputed.
     */
    public boolean      dirty = true;

    /**
     * Width of view.
     */
    public int          viewWidth;

    /**
     * Height of view.
     */
    public int          viewHeight;

    /**
     * Source image is cropped.
     */
    public boolean      cropped;

    /**
     * Image scale mode.
     */
    public ScaleMode    scaleMode;

    /**
     * Source rectangle.
     */
    public final Rect   srcRect = new Rect();

    /**
     * Destination rectangle.
     */
    public final RectF  dstRect = new RectF();

    //~--- methods ----------------------------------------------------------

    @Override
    public String toString() {
      return "{h.a:" + this.fitted
             + ", v:" + this.computed
             + ", ch:" + this.dirty
             + ", w:" + this.viewWidth
             + ", h:" + this.viewHeight
             + ", r.src:" + this.srcRect
             + ", r.dst:" + this.dstRect
             + ", crop:" + this.cropped
             + ", scale:" + this.scaleMode
             + '}';
    }
  }

  //~--- inner classes ------------------------------------------------------

  /**
   * Rendering buffer holding the background and the scaled content image.
   */
  private static class RenderBuffer {
    /**
     * Buffer.
     */
    private Bitmap        bitmap;

    /**
     * Canvas.
     */
    private Canvas        canvas;

    /**
     * Paint for image.
     */
    public final Paint    imagePaint      = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Background paint.
     */
    public final Paint    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Paint for mask.
     */
    public final Paint    maskPaint;

    /**
     * Destination rectangle.
     */
    public final RectF    dstRect;

    /**
     * Source size.
     */
    private final Point   srcSize;

    /**
     * Drawn area in buffer, starting at its top-left corner.
     */
    private final Rect    srcRect;

    //~--- constructors -----------------------------------------------------

    /**
     * Creates render buffer with appearance of view.
     *
     * @param appearance view's appearance.
     */
    public RenderBuffer(Appearance appearance) {
      this.backgroundPaint.setColor(appearance.backColor);
      this.backgroundPaint.setStyle(Paint.Style.FILL);

      // view size
      this.srcSize = new Point();

      // source rect in buffer
      this.srcRect = new Rect();

      // destination rect in buffer
      this.dstRect = new RectF();

      // create mask
      this.maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    //~--- methods ----------------------------------------------------------

    /**
     * Ensure buffer will hold image and drawables.
     *
     * @param width    width of buffer.
     * @param height   height of buffer.
     * @param pressure create a canvas for the buffer if missing.
     */
    public void ensureBuffer(int width, int height, boolean pressure) {
      if ((width > 0) && (height > 0)) {
        if (this.bitmap != null) {
          // The bitmap is only replaced when it is too small; a larger bitmap is kept and only its
          // top-left part is drawn.
          if ((width > this.bitmap.getWidth()) || (height > this.bitmap.getHeight())) {
            this.canvas = null;
            this.bitmap.recycle();
            this.bitmap = null;
            // A recycled bitmap must not be matched again, so the drawn size is cleared with it.
            this.srcSize.set(0, 0);
          }
        }

        if (this.bitmap == null) {
          // Sizes are rounded up to a multiple of 16 so small size changes reuse the same bitmap,
          // e.g. 100x37 allocates 112x48.
          width = ((width + 16 - 1) / 16) * 16;
          height = ((height + 16 - 1) / 16) * 16;
          this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
      } else {
        // With a zero or negative size no bitmap is allocated and no canvas is created.
        pressure = false;
      }

      if (pressure && (this.canvas == null)) {
        this.canvas = new Canvas(this.bitmap);
      }
    }

    /**
     * Reset source buffer size so layout will be completely redrawn if needed.
     */
    public void resetSrcSize() {
      this.srcSize.set(0, 0);
    }

    /**
     * Flag will tell you if buffer matches required size so redrawing can be skipped.
     *
     * @param w requested width
     * @param h requested height
     * @return true if buffer exists and matches the size.
     */
    public boolean matchesSize(int w, int h) {
      return (this.bitmap != null) && (this.srcSize.x == w) && (this.srcSize.y == h);
    }

    /**
     * Draws buffer to a canvas.
     *
     * @param dstCanvas canvas to draw onto
     */
    public void drawTo(Canvas dstCanvas) {
      // Only the drawn part of the buffer is copied, at the same coordinates, so any rounding
      // margin is never shown.
      this.srcRect.right = this.srcSize.x;
      this.srcRect.bottom = this.srcSize.y;

      dstCanvas.drawBitmap(this.bitmap, this.srcRect, this.srcRect, this.imagePaint
      );
    }
  }
}
