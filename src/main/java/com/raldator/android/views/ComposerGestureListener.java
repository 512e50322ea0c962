/*
 * Turns scroll, fling and double-tap gestures into composer actions. onDown starts touch tracking,
 * and the first scroll of a touch fixes the touch action. The action is a nubbin drag when a
 * nubbin is held and the view is editable; otherwise it is a viewport scroll. Dragging
 * auto-scrolls the viewport when the nubbin passes the visible edge, while scrolling damps
 * movement past the clamp limits and pulls the edge glow. Flings are honoured only while a scroll
 * action is in progress.
 */
package com.raldator.android.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.math.RoundType;

class ComposerGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final ViewSceneComposer composer;

	ComposerGestureListener(ViewSceneComposer composer)
	{
		this.composer = composer;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Records the gesture start in the shared touch data. Returning true makes the detector
		// deliver the rest of the gesture.
		composer.touchData.begin(e);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		// Consumes double taps without acting on them.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceXIn, float distanceYIn)
	{
		boolean invalidate = false;
		if (composer.viewport.isValid()) {
			// In read-only mode an active bubble blocks both dragging and scrolling.
			if (!(composer.isReadOnly() && composer.isBubbleActive(true))) {
				// The action is only set while still null, so the first scroll event of a touch
				// decides between dragging and scrolling.
				if (composer.touchData.action == null && composer.touchData.nubbin != null && !composer.isReadOnly()) {
					composer.touchData.action = ViewSceneComposer.TouchAction.DRAGGING_NUBBIN;
				}
				if (composer.touchData.action == ViewSceneComposer.TouchAction.DRAGGING_NUBBIN) {
					composer.closeBubble(false, true);
					float x = e2.getX();
					float y = e2.getY();
					composer.touchData.touchPoint.set(x, y);
					if (composer.touchData.nubbin == null) invalidate = true;
					else {
						boolean horizontal = composer.viewport.hasHorizontalOverflow();
						boolean vertical = composer.viewport.hasVerticalOverflow();
						if (!horizontal && !vertical) {
							invalidate = true;
						} else {
							float overscrollX = 0;
							float overscrollY = 0;
							if (horizontal) {
								float distance;
								// The nubbin's left edge in content coordinates: the touch point
								// minus where inside the nubbin it was grabbed.
								distance = composer.touchData.toContentX(composer.touchData.touchPoint.x) - composer.touchData.grabOffset.x;
								// Past the right side of the visible area, the target is
								// clampRect.right unless the viewport is already there; past the
								// left side, the target is clampRect.left. The left test runs
								// second, so it wins when both apply.
								if ((distance + composer.touchData.nubbin.width) > composer.viewport.posX + composer.viewport.width) {
									if (composer.viewport.posX < composer.viewport.clampRect.right) {
										overscrollX = composer.viewport.clampRect.right - composer.viewport.posX;
									}
								}
								if (distance < composer.viewport.posX) {
									if (composer.viewport.posX > composer.viewport.clampRect.left) {
										overscrollX = composer.viewport.clampRect.left - composer.viewport.posX;
									}
								}
							}
							if (vertical) {
								float distance = composer.touchData.toContentY(composer.touchData.touchPoint.y) - composer.touchData.grabOffset.y;
								if ((distance + composer.touchData.nubbin.height) > composer.viewport.posY + composer.viewport.height) {
									if (composer.viewport.posY < composer.viewport.clampRect.bottom) {
										overscrollY = composer.viewport.clampRect.bottom - composer.viewport.posY;
									}
								}
								if (distance < composer.viewport.posY) {
									if (composer.viewport.posY > composer.viewport.clampRect.top) {
										overscrollY = composer.viewport.clampRect.top - composer.viewport.posY;
									}
								}
							}
							// With the nubbin inside the visible area, any running auto-scroll is
							// stopped.
							if (overscrollX == 0 && overscrollY == 0) {
								composer.stopScrolling();
								invalidate = true;
							} else {
								// When applyOverscroll returns false, a new scroll toward the
								// clamp limit is started instead.
								if (composer.scroller.applyOverscroll(overscrollX, overscrollY)) {
									invalidate = true;
								} else {
									int startX = RoundType.ROUND.apply(composer.viewport.posX);
									int startY = RoundType.ROUND.apply(composer.viewport.posY);
									int endX = RoundType.ROUND.apply(overscrollX + composer.viewport.posX);
									int endY = RoundType.ROUND.apply(overscrollY + composer.viewport.posY);
									int deltaX = endX - startX;
									int deltaY = endY - startY;
									int dragTime = composer.getResources().getInteger(R.integer.scroll_drag_nubbin);
									// The duration grows with the larger axis distance measured in
									// nubbin sizes, and dragTime is its floor. Example: a 300 px
									// jump with a 100 px nubbin and dragTime 200 gives 3 × 200 =
									// 600.
									int overscrollSq = Math.max(Math.abs(deltaX), Math.abs(deltaY));
									int duration = RoundType.ROUND.apply(overscrollSq / composer.nubbinDimensions.size * dragTime);
									duration = Math.max(duration, dragTime);
									composer.scroller.startScroll(startX, startY, deltaX, deltaY, duration);
									composer.scrollMode = ViewSceneComposer.ScrollMode.DRAGGING;
									invalidate = true;
								}
							}
						}
					}
				} else {
					// Scrolling dismisses any bubble and clears its state before the viewport
					// moves.
					composer.clearBubbleState();
					composer.closeBubble(true, true);
					if (composer.touchData.action == null) {
						composer.touchData.action = ViewSceneComposer.TouchAction.SCROLLING;
					}
					if (composer.scroller.isFinished() && !composer.isZoomedIn()) {
						// no scrolling while idle in zoomed-out state
					} else {
						boolean horizontal = composer.viewport.hasHorizontalOverflow();
						boolean vertical = composer.viewport.hasVerticalOverflow();
						if (!horizontal && !vertical) {
							// do not scroll
						} else {
							boolean outsideLimitsX = horizontal && (composer.viewport.posX > composer.viewport.clampRect.left || composer.viewport.posX < composer.viewport.clampRect.right);
							boolean outsideLimitsY = vertical && (composer.viewport.posY > composer.viewport.clampRect.top || composer.viewport.posY < composer.viewport.clampRect.bottom);

							float distanceX = distanceXIn;
							float distanceY = distanceYIn;
							// Outside a fling, movement that pushes further past a clamp limit is
							// damped. It is divided by 1 plus five times the share of the
							// clamp-to-edge gap already used, and it is zeroed beyond the edge
							// limit. Example: with clampRect.left 0, edgeRect.left -100 and posX
							// -50, the divisor is 1 + 0.5 × 5 = 3.5, so a -35 step becomes -10.
							// Movement back toward the limit is not damped.
							if (composer.scrollMode != ViewSceneComposer.ScrollMode.FLING) {
								if (horizontal) {
									if (composer.viewport.posX < composer.viewport.clampRect.left) {
										if (composer.viewport.posX < composer.viewport.edgeRect.left) {
											if (distanceX < 0) distanceX = 0;
										} else {
											if (distanceX < 0) {
												distanceX /= 1 + (composer.viewport.clampRect.left - composer.viewport.posX) / (composer.viewport.clampRect.left - composer.viewport.edgeRect.left) * 5;
											}
										}
									} else if (composer.viewport.posX > composer.viewport.clampRect.right) {
										if (composer.viewport.posX > composer.viewport.edgeRect.right) {
											if (distanceX > 0) distanceX = 0;
										} else {
											if (distanceX > 0) {
												distanceX /= 1 + (composer.viewport.posX - composer.viewport.clampRect.right) / (composer.viewport.edgeRect.right - composer.viewport.clampRect.right) * 5;
											}
										}
									}
								}

								if (vertical) {
									if (composer.viewport.posY < composer.viewport.clampRect.top) {
										if (composer.viewport.posY < composer.viewport.edgeRect.top) {
											if (distanceY < 0) distanceY = 0;
										} else {
											if (distanceY < 0) {
												distanceY /= 1 + (composer.viewport.clampRect.top - composer.viewport.posY) / (composer.viewport.clampRect.top - composer.viewport.edgeRect.top) * 5;
											}
										}
									} else if (composer.viewport.posY > composer.viewport.clampRect.bottom) {
										if (composer.viewport.posY > composer.viewport.edgeRect.bottom) {
											if (distanceY > 0) distanceY = 0;
										} else {
											if (distanceY > 0) {
												distanceY /= 1 + (composer.viewport.posY - composer.viewport.clampRect.bottom) / (composer.viewport.edgeRect.bottom - composer.viewport.clampRect.bottom) * 5;
											}
										}
									}
								}
							}

							float newX, newY;
							newX = composer.viewport.posX + (horizontal ? distanceX : 0);
							newY = composer.viewport.posY + (vertical ? distanceY : 0);
							// Both the position change and the edge glow pull can require a
							// redraw; |= keeps either result.
							invalidate |= composer.viewport.setPosition(newX, newY, "onScroll");
							invalidate |= composer.edgeGlow.pull(outsideLimitsX, outsideLimitsY, newX, newY, composer.viewport.clampRect, composer.viewport.width, composer.viewport.height);
						}
					}
				}
			}
		}
		if (invalidate) composer.invalidateViews();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityXIn, float velocityYIn)
	{
		// Velocities are negated to match onScroll's distances, which point opposite to finger
		// movement.
		if (composer.touchData.inProgress && composer.touchData.action == ViewSceneComposer.TouchAction.SCROLLING) composer.startFling((int) -velocityXIn, (int) -velocityYIn);
		else {
			TLALogger.debug("ViewSceneComposer::mGestureListener::onFling: ignore fling: " + composer.touchData);
		}
		return true;
	}
}
