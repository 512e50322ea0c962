/*
 * Forwards a click on an item header to the photo listener. Clicks are ignored when no listener is
 * set or the view maps to no item.
 */
package com.raldator.android.views;

import android.view.View;

class ViewListFlickrPhotosClickListener implements View.OnClickListener {
  final ViewListFlickrPhotos photos;

  ViewListFlickrPhotosClickListener(ViewListFlickrPhotos photos) {
    this.photos = photos;
  }

  @Override
  public void onClick(View v) {
    if (photos.photoListener == null) {
      return;
    }

    ViewListObjects.Item item = photos.getItemForView(v);

    if (item == null) {
      return;
    }

    // The cast requires every item mapped to these views to be a photo holder.
    photos.photoListener.onItemHeaderClicked((ViewListFlickrPhotos.FlickrPhotoHolder) item);
  }
}
