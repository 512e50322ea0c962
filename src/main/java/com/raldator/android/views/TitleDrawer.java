/*
 * Shows views in a FrameLayout strip and slides them, together with an optional secondary view,
 * vertically. hideView either adds a view to the container and slides it in, or, when given the
 * container itself, slides the container up and out. showView takes the content away, either by
 * sliding an empty container down or by sliding its only child up, and then resets the drawer.
 * Both methods first end the running animation, then choose a branch from the host's
 * isContentShown and choose animated or immediate steps from sizes, API level and a cached
 * snapshot.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.raldator.android.R;
import com.raldator.android.common.root.views.ViewUtils;

public class TitleDrawer extends ViewAttacher {

	/**
	 * Property animators and translation need API 11; below that level every change is applied at
	 * once.
	 */
	private static final boolean hasAnimatorSupport = Build.VERSION.SDK_INT >= 11;

	// Host
	private final TitleDrawerHost host;

	// View
	FrameLayout container;
	/**
	 * hideView sets this to whether it was given the container itself, and showView clears it when
	 * it finds the container not visible.
	 */
	private boolean drawerOpen;

	// Overlap rendering
	View secondaryView;
	/**
	 * Snapshot of the host's drawing under the container, made by hideView. It is reused while the
	 * size matches, and showView animates only when it matches the container.
	 */
	private Bitmap cachedBitmap;
	/**
	 * The running drawer animation, or null. End listeners clear it only while it still points to
	 * their own animator.
	 */
	Animator currentAnimator;

	public TitleDrawer(final TitleDrawerHost host)
	{
		this.host = host;
	}

	public boolean isOpen()
	{
		return drawerOpen;
	}

	public void showDrawer(final boolean animationsOn)
	{
		if (container != null) {
			showView(container, animationsOn);
		}
	}

	/**
	 * Acts only while the host reports that content is not shown. A null view always passes the
	 * target check; the container passes only when it is not visible; any other view passes only
	 * when it is a child of the visible container.
	 */
	@TargetApi(11)
	public void showView(final View view, final boolean animationsOn) {
		if (container != null) {

			// Ending the previous animation runs its end listener right away, so that animation's
			// cleanup finishes before this call changes the container.
			if (hasAnimatorSupport && currentAnimator != null) {
				final Animator anim = currentAnimator;
				currentAnimator = null;
				anim.end();
			}

			if (!host.isContentShown()) {
				final boolean noContent = container.getVisibility() != View.VISIBLE;
				if (view == null || (view == container ? noContent : !noContent && container.indexOfChild(view) >= 0)) {
					if (noContent)
						drawerOpen = false;

					boolean animationsWork = false;
					int containerHeight = 0;
					View containerChild = null;
					// Each failed test leaves animationsWork false, and the tests also capture
					// containerHeight and containerChild for later use. To animate, the snapshot
					// must match the container size exactly, and a visible container must hold
					// exactly one visible child.
					if (!animationsOn) {
						// Animations are off
					} else if (!hasAnimatorSupport) {
						// No animations in API < 11
					} else if ((containerHeight = container.getHeight()) <= 0) {
						// View is not ready yet
					} else if (container.getWidth() <= 0) {
						// View is not ready yet
					} else if (cachedBitmap == null) {
						// No snapshot to animate over
					} else if (cachedBitmap.getWidth() != container.getWidth() || cachedBitmap.getHeight() != containerHeight) {
						// Snapshot does not match the container size
					} else if (noContent) {
						animationsWork = true;
					} else if (container.getChildCount() != 1) {
						// One child is expected
					} else if ((containerChild = container.getChildAt(0)) == null) {
						// There will be no animations if the only child is missing
					} else if (containerChild.getVisibility() != View.VISIBLE) {
						// One visible child is expected
					} else {
						animationsWork = true;
					}

					if (!animationsWork) {
						if (hasAnimatorSupport)
							container.setTranslationY(0);
						if (noContent)
							container.setVisibility(View.VISIBLE);
						if (secondaryView != null && hasAnimatorSupport)
							secondaryView.setTranslationY(0);
						resetDrawer();
					} else if (noContent) {
						// Example: a height of 120 puts the emptied container and the secondary
						// view at translation -120, then both slide to 0.
						container.removeAllViews();
						container.setTranslationY(-containerHeight);
						container.setVisibility(View.VISIBLE);
						if (secondaryView != null) {
							secondaryView.setTranslationY(-containerHeight);
							secondaryView.setVisibility(View.VISIBLE);
						}

						final AnimatorSet animatorSet = new AnimatorSet();
						final ObjectAnimator anim1 = ObjectAnimator.ofFloat(container, "TranslationY", 0);
						animatorSet.play(anim1);

						if (secondaryView != null) {
							final ObjectAnimator anim2 = ObjectAnimator.ofFloat(secondaryView, "TranslationY", 0);
							animatorSet.playTogether(anim1, anim2);
						}

						animatorSet.setDuration(container.getResources().getInteger(R.integer.titledrawer_show_duration));
						animatorSet.setInterpolator(new DecelerateInterpolator());
						animatorSet.addListener(new ShowSetEndListener(this, animatorSet));
						animatorSet.start();

						currentAnimator = animatorSet;
					} else {
						// Visible case: the container stays in place while its only child slides
						// up to Y = -height.
						container.setTranslationY(0);
						if (secondaryView != null) {
							secondaryView.setTranslationY(0);
							secondaryView.setVisibility(View.VISIBLE);
						}

						final ObjectAnimator anim = ObjectAnimator.ofFloat(containerChild, "Y", -containerHeight);
						anim.setDuration(container.getResources().getInteger(R.integer.titledrawer_hide_duration));
						anim.setInterpolator(new AccelerateInterpolator());
						anim.addListener(new ShowAnimatorEndListener(this, anim));
						anim.start();

						currentAnimator = anim;
					}
				}
			}
		}
	}

	/**
	 * Marks the host busy, removes the container's children and background, and takes the
	 * secondary view out of layout.
	 */
	final void resetDrawer() {
		host.setBusy(true);

		if (container != null) {
			clearContainer();
		}

		if (secondaryView != null) {
			secondaryView.setVisibility(View.GONE);
		}
	}

	private void clearContainer()
	{
		container.removeAllViews();
		ViewUtils.setBackgroundCompat(container, (Drawable) null);
	}

	public void hideDrawer(final boolean animationsOn)
	{
		if (container != null) {
			hideView(container, animationsOn);
		}
	}

	/**
	 * Ignores any view other than the container that already has a parent, because the view is
	 * added to the container here. The local boolean container shadows the field and is true when
	 * the argument is the container itself; drawerOpen takes that value.
	 */
	@TargetApi(11)
	public void hideView(final View view, final boolean animationsOn) {
		if (container != null && view != null) {
			final boolean container = view == this.container;
			if (container || view.getParent() == null) {

				if (hasAnimatorSupport && currentAnimator != null) {
					final Animator anim = currentAnimator;
					currentAnimator = null;
					anim.end();
				}

				drawerOpen = container;

				final int containerHeight = this.container.getHeight();

				if (host.isContentShown()) {

					final int contherWidth = this.container.getWidth();

					boolean animationsWork = true;
					// A missing snapshot does not block animation on this path, because one is
					// drawn below; only the flag, API level and sizes matter.
					if (!animationsOn)
						animationsWork = false;
					else if (!hasAnimatorSupport)
						animationsWork = false;
					else if (containerHeight <= 0)
						animationsWork = false;
					else if (contherWidth <= 0)
						animationsWork = false;

					clearContainer();

					if (hasAnimatorSupport)
						this.container.setTranslationY(0);

					this.container.setVisibility(View.VISIBLE);

					if (secondaryView != null) {
						if (hasAnimatorSupport)
							secondaryView.setTranslationY(0);
						secondaryView.setVisibility(View.VISIBLE);
					}

					if (!container) {
						this.container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						view.setVisibility(View.VISIBLE);
					}

					if (!animationsWork) {
						// Immediate path: the host leaves busy state, and a request for the
						// container leaves it invisible and the secondary view gone.
						host.setBusy(false);
						if (container) {
							this.container.setVisibility(View.INVISIBLE);
							if (secondaryView != null) {
								secondaryView.setVisibility(View.GONE);
							}
						}
					} else {

						// The bitmap is reallocated only when absent or resized; otherwise it is
						// erased to fully transparent so no old pixels show.
						if (cachedBitmap == null || cachedBitmap.getWidth() != contherWidth || cachedBitmap.getHeight() != containerHeight) {
							cachedBitmap = Bitmap.createBitmap(contherWidth, containerHeight, Bitmap.Config.ARGB_8888);
						}
						else {
							cachedBitmap.eraseColor(0x00000000);
						}

						// Snapshot the content under the container and use it as the container background
						final Canvas canvas = new Canvas(cachedBitmap);

						final int[] pos = new int[2];
						this.container.getLocationInWindow(pos);

						// Example: a container at window y = 200 shifts the canvas by -200, so
						// host pixels at y = 200 land on bitmap row 0.
						canvas.translate(0, -pos[1]);
						host.drawInto(canvas);

						host.setBusy(false);

						ViewUtils.setBackgroundCompat(this.container, new BitmapDrawable(this.container.getResources(), cachedBitmap));

						// Container case: the container and the secondary view slide up by the
						// height, and HideSetEndListener then hides them.
						if (container) {

							final AnimatorSet animatorSet = new AnimatorSet();
							final ObjectAnimator anim1 = ObjectAnimator.ofFloat(this.container, "TranslationY", -containerHeight);
							animatorSet.play(anim1);

							if (secondaryView != null) {
								final ObjectAnimator anim2 = ObjectAnimator.ofFloat(secondaryView, "TranslationY", -containerHeight);
								animatorSet.playTogether(anim1, anim2);
							}

							animatorSet.setDuration(this.container.getResources().getInteger(R.integer.titledrawer_hide_duration));
							animatorSet.setInterpolator(new AccelerateInterpolator());
							animatorSet.addListener(new HideSetEndListener(this, animatorSet));
							animatorSet.start();

							currentAnimator = animatorSet;
						}
						else {

							// Other views start one height above and slide down to 0 over the
							// snapshot background, which stays in place afterwards.
							view.setY(-containerHeight);

							final ObjectAnimator anim = ObjectAnimator.ofFloat(view, "Y", -containerHeight, 0);
							anim.setDuration(this.container.getResources().getInteger(R.integer.titledrawer_show_duration));
							anim.setInterpolator(new DecelerateInterpolator());
							anim.addListener(new AnimatorClearListener(this, anim));
							anim.start();

							currentAnimator = anim;
						}
					}
				}
				else {
					boolean hidden = false;
					boolean animationsWork = false;

					// Not-content path: no snapshot is taken, and hidden records whether the
					// container was invisible on entry.
					hidden = this.container.getVisibility() != View.VISIBLE;

					// Hiding an already hidden container does nothing beyond setting drawerOpen
					// and ending the earlier animation.
					if (container && hidden) {
						// Nothing to do
					}
					else {
						animationsWork = true;

						if (!animationsOn)
							animationsWork = false;
						else if (!hasAnimatorSupport)
							animationsWork = false;
						else if (containerHeight <= 0)
							animationsWork = false;

						if (!container) {
							// The new view becomes the last child, drawn over the older children,
							// which are trimmed once it is in place.
							this.container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							view.setVisibility(View.VISIBLE);
						}

						if (!animationsWork) {
							// Immediate path: only the last child is kept, and the container is
							// shown for a view or made invisible for the container itself.
							final int childCount = this.container.getChildCount();

							if (childCount > 1) {
								this.container.removeViews(0, childCount - 1);
							}

							if (hasAnimatorSupport)
								this.container.setTranslationY(0);
							this.container.setVisibility(container ? View.INVISIBLE : View.VISIBLE);

							if (secondaryView != null) {
								if (hasAnimatorSupport)
									secondaryView.setTranslationY(0);
								secondaryView.setVisibility(container ? View.GONE : View.VISIBLE);
							}
						} else {
							// A hidden container starts one height above its place so that it can
							// slide down.
							this.container.setTranslationY(hidden ? -containerHeight : 0);
							this.container.setVisibility(View.VISIBLE);

							if (secondaryView != null) {
								secondaryView.setTranslationY(hidden ? -containerHeight : 0);
								secondaryView.setVisibility(View.VISIBLE);
							}

							// The container slides up, and HideSetClearListener then removes all
							// its children and hides it.
							if (container) {

								final AnimatorSet animatorSet = new AnimatorSet();
								final ObjectAnimator anim1 = ObjectAnimator.ofFloat(this.container, "TranslationY", -containerHeight);
								animatorSet.play(anim1);

								if (secondaryView != null) {
									final ObjectAnimator anim2 = ObjectAnimator.ofFloat(secondaryView, "TranslationY", -containerHeight);
									animatorSet.playTogether(anim1, anim2);
								}

								animatorSet.setDuration(this.container.getResources().getInteger(R.integer.titledrawer_hide_duration));
								animatorSet.setInterpolator(new AccelerateInterpolator());
								animatorSet.addListener(new HideSetClearListener(this, animatorSet));
								animatorSet.start();

								currentAnimator = animatorSet;
							} else if (hidden) {

								// Hidden container with a new view: the container and the
								// secondary view slide down together, and ShowSetTrimListener then
								// keeps only the new view.
								final AnimatorSet animatorSet = new AnimatorSet();
								final ObjectAnimator anim1 = ObjectAnimator.ofFloat(this.container, "TranslationY", 0);
								animatorSet.play(anim1);

								if (secondaryView != null) {
									final ObjectAnimator anim2 = ObjectAnimator.ofFloat(secondaryView, "TranslationY", 0);
									animatorSet.playTogether(anim1, anim2);
								}

								animatorSet.setDuration(this.container.getResources().getInteger(R.integer.titledrawer_show_duration));
								animatorSet.setInterpolator(new DecelerateInterpolator());
								animatorSet.addListener(new ShowSetTrimListener(this, animatorSet));
								animatorSet.start();

								currentAnimator = animatorSet;
							} else {

								// Visible container: only the new view slides down over the old
								// children, and ShowAnimatorTrimListener then removes those
								// children.
								view.setY(-containerHeight);

								final ObjectAnimator anim = ObjectAnimator.ofFloat(view, "Y", -containerHeight, 0);
								anim.setDuration(this.container.getResources().getInteger(R.integer.titledrawer_show_duration));
								anim.setInterpolator(new DecelerateInterpolator());
								anim.addListener(new ShowAnimatorTrimListener(this, anim));
								anim.start();

								currentAnimator = anim;
							}
						}
					}
				}
			}
		}
	}

	public ViewGroup getContainer()
	{
		return container;
	}

	public void setSecondaryView(final View view)
	{
		secondaryView = view;
	}

	/**
	 * isContentShown chooses the branch in showView and hideView, and drawInto paints the host
	 * into the snapshot canvas.
	 */
	public interface TitleDrawerHost {
		boolean isContentShown();
		void setBusy(boolean busy);
		void drawInto(Canvas canvas);
	}

	@Override
	protected void onAttached(final View view) {
		super.onAttached(view);
		// Only a FrameLayout becomes the container; any other view leaves the field unchanged.
		if (view instanceof FrameLayout) {
			container = (FrameLayout) view;
		}
	}

	@Override
	protected void onDetached(final View view) {
		container = null;
		if (view instanceof ViewGroup) {
			((ViewGroup)view).removeAllViews();
		}
		super.onDetached(view);
	}
}
