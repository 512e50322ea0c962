/*
 * Draws a hint card over a faded background, holding an image, a title, a message and a button,
 * and opens a stored URI when the message is tapped. Theme reads colours and dimensions from
 * resources, Paints builds drawing paints from them, and TextLayout turns the measured view size
 * into the space the card may use. Callers set the title, message, button text, image and URI
 * first. doLayout then computes every rectangle from those inputs and sets laidOut, which onDraw
 * checks before drawing anything beyond the fade. In dialog mode onLayout runs doLayout on each
 * layout pass; otherwise prepareEnd runs it.
 */
package com.raldator.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.AppFont;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

public class ViewHintUpgradeNews extends ViewHintGeneric {
    /**
     * Built in every constructor from the hosting activity's application, so the view's context
     * must be an ActivityBase or the cast throws ClassCastException.
     */
    public final Theme theme;
    public final Paints paints;
    public final TextLayout textLayout;

    /**
     * Each stays null until its setter gets non-empty text, and doLayout refuses to lay out while
     * any of the three is null.
     */
    private ItemText title;
    private ItemText message;
    private ItemText button;
    /**
     * Target opened by a tap on the message; while it is null the message does not act as a link.
     */
    private String uri;

    private Bitmap image;
    /**
     * Pixel size of the current image, cached by setImage; both parts are positive whenever an
     * image has been accepted.
     */
    private final Point imageSize = new Point();

    /**
     * Outer card rectangle including the border; content is this rectangle inset by
     * theme.frameRect on each side.
     */
    private final RectF frame = new RectF();
    private final RectF content = new RectF();

    /**
     * imageArea is the slot reserved for the image, imageSource covers the whole bitmap and
     * imageDest is where the scaled bitmap lands inside the slot.
     */
    private final RectF imageArea = new RectF();
    private final Rect imageSource = new Rect();
    private final RectF imageDest = new RectF();

    /**
     * Button background, and the only region isTouchInside accepts.
     */
    private final RectF buttonRect = new RectF();

    /**
     * Cleared at the start of every doLayout and set only when all rectangles were computed, so a
     * failed pass hides the card but keeps the fade.
     */
    private boolean laidOut;
    private final TouchTracker touch = new TouchTracker();

    public ViewHintUpgradeNews(final Context context) {
        super(context);
        theme = new Theme(((ActivityBase) getContext()).getTLAApplication());
        paints = new Paints(theme);
        textLayout = new TextLayout(theme);
        init(context, null, 0);
    }

    public ViewHintUpgradeNews(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        theme = new Theme(((ActivityBase) getContext()).getTLAApplication());
        paints = new Paints(theme);
        textLayout = new TextLayout(theme);
        init(context, attrs, 0);
    }

    public ViewHintUpgradeNews(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        theme = new Theme(((ActivityBase) getContext()).getTLAApplication());
        paints = new Paints(theme);
        textLayout = new TextLayout(theme);
        init(context, attrs, defStyle);
    }

    /**
     * Holds the measured view size and derives the card's available space: bounds is the view
     * minus the outer pad, contentSize is its size and innerSize is that size minus the frame
     * border. viewSize must be set before layout is called.
     */
    public static class TextLayout {
        public final Theme theme;
        public final PointF viewSize = new PointF();
        public final RectF bounds = new RectF();
        public final PointF contentSize = new PointF();
        public final PointF innerSize = new PointF();

        public TextLayout(final Theme theme) {
            this.theme = theme;
        }

        /**
         * With a 1080x1920 view, pad 16 and frame width 4, bounds is 16,16 to 1064,1904,
         * contentSize is 1048x1888 and innerSize is 1040x1880. It returns false if either inner
         * side is zero or negative.
         */
        public boolean layout() {
            bounds.set(theme.outerRect.left, theme.outerRect.top,
                viewSize.x - theme.outerRect.right, viewSize.y - theme.outerRect.bottom);
            contentSize.set(bounds.width(), bounds.height());
            innerSize.set(contentSize.x - theme.frameRect.left - theme.frameRect.right,
                contentSize.y - theme.frameRect.top - theme.frameRect.bottom);

            return innerSize.x > 0.0f && innerSize.y > 0.0f;
        }
    }

