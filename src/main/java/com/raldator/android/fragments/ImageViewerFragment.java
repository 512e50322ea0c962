/*
 * Shows one image chosen by ParamsViewerImage. On activation, setParams records the uri and remote
 * flag and shows a cached thumbnail if one exists. scheduleGettingImage then asks the data
 * provider for the full bitmap, from the network or from the local file cache, passing an
 * ImageLoadListener that feeds each response back to setImage. While imageRequest is non-null a
 * load is treated as outstanding; the listener or stopAllTasks clears it. The viewer's view state
 * is captured on deactivation, saved with uri and remote in the instance bundle, and reapplied
 * whenever an image is set.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.ViewImageViewer;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

public class ImageViewerFragment extends BaseFragment
{
	/**
	 * Prefixing with the class name keeps these keys apart from other entries in the same bundle.
	 */
	private static final String stateKeyPrefix = ImageViewerFragment.class.getName() + "#";
	private static final String keyUri = stateKeyPrefix + "uri";
	private static final String keyRemote = stateKeyPrefix + "remote";
	private static final String keyViewerState = stateKeyPrefix + "viewer_state";

	public ImageViewerFragment()
	{
		super(false);
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
	}

	private String uri;
	/**
	 * Copied from params.hasThumbnail; true selects getBitmapFromNetwork, false selects
	 * getFileCacheLocalItemBitmap.
	 */
	public boolean remote;
	private Parcelable viewerState;
	/**
	 * Identity is compared in scheduleGettingImage, so a viewer showing only this thumbnail still
	 * starts the full load.
	 */
	private Bitmap shownThumbnail;

	private final ErrorPaneView statePane = new ErrorPaneView();

	/**
	 * Package-visible so ImageLoadListener can null it when loading completes.
	 */
	Action imageRequest;

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		actionBar.setTitleRes(R.string.screen_image_viewer_title);
		// Without a saved bundle, uri stays null, remote false and viewerState null until
		// setParams supplies values.
		if (savedState != null)
		{
			uri = savedState.getString(keyUri);
			remote = savedState.getBoolean(keyRemote);
		}
		if (savedState != null)
		{
			viewerState = savedState.getParcelable(keyViewerState);
		}
		TLALogger.debug("FragmentImageViewer::onCreate: uri[" + uri + "] r=" + remote);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		return registerView(inflater.inflate(R.layout.fragment_image_viewer, container, false));
	}

	@Override
	public void onViewCreated(View view, Bundle savedState)
	{
		super.onViewCreated(view, savedState);
		statePane.attach(view.findViewById(R.id.pane_error));
		statePane.getRetryButton().setVisibility(View.GONE);
	}

	@Override
	public void onActivate(Class oldClass, Object oldArgs)
	{
		super.onActivate(oldClass, oldArgs);
		// Other argument types keep the current uri, for example one restored from the bundle, and
		// just request its image again.
		if (oldArgs instanceof ParamsViewerImage)
			setParams((ParamsViewerImage) oldArgs);
		scheduleGettingImage();
	}

	@Override
	public void onDeactivate(Class newClass)
	{
		// Stored here so onSaveInstanceState can persist it and setImage can reapply it when the
		// fragment returns.
		viewerState = getImageView().saveViewState();
		super.onDeactivate(newClass);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(keyUri, uri);
		outState.putBoolean(keyRemote, remote);
		outState.putParcelable(keyViewerState, viewerState);
	}

	@Override
	public void onDestroyView()
	{
		statePane.detach();
		super.onDestroyView();
	}

	@Override
	protected void stopAllTasks()
	{
		// Nulling the field afterwards lets a later scheduleGettingImage start a new load instead
		// of logging "in progress".
		if (imageRequest != null)
		{
			imageRequest.run();
			imageRequest = null;
		}
		super.stopAllTasks();
	}

	private ViewImageViewer getImageView()
	{
		return (ViewImageViewer) findChildView(R.id.imageview);
	}

	private boolean isLoading()
	{
		// A visible thumbnail counts as not loading, so the progress message is hidden while it is
		// shown.
		return getImageView().getImageMain() == null && imageRequest != null;
	}

	final void refreshProgress()
	{
		final boolean some;
		final int msgId;
		if (isLoading())
		{
			some = true;
			msgId = R.string.progress_loading_data;
		}
		else
		{
			some = false;
			msgId = 0;
		}

		// Outside loading, the progress is hidden.
		if (some)
		{
			setProgressMessage(getString(msgId), some);
		}
		else
			hideProgress();
	}

	final void hidePane()
	{
		if (isLoading())
		{
			// the pane is hidden in either case
		}
		statePane.getErrorPane().setVisibility(View.GONE);
	}

	private void setParams(ParamsViewerImage params)
	{
		// Invalid params are logged and ignored; an unchanged uri and flag keep the current image
		// and view state; anything else resets and reloads.
		if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0))
			TLALogger.debug("FragmentImageViewer::setParams: invalid value");
		else if (TextUtils.equals(params.uri, uri) && remote == params.hasThumbnail)
			TLALogger.debug("FragmentImageViewer::setParams: no change");
		else
		{
			TLALogger.debug("FragmentImageViewer::setParams: new[" + params + "]");
			uri = params.uri;
			remote = params.hasThumbnail;

			// The old request is stopped first so scheduleGettingImage does not find one pending
			// and skip the new uri.
			stopAllTasks();

			// The previous image's view state must not be applied to the new image.
			viewerState = null;

			Bitmap thumbnail = null;
			// A missing uri, a missing or incomplete cache entry, or EMPTY_BITMAP all leave
			// thumbnail null, which clears the viewer.
			if (CommonUtils.isEmpty(params.thumbnailUri))
				TLALogger.debug("FragmentImageViewer::setParams: no thumbnail uri");
			else
			{
				Response cached = getApp().getDataProvider().getSyncState().get(params.thumbnailUri);
				if (cached == null)
					TLALogger.debug("FragmentImageViewer::setParams: no thumbnail in cache");
				else
				{
					Response thumbnailResponse = Response.castTo(Bitmap.class, cached);
					if (!Response.isComplete(thumbnailResponse))
						TLALogger.debug("FragmentImageViewer::setParams: thumbnail in cache is not an image");
					else if (thumbnailResponse.payload == AppConstants.EMPTY_BITMAP)
						TLALogger.debug("FragmentImageViewer::setParams: thumbnail in cache is missed image");
					else
						thumbnail = (Bitmap) thumbnailResponse.payload;
				}
			}

			getImageView().setImageMain(thumbnail);
			shownThumbnail = thumbnail;
		}
	}

	private void scheduleGettingImage()
	{
		// Conditions are checked in order; an image other than the thumbnail only gets its view
		// state restored.
		if (imageRequest != null)
			TLALogger.debug("FragmentImageViewer::scheduleGettingImage: in progress");
		else if (TextUtils.isEmpty(uri))
			TLALogger.debug("FragmentImageViewer::scheduleGettingImage: no uri to image");
		else if (getImageView().getImageMain() != null && getImageView().getImageMain() != shownThumbnail)
		{
			TLALogger.debug("FragmentImageViewer::scheduleGettingImage: already loaded");
			getImageView().restoreViewState(viewerState);
		}
		else
		{
			ImageLoadListener listener = new ImageLoadListener(this);

			LoadResult result;
			if (remote)
				result = getApp().getDataProvider().getBitmapFromNetwork(uri, listener);
			else
				result = getApp().getDataProvider().getFileCacheLocalItemBitmap(uri, listener);

			// The immediate response is shown at once; without a complete bitmap it sets the
			// viewer to null, replacing any thumbnail.
			setImage(result.response);
			imageRequest = result.request;

			// Progress is refreshed after imageRequest is stored, so isLoading sees the pending
			// request.
			refreshProgress();
			hidePane();
		}
	}

	/**
	 * Runs both directly and for every listener callback; an incomplete response or EMPTY_BITMAP
	 * shows no image, and the saved view state is applied afterwards.
	 */
	final void setImage(Response response)
	{
		Bitmap bmp = null;
		Response imageResponse = Response.castTo(Bitmap.class, response);
		if (!Response.isComplete(imageResponse))
			TLALogger.debug("FragmentImageViewer::setImage: no data");
		else if (imageResponse.payload == AppConstants.EMPTY_BITMAP)
			TLALogger.debug("FragmentImageViewer::setImage: not found");
		else
			bmp = (Bitmap) imageResponse.payload;

		getImageView().setImageMain(bmp);
		getImageView().restoreViewState(viewerState);
	}
}
