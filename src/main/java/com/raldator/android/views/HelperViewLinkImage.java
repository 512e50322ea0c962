/*
 * Shows an image looked up by key inside the attached view, switching between empty, loading and
 * loaded child views found by id. setImageKey and onAttached go through startLoad, which asks the
 * Loader and keeps the returned cancel action in request. Both the loader's immediate response and
 * later ImageDataCallback2 deliveries pass through applyData into the ViewContentImage.
 * updateVisibility decides which child view should show and either sets visibilities outright or
 * cross-fades them, with ImageFadeEndListener applying the final state. Detaching cancels the
 * pending load and ends any running fade.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.raldator.android.common.root.AppConstants;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

/**
 * A view helper that fetches an image and animates between
 * the empty, loading and loaded views
 *
 */
public class HelperViewLinkImage extends ViewAttacher {
	private static final boolean HAS_ANIMATORS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	/**
	 * Stored even while detached, so onAttached can start loading it.
	 */
	private String imageKey;
	private boolean showLoading;
	/**
	 * When true, a hidden loaded view becomes INVISIBLE instead of GONE and keeps its layout
	 * space. ImageFadeEndListener reads it too.
	 */
	boolean keepSpace;
	/**
	 * Cancel action for the load in flight. While it is non-null and no image is shown, the
	 * loading view is the one displayed. ImageDataCallback2 clears it when a completion code
	 * arrives.
	 */
	Action request;
	/**
	 * The running fade. It is ended before every new visibility pass, so at most one fade is
	 * active.
	 */
	Animator animator;
	private Loader loader;
	private final int emptyViewId, imageViewId, loadedViewId, loadingViewId;
	
	public interface Loader {
		boolean handleLoadedBitmap(Bitmap image);
		LoadResult load(String key, Sender callback);
	}

	/**
	 * Instantiates image host helper with the required recipients
	 *
	 * @param loader         Loader fetching the images
	 * @param emptyViewId    View to be shown when no image is loaded
	 * @param imageViewId    View hosting the image itself
	 * @param loadedViewId   View to be shown when the image is loaded
	 * @param loadingViewId  View to be shown when loading is in progress
	 */
	public HelperViewLinkImage(Loader loader, int emptyViewId, int imageViewId, int loadedViewId, int loadingViewId) {
		this.loader = loader;
		this.emptyViewId = emptyViewId;
		this.imageViewId = imageViewId;
		this.loadedViewId = loadedViewId;
		this.loadingViewId = loadingViewId;
	}

	public void setKeepSpace(boolean value) {
		if (keepSpace != value) {
			keepSpace = value;
			updateVisibility(false);
		}
	}

	public String getImageKey() {
		return imageKey;
	}

	/**
	 * While detached, only the key is stored, and the loading flag and animate are ignored. While
	 * attached, a new key cancels the current load, clears the image and starts a fresh load. A
	 * change in the loading flag alone only refreshes visibility.
	 */
	public void setImageKey(String value, boolean loading, boolean animate) {
		boolean dirty = false;
		if (view == null)
			imageKey = value;
		else {
			// True when the key changed. TextUtils.equals treats two nulls as equal, so going from
			// null to null counts as no change.
			boolean hasKey = !TextUtils.equals(imageKey, value);
			if (hasKey || loading != showLoading) {
				showLoading = loading;
				if (hasKey) {
					// Stop loading the current image and clear it
					cancelRequest();
					getImageView().setImage(null);
					imageKey = value;
					startLoad();
				}
				
				dirty = true;
			}			
		}
		
		if (dirty)
			updateVisibility(animate);
	}
	
	@Override
	protected void onDetached(View value) {
		cancelRequest();
		super.onDetached(value);
	}
	
	@Override
	protected void onAttached(View value) {
		super.onAttached(value);
		startLoad();
		updateVisibility(false);
	}
	
	/**
	 * Running the stored action cancels the load, and nulling it prevents a second run. Ending the
	 * fade here fires its end listener, so the views reach their final visibility.
	 */
	private void cancelRequest() {
		if (request != null) {
			request.run();
			request = null;
		}
		
		cancelAnimation();
	}
	
	private void startLoad() {
		// Get missing picture if there is something to show
		if (view != null && request == null && getImageView().getImage() == null && !TextUtils.isEmpty(imageKey) && loader != null) {
			LoadResult reply = loader.load(imageKey, new ImageDataCallback2(this));
			request = reply.request;
			// The reply's response is applied at once, so a result the loader already holds shows
			// without waiting for the callback. An incomplete response leaves the image empty.
			applyData(reply.response);
		}
	}
	
	private View findEmptyView() {
		return view.findViewById(emptyViewId);
	}
	
	public ViewContentImage getImageView() {
		return (ViewContentImage)view.findViewById(imageViewId);
	}
	
	public View getLoadedView() {
		return view.findViewById(loadedViewId);
	}
	