    @Override
    public boolean prepareEnd() {
        boolean result = false;

        // The || short-circuits, so in dialog mode this reports success without laying out,
        // because there onLayout runs doLayout; otherwise doLayout runs against the viewSize
        // stored by the last onLayout.
        if (isForDialog() || doLayout()) {
            result = true;
        } else {
            TLALogger.debug("ViewHintUpgradeNews::prepareEnd: doLayout failed");
        }

        return result;
    }

    /**
     * Values read from resources once per view. outerRect and frameRect use one value on all four
     * sides; paddingRect has the horizontal pad on left and right, no top and a separate bottom
     * pad.
     */
    public static class Theme {
        public final int fadeColor;

        public final int frameColor;
        public final int backColor;

        public final Typeface typeface;

        public final int titleColor;
        public final float titleSize;
        public final float titlePadTop;

        public final int messageColor;
        public final float messageSize;
        public final float messagePadTop;

        public final int buttonTextColor;
        public final float buttonTextSize;
        public final float buttonPadHorz;

        public final int buttonBackColor;
        public final float buttonHeight;
        public final float buttonPadTop;

        public final RectF outerRect;
        public final RectF frameRect;
        public final RectF paddingRect;

        public Theme(final TLAApplication application) {
            final Resources resources = application.getResources();

            fadeColor = resources.getColor(R.color.hint_fade);

            frameColor = resources.getColor(R.color.hint_news_frame);
            backColor = resources.getColor(R.color.hint_news_back);

            typeface = application.getAppFont(AppFont.NORMAL);

            titleColor = resources.getColor(R.color.hint_news_title);
            titleSize = resources.getDimension(R.dimen.hint_news_title_text_size);
            titlePadTop = resources.getDimension(R.dimen.hint_news_title_pad_top);

            messageColor = resources.getColor(R.color.hint_news_msg);
            messageSize = resources.getDimension(R.dimen.hint_news_msg_text_size);
            messagePadTop = resources.getDimension(R.dimen.hint_news_msg_pad_top);

            buttonTextColor = resources.getColor(R.color.hint_news_btn_text);
            buttonTextSize = resources.getDimension(R.dimen.hint_news_btn_text_size);
            buttonPadHorz = resources.getDimension(R.dimen.hint_news_btn_text_pad_horz);

            buttonBackColor = resources.getColor(R.color.hint_news_btn_back);
            buttonHeight = resources.getDimension(R.dimen.hint_news_btn_height);
            buttonPadTop = resources.getDimension(R.dimen.hint_news_btn_pad_top);

            final float pad = resources.getDimension(R.dimen.hint_back_rect_outer_pad);
            outerRect = new RectF(pad, pad, pad, pad);
            final float fw = resources.getDimension(R.dimen.hint_news_frame_width);
            frameRect = new RectF(fw, fw, fw, fw);
            final float padHorz = resources.getDimension(R.dimen.hint_news_pad_horz);
            paddingRect = new RectF(padHorz, 0.0f, padHorz,
                resources.getDimension(R.dimen.hint_news_pad_bottom));
        }
    }

    /**
     * One fill paint per shape and one TextPaint per text role, each taking its colour and size
     * from Theme; imagePaint has no colour and only serves drawBitmap.
     */
    public static class Paints {
        public final Paint fadePaint;

        public final Paint framePaint;
        public final Paint backPaint;

        public final Paint buttonPaint;

        public final TextPaint titlePaint;
        public final TextPaint messagePaint;
        public final TextPaint buttonTextPaint;

        public final Paint imagePaint;

