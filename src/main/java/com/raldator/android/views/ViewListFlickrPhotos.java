/*
 * Adapts the generic object list to Flickr photos: each entry wraps one photo and is shown in a
 * ViewImageItem card. Thumbnails and license text come from the FlickrListener set through
 * setListener, which also registers it with the base list. The base list calls bindItem, loadItem,
 * setImage and setViewDetached to attach, fill and release card views.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Sender;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.flickr.TLFlickrPhoto;

public class ViewListFlickrPhotos extends ViewListObjects {
    /**
     * One listener object shared by every card header; bindItem attaches it and setViewDetached
     * removes it.
     */
    private final View.OnClickListener clickListener =
        new ViewListFlickrPhotosClickListener(this);

    /**
     * Null until setListener is called; entries and bindItem then fall back to null license text.
     */
    FlickrListener photoListener;

    private static FlickrPhotoEntry toPhotoItem(final ListItem item) {
        return (FlickrPhotoEntry) item;
    }

    private static ViewImageItem toImageItem(final View view) {
        return (ViewImageItem) view;
    }

    /**
     * List entry holding one photo; owner and view come from the base item, and view is set once
     * the entry is bound to a card.
     */
    private static class FlickrPhotoEntry extends ListItem implements FlickrPhotoHolder {
        private TLFlickrPhoto photo;

        private ViewListFlickrPhotos getPhotoList() {
            return (ViewListFlickrPhotos) owner;
        }

        private ViewImageItem getImageItem() {
            return toImageItem(view);
        }

        @Override
        public TLFlickrPhoto getPhoto() {
            return photo;
        }

        @Override
        public void setPhoto(final TLFlickrPhoto photo) {
            // Giving the same photo reference again is ignored. When the entry already has a card,
            // the license text is refreshed at once; otherwise bindItem sets it later.
            if (this.photo != photo) {
                this.photo = photo;
                if (view != null) {
                    getImageItem().setLicenseIconText(
                        getPhotoList().photoListener == null ? null :
                            getPhotoList().photoListener.getLicenseText(this.photo));
                }
            }
        }

        @Override
        public void onDetached() {
        }

        @Override
        public String identityHash() {
            return CommonUtils.describe(photo == null ? null : (Object) photo.mId);
        }
    }

    public interface FlickrListener extends Callbacks {
        LoadResult loadThumbnail(TLFlickrPhoto photo, TLThumbnailSize thumbnailSize, Sender sender);

        String getLicenseText(TLFlickrPhoto photo);

        void onItemHeaderClicked(FlickrPhotoHolder item);
    }

    public interface FlickrPhotoHolder extends Item {
        TLFlickrPhoto getPhoto();

        void setPhoto(TLFlickrPhoto photo);
    }

    public ViewListFlickrPhotos(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public ViewListFlickrPhotos(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewListFlickrPhotos(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
    }

    public void setListener(final FlickrListener listener) {
        // Keeps a typed reference for the photo callbacks and also hands the listener to the base
        // list.
        this.photoListener = listener;
        super.setListener(listener);
    }

    public FlickrPhotoHolder getPhotoItem(final int idx) {
        return (FlickrPhotoHolder) super.getItem(idx);
    }

    public FlickrPhotoHolder addPhoto(final TLFlickrPhoto photo, final int maxWidth, final int maxHeight,
                                      final int position, final int duration) {
        // The photo is set before the entry is added, while it has no card yet, so the license
        // text is filled in later by bindItem.
        final FlickrPhotoEntry item = new FlickrPhotoEntry();
        item.setPhoto(photo);

        return (FlickrPhotoHolder) addItem(item, maxWidth, maxHeight, position, duration);
    }

    @Override
    protected void setViewDetached(final View view, final boolean reload) {
        final ViewImageItem item = toImageItem(view);
        ViewUtils.setClickListenerCompat(item.getViewHeader(), (View.OnClickListener) null);
        if (reload) {
            item.setImage(null);
            item.setLicenseIconText(null);
        }
    }

    @Override
    protected void bindItem(final ListItem listItem) {
        final FlickrPhotoEntry photoItem = toPhotoItem(listItem);
        final ViewImageItem imageItem = photoItem.getImageItem();
        imageItem.setLicenseIconText(photoListener == null ? null :
            photoListener.getLicenseText(photoItem.photo));

        ViewUtils.setClickListenerCompat(imageItem.getViewHeader(), clickListener);
    }

    @Override
    protected void recycleView(final View view) {
    }

    @Override
    protected LoadResult loadItem(final ListItem listItem, final TLThumbnailSize thumbnailSize,
                                          final Sender sender) {
        // Delegates to the listener with the entry's photo; the requested size and sender pass
        // through unchanged.
        return photoListener.loadThumbnail(toPhotoItem(listItem).photo, thumbnailSize, sender);
    }

    @Override
    protected void setImage(final View view, final Bitmap bitmap, final boolean isNew) {
        // Both image setters forward only the bitmap to the card, and isNew is not used.
        toImageItem(view).setImage(bitmap);
    }

    @Override
    protected void setScaledImage(final View view, final ScaledBitmap imageData, final boolean isNew) {
        toImageItem(view).setImage(imageData.bitmap);
    }

    @Override
    protected boolean hasImage(final View view) {
        return toImageItem(view).hasImage();
    }
}