	private View getLoadingView() {
		return view.findViewById(loadingViewId);
	}
	
	@TargetApi(11)
	private void cancelAnimation() {
		if (HAS_ANIMATORS && animator != null) {
			animator.end();
			animator = null;
		}		
	}
	
	@TargetApi(11)
	void updateVisibility(boolean animate) {
		if (view != null) {
			cancelAnimation();

			boolean dontAnimate = !HAS_ANIMATORS || !animate;
			
			View emptyView = findEmptyView();
			ViewContentImage imageView = getImageView();
			View loadedView = getLoadedView(), loadingView = getLoadingView();
			// These flags are true when the view is currently VISIBLE. They are compared with the
			// target states below.
			boolean emptyInvisible = (emptyView.getVisibility() == View.VISIBLE);
			boolean loadedInvisible = (loadedView.getVisibility() == View.VISIBLE);
			boolean loadingInvisible = (loadingView.getVisibility() == View.VISIBLE);
			boolean hasLoadedImage = imageView.getImage() != null;
			// Exactly one target holds. Loaded applies when an image is present, loading when
			// there is none but a request is pending or loading was asked for, and empty
			// otherwise.
			boolean needsLoading = !hasLoadedImage && (request != null || showLoading);
			boolean needsEmpty   = !hasLoadedImage && !needsLoading;
			
			int changes = 0;
			if (!dontAnimate) {
				if (emptyInvisible != needsEmpty)
					++changes;
				if (loadedInvisible != hasLoadedImage)
					++changes;
				if (loadingInvisible != needsLoading)
					++changes;
				// changes counts the views whose visibility must flip. With none, the outright
				// path just reasserts the current state. Going from loading to loaded flips two
				// views, so changes is 2 and two animators are built.
				dontAnimate = changes <= 0;
			}

			if (dontAnimate) {
				// Setting the visibilities outright
				emptyView.setVisibility(needsEmpty ? View.VISIBLE : View.GONE);
				loadedView.setVisibility(hasLoadedImage ? View.VISIBLE : (keepSpace ? View.INVISIBLE : View.GONE));
				loadingView.setVisibility(needsLoading ? View.VISIBLE : View.GONE);
			}
			else {
				Animator[] builder = new Animator[changes];
				int index = 0;

				if (emptyInvisible != needsEmpty) {
					emptyView.setVisibility(View.VISIBLE);
					// Each flipping view is made VISIBLE and its alpha reset to its present on/off
					// value, so the fade starts from a known alpha even after an earlier fade was
					// cut short.
					emptyView.setAlpha(emptyInvisible ? 1.0f : 0.0f);
					builder[index++] = ObjectAnimator.ofFloat(emptyView, "Alpha", emptyView.getAlpha(), needsEmpty ? 1.0f : 0.0f);
				}
				
				if (loadedInvisible != hasLoadedImage) {
					loadedView.setVisibility(View.VISIBLE);
					loadedView.setAlpha(loadedInvisible ? 1.0f : 0.0f);
					builder[index++] = ObjectAnimator.ofFloat(loadedView, "Alpha", loadedView.getAlpha(), hasLoadedImage ? 1.0f : 0.0f);
				}

				if (loadingInvisible != needsLoading) {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setAlpha(loadingInvisible ? 1.0f : 0.0f);
					builder[index++] = ObjectAnimator.ofFloat(loadingView, "Alpha", loadingView.getAlpha(), needsLoading ? 1.0f : 0.0f);
				}

				AnimatorSet set = new AnimatorSet();
				set.playTogether(builder);
				set.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
				// The fades only move alpha. The end listener then sets GONE or INVISIBLE on the
				// views that faded out, so they stop taking layout space.
				set.addListener(new ImageFadeEndListener(this, set, needsEmpty, emptyView, hasLoadedImage, loadedView, needsLoading, loadingView));
				set.start();
				animator = set;
			}
		}
	}
	
	/**
	 * Returns true only when a new bitmap was placed in the image view. It returns false for an
	 * incomplete response, the shared empty bitmap, the same bitmap already shown, or a bitmap the
	 * loader consumed through handleLoadedBitmap.
	 */
	boolean applyData(Response response) {
		response = Response.<Bitmap>castTo(Bitmap.class, response);
		boolean success;
		if (!Response.<Bitmap>isComplete(response) || response.payload == AppConstants.EMPTY_BITMAP)
			success = false;
		else {
			ViewContentImage imageView = getImageView();
			// Skip if the image is already shown
			if (imageView.getImage() == response.payload)
				success = false;
			// Skip if the loader handled the bitmap itself
			else if (loader != null && loader.handleLoadedBitmap((Bitmap)response.payload))
				success = false;
			else {
				imageView.setImage((Bitmap)response.payload);
				success = true;
			}
		}

		return success;
	}
}
