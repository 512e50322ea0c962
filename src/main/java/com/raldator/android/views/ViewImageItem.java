/*
 * Card view for one image list entry. It keeps the bitmap it was given and forwards it to a child
 * image view, and looks up its header and license text children by resource id; these lookups
 * return null when the ids are absent from the inflated layout.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;

public class ViewImageItem extends CardView {

    private Bitmap image;

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
    }

    public ViewImageItem(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public ViewImageItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewImageItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ViewContentImage getViewImage() {
        return (ViewContentImage) findViewById(R.id.imagelist_item_image);
    }

    public View getViewHeader() {
        return findViewById(R.id.imagelist_item_header);
    }

    private TextView getViewLicense() {
        return (TextView) findViewById(R.id.imagelist_item_license);
    }

    public boolean hasImage() {
        return image != null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        // Setting the same bitmap again does nothing. The field keeps even the shared placeholder,
        // so hasImage is true for it, while the child view gets null for it.
        if (this.image != image) {
            this.image = image;

            // the shared placeholder bitmap is shown as no image
            if (image == AppConstants.EMPTY_BITMAP) {
                image = null;
            }

            final ViewContentImage imageView = getViewImage();
            if (image == null) {
                imageView.setImage(null);
            } else {
                imageView.setImage(image);
            }
        }
    }

    public void setLicenseIconText(final String iconText) {
        getViewLicense().setText(iconText);
    }
}