        public Paints(final Theme theme) {
            fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            fadePaint.setColor(theme.fadeColor);
            fadePaint.setStyle(Paint.Style.FILL);

            framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            framePaint.setColor(theme.frameColor);
            framePaint.setStyle(Paint.Style.FILL);

            backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            backPaint.setColor(theme.backColor);
            backPaint.setStyle(Paint.Style.FILL);

            buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            buttonPaint.setColor(theme.buttonBackColor);
            buttonPaint.setStyle(Paint.Style.FILL);

            titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG |
                Paint.SUBPIXEL_TEXT_FLAG);
            titlePaint.setColor(theme.titleColor);
            titlePaint.setTextSize(theme.titleSize);

            messagePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG |
                Paint.SUBPIXEL_TEXT_FLAG);
            messagePaint.setColor(theme.messageColor);
            messagePaint.setTextSize(theme.messageSize);

            buttonTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG |
                Paint.SUBPIXEL_TEXT_FLAG);
            buttonTextPaint.setColor(theme.buttonTextColor);
            buttonTextPaint.setTextSize(theme.buttonTextSize);

            imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
    }

    /**
     * Null or empty text is rejected and leaves any earlier title in place; the result reports
     * whether the text was stored. setMessage and setButtonText follow the same rule.
     */
    public final boolean setTitle(final String title) {
        boolean result = false;
        if (!TextUtils.isEmpty(title)) {
            this.title = new ItemText(title);
            result = true;
        }
        return result;
    }

    public final boolean setMessage(final CharSequence message) {
        boolean result = false;
        if (!TextUtils.isEmpty(message)) {
            this.message = new ItemText(message);
            result = true;
        }
        return result;
    }

    /**
     * Stored without checks; openUri tests and parses it only when the message is tapped.
     */
    public final void setUriMsg(final String uri) {
        this.uri = uri;
    }

    public final boolean setButtonText(final String buttonText) {
        boolean result = false;
        if (!TextUtils.isEmpty(buttonText)) {
            this.button = new ItemText(buttonText);
            result = true;
        }
        return result;
    }

    /**
     * Rejects null and zero-sized bitmaps, keeping the previous image. The bitmap is held by
     * reference and later drawn scaled into imageDest.
     */
    public final boolean setImage(final Bitmap image) {
        boolean result = false;
        if (image != null) {
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            if (imageWidth > 0 && imageHeight > 0) {
                this.image = image;
                this.imageSize.set(imageWidth, imageHeight);
                result = true;
            }
        }
        return result;
    }

    /**
     * Works in two passes. The first measures title, message and button at the full content width
     * to learn their natural sizes and to choose the frame width and image size. The second
     * measures the texts again at the chosen text width and places every rectangle. Each failure
     * is logged and returns false with laidOut still cleared.
     */
    private boolean doLayout() {
        laidOut = false;

        if (!textLayout.layout()) {
            TLALogger.debug("ViewHintUpgradeNews::doLayout: calc failed");
        } else if (title == null) {
            TLALogger.debug("ViewHintUpgradeNews::doLayout: no title text");
        } else if (message == null) {
            TLALogger.debug("ViewHintUpgradeNews::doLayout: no message text");
        } else if (button == null) {
            TLALogger.debug("ViewHintUpgradeNews::doLayout: no button text");
        } else if (image == null) {
            TLALogger.debug("ViewHintUpgradeNews::doLayout: no image");
        } else {
            final float layoutWidth = textLayout.innerSize.x;
            final float layoutHeight = textLayout.innerSize.y;

            // The card is landscape when the inner space is wider than tall: 1880x1040 gives
            // landscape, 1040x1880 gives portrait.
            final boolean landscape = layoutWidth > layoutHeight;
            TLALogger.debug("ViewHintUpgradeNews::doLayout: landscape=" + landscape);

            // Subtracts the outer pad again from the inner width, so with inner width 1040 and pad
            // 16 the text is measured at 1008.
            final float contentWidth = layoutWidth - theme.outerRect.left - theme.outerRect.right;
            if (contentWidth <= 0.0f) {
                TLALogger.debug("ViewHintUpgradeNews::doLayout: too narrow content area");
            } else if (!title.calcLayout(paints.titlePaint, contentWidth)) {
                TLALogger.debug("ViewHintUpgradeNews::doLayout: title layout failed");
            } else if (!message.calcLayout(paints.messagePaint, contentWidth)) {
                TLALogger.debug("ViewHintUpgradeNews::doLayout: message layout failed");
            } else {
                // Leaves buttonPadHorz free on each side of the button label.
                final float buttonTextWidth = contentWidth - 2.0f * theme.buttonPadHorz;
                if (buttonTextWidth <= 0.0f) {
                    TLALogger.debug("ViewHintUpgradeNews::doLayout: too narrow button text area");
                } else if (!button.calcLayout(paints.buttonTextPaint, buttonTextWidth)) {
                    TLALogger.debug("ViewHintUpgradeNews::doLayout: button text layout failed");
                } else {
                    // Compact text width is the wider of the title and the padded button; the
                    // message is counted only in textAreaWidth. With title 400, label 200,
                    // buttonPadHorz 24 and message 700, the compact width is 400 and textAreaWidth
                    // is 700.
                    final float contentPortraitWidth =
                        Math.max(title.size.x, button.size.x + 2.0f * theme.buttonPadHorz);
                    float textAreaWidth = Math.max(contentPortraitWidth, message.size.x);

                    // Full height of the text stack below or beside the image, from the title's
                    // top pad down to the bottom padding.
                    final float textHeight =
                        theme.titlePadTop + title.size.y +
                        theme.messagePadTop + message.size.y +
                        theme.buttonPadTop + theme.buttonHeight +
                        theme.paddingRect.bottom;

                    // Starting frame width: the compact text column plus horizontal padding.
                    // Portrait may widen it; landscape recomputes it.
                    float frameRectWidth =
                        theme.paddingRect.left + contentPortraitWidth + theme.paddingRect.right;

                    float imageAreaWidth;
                    float imageAreaHeight;
                    float imageHeight;

                    if (!landscape) {
                        // portrait: image above the text, the frame may widen to fit the image
                        if (!(frameRectWidth >= layoutWidth)) {
                            final float imageHeightRes = layoutHeight - textHeight;
                            if ((imageSize.x >= frameRectWidth) && (imageSize.x <= layoutWidth) &&
                                (imageSize.y <= imageHeightRes)) {

                                frameRectWidth = imageSize.x;
                            } else if (!(imageSize.x < frameRectWidth)) {
                                frameRectWidth = Math.max(frameRectWidth,
                                    Math.min(layoutWidth / imageSize.x, imageHeightRes / imageSize.y) * imageSize.x);
                            }
                        }

                        // The portrait text column follows the final frame width; the zero image
                        // sizes are replaced in the second pass.
                        textAreaWidth = frameRectWidth - theme.paddingRect.left - theme.paddingRect.right;
                        imageAreaWidth = 0.0f;
                        imageAreaHeight = 0.0f;
                        imageHeight = 0.0f;
                    } else {
                        // landscape: image on the left, text on the right
                        final float imagePortraitWidth = layoutWidth - contentPortraitWidth - theme.paddingRect.left - theme.paddingRect.right;
                        final float imageLandscapeWidth = layoutWidth - textAreaWidth - theme.paddingRect.left - theme.paddingRect.right;
                        if (layoutHeight <= 0.0f || imagePortraitWidth <= 0.0f) {
                            TLALogger.debug("ViewHintUpgradeNews::doLayout: landscape - no place for image");
                            return laidOut;
                        }

                        // An image that fits unscaled beside the wide column keeps it. One that
                        // fits only beside the compact column narrows the text to that. Anything
                        // larger is scaled uniformly to fit beside the compact column and within
                        // the inner height: room 800x900 and a 1600x1200 image give scale min(0.5,
                        // 0.75) = 0.5, so 800x600.
                        if (imageLandscapeWidth > 0.0f && imageSize.x <= imageLandscapeWidth && imageSize.y <= layoutHeight) {
                            imageAreaWidth = imageSize.x;
                            imageHeight = imageSize.y;
                        } else if (imageSize.x <= imagePortraitWidth && imageSize.y <= layoutHeight) {
                            imageAreaWidth = imageSize.x;
                            imageHeight = imageSize.y;
                            textAreaWidth = contentPortraitWidth;
                        } else {
                            final float scale =
                                Math.min(imagePortraitWidth / imageSize.x, layoutHeight / imageSize.y);
                            imageAreaWidth = imageSize.x * scale;
                            imageHeight = scale * imageSize.y;
                            textAreaWidth = contentPortraitWidth;
                        }

                        // The card is as tall as the taller of the image and the text stack, so
                        // the shorter one gets centred.
                        frameRectWidth = imageAreaWidth + textAreaWidth + theme.paddingRect.left + theme.paddingRect.right;
                        imageAreaHeight = Math.max(imageHeight, textHeight);
                    }

                    // Measuring again at the final text width keeps line wrapping in step with the
                    // width the texts are placed in.
                    if (!title.calcLayout(paints.titlePaint, textAreaWidth)) {
                        TLALogger.debug("ViewHintUpgradeNews::doLayout: title layout failed");
                    } else if (!message.calcLayout(paints.messagePaint, textAreaWidth)) {
                        TLALogger.debug("ViewHintUpgradeNews::doLayout: message layout failed");
                    } else {
                        final float buttonTextAreaWidth = textAreaWidth - 2.0f * theme.buttonPadHorz;
                        if (!button.calcLayout(paints.buttonTextPaint, buttonTextAreaWidth)) {
                            TLALogger.debug("ViewHintUpgradeNews::doLayout: button text layout failed");
                        } else {
                            // Same stack as textHeight but without titlePadTop and using the
                            // second-pass sizes; each branch below adds titlePadTop only where it
                            // is needed.
                            final float textHeight2 =
                                title.size.y +
                                theme.messagePadTop + message.size.y +
                                theme.buttonPadTop + theme.buttonHeight +
                                theme.paddingRect.bottom;

                            final float imageWidth;
                            final float frameRectHeight;

                            if (!landscape) {
                                // Portrait: the image gets the height left after the text and the
                                // title's top pad, scaled uniformly to fit the frame width. A 900
                                // frame, 600 px left and a 1200x800 image give scale 0.75, so the
                                // image is 900x600 and the card is 600 plus the text height. The
                                // image slot spans the full frame width.
                                final float imageHeightRes = layoutHeight - textHeight2 - theme.titlePadTop;
                                final float scale =
                                    Math.min(frameRectWidth / imageSize.x, imageHeightRes / imageSize.y);
                                imageWidth = imageSize.x * scale;
                                imageAreaHeight = imageSize.y * scale;
                                frameRectHeight = theme.titlePadTop + textHeight2 + imageAreaHeight;
                                imageAreaWidth = frameRectWidth;
                                imageHeight = imageAreaHeight;
                            } else {
                                // Landscape: the image width was fixed in the first pass, and the
                                // card height is the taller of image and text.
                                imageWidth = imageAreaWidth;
                                frameRectHeight = imageAreaHeight;
                            }

                            // Adds the border so the card is centred by its outer edge.
                            final float boundsWidth = theme.frameRect.left + frameRectWidth + theme.frameRect.right;
                            final float boundsHeight = theme.frameRect.top + frameRectHeight + theme.frameRect.bottom;

                            // Centres the card in bounds: with contentSize.x 1048 and boundsWidth
                            // 908, left is 16 + 70 = 86.
                            frame.left =
                                textLayout.bounds.left +
                                (textLayout.contentSize.x - boundsWidth) / 2.0f;
                            frame.top =
                                textLayout.bounds.top +
                                (textLayout.contentSize.y - boundsHeight) / 2.0f;
                            frame.right = frame.left + boundsWidth;
                            frame.bottom = frame.top + boundsHeight;

                            content.left = frame.left + theme.frameRect.left;
                            content.top = frame.top + theme.frameRect.top;
                            content.right = frame.right - theme.frameRect.right;
                            content.bottom = frame.bottom - theme.frameRect.bottom;

                            // The image slot starts at the content's top-left corner, which puts
                            // it above the text in portrait and to its left in landscape.
                            imageArea.left = content.left;
                            imageArea.top = content.top;
                            imageArea.right = imageArea.left + imageAreaWidth;
                            imageArea.bottom = imageArea.top + imageAreaHeight;

                            // The source covers the whole bitmap, so drawBitmap scales all of it
                            // into imageDest.
                            imageSource.set(0, 0, imageSize.x, imageSize.y);

                            // The image is centred within its area. In portrait a narrower image
                            // is centred horizontally; in landscape a shorter image is centred
                            // within the taller area.
                            imageDest.left = imageArea.left + (imageAreaWidth - imageWidth) / 2.0f;
                            imageDest.top = imageArea.top + (imageAreaHeight - imageHeight) / 2.0f;
                            imageDest.right = imageDest.left + imageWidth;
                            imageDest.bottom = imageDest.top + imageHeight;

                            final float textAreaX;
                            final float textAreaY;

                            // Portrait text starts titlePadTop below the image; landscape text
                            // starts right of the image and is centred vertically within the card
                            // height.
                            if (!landscape) {
                                textAreaX = content.left + theme.paddingRect.left;
                                textAreaY = imageArea.bottom + theme.titlePadTop;
                            } else {
                                textAreaX = imageArea.right + theme.paddingRect.left;
                                textAreaY = content.top + (frameRectHeight - textHeight2) / 2.0f;
                            }

                            // Title and message are each centred horizontally in the text column,
                            // and the message sits messagePadTop below the title.
                            title.bounds.left = textAreaX +
                                (textAreaWidth - title.size.x) / 2.0f;
                            title.bounds.top = textAreaY;
                            title.bounds.right = title.bounds.left + title.size.x;
                            title.bounds.bottom = title.bounds.top + title.size.y;

                            message.bounds.left = textAreaX +
                                (textAreaWidth - message.size.x) / 2.0f;
                            message.bounds.top = title.bounds.bottom + theme.messagePadTop;
                            message.bounds.right = message.bounds.left + message.size.x;
                            message.bounds.bottom = message.bounds.top + message.size.y;

                            // The button background spans the full text column at a fixed height,
                            // buttonPadTop below the message, and its label is centred inside it.
                            buttonRect.left = textAreaX;
                            buttonRect.top = message.bounds.bottom + theme.buttonPadTop;
                            buttonRect.right = buttonRect.left + textAreaWidth;
                            buttonRect.bottom = buttonRect.top + theme.buttonHeight;

                            button.bounds.left = buttonRect.left + (buttonRect.width() - button.size.x) / 2.0f;
                            button.bounds.top = buttonRect.top + (buttonRect.height() - button.size.y) / 2.0f;
                            button.bounds.right = button.bounds.left + button.size.x;
                            button.bounds.bottom = button.bounds.top + button.size.y;

                            laidOut = true;
                        }
                    }
                }
            }
        }

        return laidOut;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Only the size is recorded here; outside dialog mode the layout itself waits for
        // prepareEnd.
        textLayout.viewSize.set(right - left, bottom - top);

        if (isForDialog() && !doLayout()) {
            TLALogger.debug("ViewHintUpgradeNews::onLayout: doLayout failed");
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The fade fills the whole canvas on every draw, so the screen dims even when layout
        // failed. Later draws cover earlier ones: the background leaves only the border of the
        // frame visible, and the button label lands on its background.
        canvas.drawColor(theme.fadeColor);

        if (laidOut) {
            canvas.drawRect(frame, paints.framePaint);

            canvas.drawRect(content, paints.backPaint);

            if (image != null) {
                canvas.drawBitmap(image, imageSource, imageDest, paints.imagePaint);
            }

            if (title != null) {
                title.draw(canvas);
            }

            if (message != null) {
                message.draw(canvas);
            }

            canvas.drawRect(buttonRect, paints.buttonPaint);

            if (button != null) {
                button.draw(canvas);
            }
        }
    }

    @Override
    protected boolean isTouchInside(final float x, final float y) {
        // Only points on the button background count as inside.
        return buttonRect.contains(x, y);
    }

    @Override
    protected boolean isTouchOnTarget(final float x, final float y) {
        return false;
    }

    private boolean isOverLink(final float x, final float y) {
        // The message bounds act as a link only while a URI is set.
        return ((uri != null) && (message != null) && message.bounds.contains(x, y));
    }

    /**
     * Opens the URI with an ACTION_VIEW intent in a new task. Parse and start failures are logged
     * and swallowed, so touch handling never sees them.
     */
    private void openUri() {
        if (CommonUtils.isEmpty(uri)) {
            TLALogger.debug("ViewHintUpgradeNews::showUri: no URI");
            return;
        }

        Uri uriObj = null;
        try {
            uriObj = Uri.parse(uri);
        } catch (final Throwable thr) {
            TLALogger.error("ViewHintUpgradeNews::showUri: Uri.parse[" + uri + "] failed", thr);
            return;
        }
        if (uriObj == null) {
            TLALogger.debug("ViewHintUpgradeNews::showUri: no parsed");
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uriObj);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                getContext().startActivity(intent);
            } catch (final Throwable thr) {
                TLALogger.error("ViewHintUpgradeNews::showUri: startActivity[" + intent + "] failed", thr);
            }
        }
    }

    /**
     * Remembers whether the current gesture began over the message link; onTouchEvent reads active
     * to route each event to start or finish.
     */
    private class TouchTracker {
        public boolean active;

        public void reset() {
            active = false;
        }

        /**
         * Plays a click and clears the gesture. The URI opens only when the release also lies over
         * the link; a cancel passes null, so nothing opens. It always returns true, so the release
         * is consumed.
         */
        public boolean finish(final MotionEvent event) {
            boolean result = true;

            TLALogger.debug("ViewHintUpgradeNews::TouchData::end: ");

            playSoundEffect(SoundEffectConstants.CLICK);

            reset();

            if (event != null) {
                if (isOverLink(event.getX(), event.getY())) {
                    openUri();
                }
            }

            return result;
        }

        /**
         * The gesture becomes active only when the press lands on the link, and the true result
         * makes the view consume it; any other press leaves the tracker inactive.
         */
        public boolean start(final MotionEvent event) {
            boolean result = false;

            if (active) {
                TLALogger.debug("ViewHintUpgradeNews::TouchData::begin: already in progress");
            } else {
                TLALogger.debug("ViewHintUpgradeNews::TouchData::begin: ");
            }

            if (isOverLink(event.getX(), event.getY())) {
                active = true;
                result = true;
            }

            if (!active) {
                reset();
            }

            return result;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        // A press on the link is consumed and arms the tracker, and the matching up or cancel goes
        // to finish. Moves, presses elsewhere and releases without an armed tracker fall through
        // to the superclass; for an unarmed release, reset only clears the flag.
        final int action = MotionEventCompat.getActionMasked(event);
        boolean handled = false;

        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            if (!touch.active) {
                touch.reset();
            } else {
                if (touch.finish(action == MotionEvent.ACTION_CANCEL ? null : event)) {
                    handled = true;
                }
            }
        } else if (!touch.active) {
            if (touch.start(event)) {
                handled = true;
            }
        }

        return handled ? handled : super.onTouchEvent(event);
    }
}
