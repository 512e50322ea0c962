/*
 * Builds a full-screen dialog that shows an image in a read-only scene composer. It starts from a
 * thumbnail taken from the sender view or from the data provider's sync cache, then loads the full
 * bitmap. createDialog attaches an ImageViewerController to the Dialog as its show listener.
 * onShow activates the composer, schedules the load, and starts an enter animation that moves a
 * copy of the thumbnail from the sender's on-screen bounds to the composer's output rectangle
 * while the background fades in. Running the controller as an Action tears this down: it detaches
 * listeners, cancels effects and the pending request, and walks the composer to DESTROYED.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;

import com.raldator.android.AnimatorMethod;
import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.RelativeLayoutEx;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.HelperViewController;
import com.raldator.android.views.ViewAnimationHelper;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewContentImage.ImageLayout;
import com.raldator.android.views.ViewContentImage.ScaleMode;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class DialogViewerImage
{
	// ***************************************************************************
	// Public methods
	
	public static Pair createDialog(ImageListener listener, BaseFragment fragment, ParamsViewerImage params)
	{
		Pair result = null;
		ImageViewerController controller = null;
		Dialog dialog = null;
		
		if (CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0))
		{
			if (fragment.isActivated())
			{
				Bitmap image = null;
				// Thumbnail sources are tried in order, first the sender view and then the sync
				// cache; EMPTY_BITMAP counts as no image in both.
				if (params.contentView != null)
				{
					image = params.contentView.getImage();
					if (image == null || image == AppConstants.EMPTY_BITMAP)
						image = null;
					else TLALogger.debug("DialogViewerImage::createDialog: got thumbnail from sender view");
				}
				
				if (image == null)
				{
					if (!CommonUtils.isEmpty(params.thumbnailUri))
					{
						// The cache is keyed by thumbnailUri, and only a complete response that
						// casts to Bitmap is used.
						Response r = fragment.getApp().getDataProvider().getSyncState().get(params.thumbnailUri);
						if (r != null)
						{
							r = Response.castTo(Bitmap.class, r);
							if (Response.isComplete(r))
							{
								image = (Bitmap)r.payload;
								if (image == AppConstants.EMPTY_BITMAP)
								{
									TLALogger.debug("DialogViewerImage::createDialog: thumbnail in cache is missed image");
									image = null;
								}
							} else TLALogger.debug("DialogViewerImage::createDialog: thumbnail in cache is not an image");
						} else TLALogger.debug("DialogViewerImage::createDialog: no thumbnail in cache");
					} else TLALogger.debug("DialogViewerImage::createDialog: no thumbnail uri");
				}
				
				// The image may still be null here, in which case the enter animation is skipped
				// and the composer starts with no main image.
				controller = new ImageViewerController(listener, fragment.getAppActivity(), params, image);
				
				dialog = new Dialog(fragment.getAppActivity(), R.style.AppBlackTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// With a transparent window, the content view's own background colour, which
				// setFadeAlpha animates, is what shows behind the image.
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.setCanceledOnTouchOutside(false);
				
				// The dialog must be assigned first because inflateContent takes its context from
				// dialog.getContext().
				controller.dialog = dialog;
				controller.inflateContent();
				
				dialog.setContentView(controller.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				
				// All scene setup, loading and animation start from onShow once the dialog is
				// displayed.
				controller.dialog.setOnShowListener(controller);
			} else TLALogger.debug("DialogViewerImage::createDialog: fragment not activated");
		} else TLALogger.debug("DialogViewerImage::createDialog: invalid params: " + params);
		
		if (dialog != null) result = new Pair(dialog, controller);
		return result;
	}
	
	// ***************************************************************************
	// Nested types
	
	public static interface ImageListener
	{
		void onImageSelected(ParamsViewerImage params);
		
	}
	
	/**
	 * A no-op listener for callers that need no selection callback.
	 */
	public static class EmptyImageListener implements ImageListener
	{
		@Override
		public void onImageSelected(ParamsViewerImage params)
		{
		}
		
	}
	
	// ***************************************************************************
	// Internal types
	
	static class ImageViewerController
		implements DialogInterface.OnShowListener, Action
	{
		public final ImageListener callback;
		public final ActivityBase activity;
		
		final ParamsViewerImage params;
		/**
		 * Full fade colour including alpha; the enter fade runs the background alpha from 0 up to
		 * this colour's alpha byte.
		 */
		private int fadeColor;
		
		public Dialog dialog;
		public View contentView;
		
		/**
		 * Set once by onShow; together with dismissed it makes the fade and final-image steps
		 * ignore calls made before show or after teardown.
		 */
		boolean shown;
		/**
		 * Set by run(); once true, a second run() does no teardown.
		 */
		boolean dismissed;
		private Bitmap image;
		
		/**
		 * Action returned by the data provider for the in-flight load; cancelPendingRequest runs
		 * it and clears the field.
		 */
		Action pendingRequest;
		/**
		 * When non-null, a load has already been made and scheduleImageLoad will not start
		 * another.
		 */
		TLRequestCompletion loadCompletion;
		
		/**
		 * True while the enter animation runs; it hides the progress and error views and makes
		 * showFinalImage wait.
		 */
		boolean animatingEnter;
		Animator fadeAnimator;
		
		// ***************************************************************************
		// Public methods
		
		@SuppressLint("InflateParams")
		public ImageViewerController(ImageListener callback, ActivityBase activity, ParamsViewerImage params, Bitmap image)
		{
			this.callback = callback;
			this.activity = activity;
			this.params = params;
			this.image = image;
			
			// The colour resource is resolved once and reused for every fade step.
			this.fadeColor = this.activity.getResources().getColor(R.color.imageviewer_fade);
		}
		
		/**
		 * Teardown entry point. Example: if run() is called before onShow, shown is false, so it
		 * only marks dismissed and later onShow-driven work is refused by the dismissed checks.
		 */
		@Override
		public void run()
		{
			// terminate display
			
			dialog = null;
			boolean terminate = shown && !dismissed;
			dismissed = true;
			
			if (terminate)
			{
				ViewUtils.setClickListenerCompat(
						contentView.findViewById(R.id.btn_choose), null);
				
				if (contentView instanceof RelativeLayoutEx)
					((RelativeLayoutEx)contentView).setOnSizeChangedListener(null);
				
				resetEffect();
				cancelPendingRequest();
				
				// The listener is cleared before the state changes so these transitions do not
				// call back into this controller.
				ViewSceneComposer composer = getSceneComposer();
				composer.setListener(null);
				composer.helper.moveToState(HelperViewController.State.CREATED);
				composer.notifyBubbleSelectionChanged();
				composer.helper.moveToState(HelperViewController.State.DESTROYED);
				
				// Drops the controller's reference to the thumbnail bitmap.
				image = null;
			}
		}
		
		@SuppressLint("InflateParams")
		public void inflateContent()
		{
			LayoutInflater layout = LayoutInflater.from(dialog.getContext());
			// Inflated with no root; layout params are supplied later by setContentView in
			// createDialog.
			contentView = layout.inflate(R.layout.dialog_viewer_image, null, false);
			// applyAppFonts returns the view to use, and its result replaces contentView so later
			// lookups go through it.
			contentView = activity.getTLAApplication().applyAppFonts(contentView);
			
			View choose = contentView.findViewById(R.id.btn_choose);
			if (choose != null)
			{
				// The choose button is removed from layout (GONE) unless requested, and a click
				// listener is attached only when it is shown.
				choose.setVisibility(params.showChooseButton ? View.VISIBLE : View.GONE);
				
				if (params.showChooseButton)
					ViewUtils.setClickListenerCompat(choose, new ConditionalClickListener(this));
			}
		}
		
		@Override
		public void onShow(DialogInterface d)
		{
			// Guards against a repeated show callback so the composer is set up only once.
			if (!shown)
			{
				shown = true;
				
				ViewSceneComposer scene = getSceneComposer();
				// Read-only mode and the listener are applied between CREATED and ACTIVATED, so
				// the composer is activated already configured.
				scene.helper.moveToState(HelperViewController.State.CREATED);
				scene.setReadOnly(true);
				scene.setListener(sceneListener);
				scene.helper.moveToState(HelperViewController.State.ACTIVATED);
				
				// The thumbnail, possibly null, is displayed at once while the full image loads.
				scene.setImageMain(image);
				TLALogger.debug("DialogViewerImage::Controller::onShow: sz:(" + scene.getWidth() + ", " + scene.getHeight() + ")");
				
				// The load comes first so that a response already available is set in the composer
				// before the enter animation reads its output rectangle.
				scheduleImageLoad();
				scheduleEnterAnimation();
				
				// The size-change listener is attached only while the enter animation runs; run()
				// removes it.
				if (animatingEnter)
					if (contentView instanceof RelativeLayoutEx)
						((RelativeLayoutEx)contentView).setOnSizeChangedListener(new ImageViewerClickListener(this));
			}
		}
		
		final ViewSceneComposer getSceneComposer()
		{
			return (ViewSceneComposer)contentView.findViewById(R.id.image);
		}
		
		private ViewContentImage getEffectImage()
		{
			return (ViewContentImage)contentView.findViewById(R.id.image_efftect);
		}
		
		private View getProgressView()
		{
			return contentView.findViewById(R.id.progress);
		}
		
		private View getErrorView()
		{
			return contentView.findViewById(R.id.error);
		}
		
		/**
		 * Progress shows when there is no main image and a request is pending; error shows when
		 * there is no main image and no request; both stay hidden during the enter animation.
		 * INVISIBLE keeps their layout space.
		 */
		private void updateStatusViews()
		{
			boolean showProgress = false;
			boolean showError = false;
			
			if (!animatingEnter)
			{
				ViewSceneComposer scene = getSceneComposer();
				if (scene.getImageMain() == null)
					if (pendingRequest != null) showProgress = true;
					else showError = true;
			}
			
			getProgressView().setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
			getErrorView().setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
		}
		
		/**
		 * Running the stored Action cancels the load; clearing the field makes a second call a
		 * no-op.
		 */
		private void cancelPendingRequest()
		{
			if (pendingRequest != null)
			{
				pendingRequest.run();
				pendingRequest = null;
			}
		}
		
		/**
		 * Starts at most one load per controller: hasThumbnail selects the network fetch,
		 * otherwise the local file cache.
		 */
		private void scheduleImageLoad()
		{
			if (pendingRequest != null)
				TLALogger.debug("DialogViewerImage::Controller::scheduleGettingImage: in progress");
			else if (loadCompletion != null)
				TLALogger.debug("DialogViewerImage::Controller::scheduleGettingImage: already tried");
			else
			{
				ImageCompletion completion = new ImageCompletion(this);
				
				LoadResult r;
				if (params.hasThumbnail)
					r = activity.getTLAApplication().getDataProvider().getBitmapFromNetwork(params.uri, completion);
				else
					r = activity.getTLAApplication().getDataProvider().getFileCacheLocalItemBitmap(params.uri, completion);
				
				// A response returned synchronously is applied before the request handle is
				// stored.
				setImageData(r.response);
				
				pendingRequest = r.request;
			}
		}
		
		/**
		 * Incomplete responses and EMPTY_BITMAP leave the composer's current image, such as the
		 * thumbnail, in place.
		 */
		final void setImageData(Response response)
		{
			response = Response.castTo(Bitmap.class, response);
			
			if (!Response.isComplete(response))
				TLALogger.debug("DialogViewerImage::Controller::setImageData: no data");
			else if (response.payload == AppConstants.EMPTY_BITMAP)
				TLALogger.debug("DialogViewerImage::Controller::setImageData: not found");
			else
				getSceneComposer().setImageMain(((Bitmap)response.payload));
		}
		
		/**
		 * Cancels the position animation on the effect view and the fade animator, then clears
		 * animatingEnter; it does not itself show the final image.
		 */
		final void resetEffect()
		{
			ViewContentImage effect = getEffectImage();
			
			ViewAnimationHelper animationHelper = ViewAnimationHelper.forView(effect);
			if (animationHelper != null)
				animationHelper.cancelAnimation();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (fadeAnimator != null)
				{
					// The field is cleared before cancel() so the reference is already gone when
					// cancel triggers the animator's end callbacks.
					Animator animator = fadeAnimator;
					fadeAnimator = null;
					animator.cancel();
				}
			}
			
			animatingEnter = false;
		}
		
		/**
		 * Animates only on Honeycomb and later with animation support, a sender view and a
		 * thumbnail of positive size; any failed check falls through to showFinalImage.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void scheduleEnterAnimation()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& ViewAnimationHelper.animationSupported)
			{
				int scols = 0;
				int srows = 0;
				if (params.contentView == null)
					TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: no sender view");
				else if (image == null)
					TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: no image to start with");
				else
				{
					scols = image.getWidth();
					srows = image.getHeight();
					if (scols <= 0 || srows <= 0)
					{
						TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: invalid image size(" + scols + ", " + srows + ")");
						// Zeroing both makes the scols check below skip the animation.
						scols = srows = 0;
					}
				}
				
				if (scols > 0)
				{
					ImageLayout sourceLayout = new ImageLayout();
					sourceLayout.viewWidth = params.contentView.getWidth();
					sourceLayout.viewHeight = params.contentView.getHeight();
					// Recomputes where the thumbnail sits inside the sender view; the animation
					// proceeds only if that layout is computed, in PREVIEW mode and uncropped, so
					// the start rectangle matches what the user saw.
					ViewContentImage.computeImageLayout(sourceLayout, ScaleMode.PREVIEW, scols, srows, params.contentView.appearance);
					
					if (!sourceLayout.computed)
						TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: invalid source layout: " + sourceLayout);
					else if (sourceLayout.scaleMode != ScaleMode.PREVIEW)
						TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: source layout not in preview mode: " + sourceLayout);
					else if (sourceLayout.cropped)
						TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: source image cropped: " + sourceLayout);
					else
					{
						ViewSceneComposer scene = getSceneComposer();
						
						Rect dstRect = scene.getImageMainOutputRect();
						
						if (dstRect == null)
							TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: no destination rectangle");
						else
						{
							int[] loc = new int[2];
							
							// The sender's screen position minus the content view's screen
							// position gives its offset in content coordinates; e.g. sender at
							// (100, 400) and content at (0, 50) gives (100, 350).
							params.contentView.getLocationOnScreen(loc);
							int scx = loc[0];
							int scy = loc[1];
							
							contentView.getLocationOnScreen(loc);
							scx -= loc[0];
							scy -= loc[1];
							
							Rect srcRect = new Rect();
							// Adds the thumbnail's rounded offset inside the sender; with offset
							// (100, 350) and a dstRect at (10.4, 20.6) sized 80x60, srcRect
							// becomes (110, 371, 190, 431).
							srcRect.left = scx + Math.round(sourceLayout.dstRect.left);
							srcRect.top = scy + Math.round(sourceLayout.dstRect.top);
							srcRect.right = srcRect.left + Math.round(sourceLayout.dstRect.width());
							srcRect.bottom = srcRect.top + Math.round(sourceLayout.dstRect.height());
							
							ViewContentImage effect = getEffectImage();
							
							ViewAnimationHelper animationHelper = ViewAnimationHelper.forView(effect);
							if (animationHelper == null)
								TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: no pos helper");
							else
							{
								effect.setImage(image);
								// With animation off, the effect view jumps straight to the start
								// rectangle.
								animationHelper.animateToBounds(srcRect, false, 0, 0, null, null);
								
								TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: src:" + srcRect + " dst:" + dstRect);
								
								int duration = activity.getResources().getInteger(R.integer.animation_bubble_move);
								// If the move completes without animating, no fade starts and
								// animatingEnter stays false, so showFinalImage below shows the
								// result at once.
								if (!animationHelper.animateToBounds(dstRect, true, duration, 0, null,
										new AnimatorEndListener(this)))
									TLALogger.debug("DialogViewerImage::Controller::schedulesAnimatingEnter: setRect completes with no animation");
								else
								{
									// "FadeAlpha" reaches getFadeAlpha and setFadeAlpha by
									// property name; the end value is the fade colour's alpha
									// byte, e.g. 204 for an alpha of 0xCC.
									Animator animator = ObjectAnimator.ofInt(this, "FadeAlpha",
											0, (fadeColor >> 24) & 0xff);
									animator.setDuration(duration);
									animator.setInterpolator(new AccelerateInterpolator());
									animator.addListener(new AnimatorEndClearListener(this, animator));
									
									animator.start();
									fadeAnimator = animator;
									animatingEnter = true;
								}
							}
						}
					}
				}
			}
			
			// Always called, but it does nothing while the enter animation is running.
			showFinalImage();
		}
		
		/**
		 * Returns 0 before show, after dismissal, or when the background is not a ColorDrawable.
		 */
		@AnimatorMethod
		public int getFadeAlpha()
		{
			int result = 0;
			if (shown)
				if (dismissed)
					result = 0;
				else
				{
					Drawable drawable = contentView.getBackground();
					if (!(drawable instanceof ColorDrawable))
						result = 0;
					else
					{
						ColorDrawable color = (ColorDrawable)drawable;
						result = color.getAlpha();
					}
				}
			
			return result;
		}
		
		@AnimatorMethod
		public void setFadeAlpha(int value)
		{
			// Clamps to 0..255 and replaces the background only when the background is not a
			// ColorDrawable or its alpha differs.
			if (shown && !dismissed)
			{
				value = Math.min(255, Math.max(value, 0));
				
				Drawable currentDrawable = contentView.getBackground();
				boolean setDrawable = !(currentDrawable instanceof ColorDrawable);
				
				if (!setDrawable)
				{
					ColorDrawable currentColor = (ColorDrawable)currentDrawable;
					if (value != currentColor.getAlpha())
						setDrawable = true;
				}
				
				if (setDrawable)
				{
					// Keeps the fade colour's RGB and puts the new alpha in the top byte; e.g.
					// 0xCC102030 at value 128 gives 0x80102030.
					int rgb = fadeColor & 0xffffff;
					int a = value << 24;
					int color = rgb | a;
					
					ViewUtils.setBackgroundColorCompat(contentView, color);
				}
			}
		}
		
		/**
		 * Ends the enter phase visually: full fade colour, effect image hidden and released,
		 * composer shown, status views updated.
		 */
		final void showFinalImage()
		{
			if (shown && !dismissed)
				if (!animatingEnter)
				{
					ViewUtils.setBackgroundColorCompat(contentView, fadeColor);
					
					ViewContentImage effect = getEffectImage();
					effect.setVisibility(View.GONE);
					effect.setImage(null);
					
					getSceneComposer().setVisibility(View.VISIBLE);
					updateStatusViews();
				}
		}
		
		// ***************************************************************************
		// Declaration
		
		private final ViewSceneComposer.Listener sceneListener
			= new ComposerListenerAdapter(this);
		
	}
}
