/*
 * A manual test screen for progress widgets. Its buttons either post test runnables on a shared
 * handler or step an arc drawable's level. applyProgress sends one fraction to both an animated
 * UploadBar and a scene item. UploadBar remembers the last ProgressData and when it arrived. On an
 * animated change it starts a ValueScroller toward the new value, with a duration based on how
 * fast earlier increases came in, as measured by a MedianVelocityTracker. computeScroll then
 * copies the scroller position into the bar each frame until the scroller stops. Each test calls
 * stopAllTasks first, so runnables from a previous test never overlap.
 */
package com.raldator.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldator.android.LoginExemptFragment;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.android.math.RoundType;
import com.raldator.android.views.MedianVelocityTracker;
import com.raldator.android.views.ProgressArcDrawable;
import com.raldator.android.views.ValueScroller;
import com.raldator.android.views.ViewSceneItem;
import com.raldator.common.root.CommonUtils;

import java.util.Random;

public class FragmentTestProgress extends BaseFragment implements LoginExemptFragment
{
	/**
	 * Value pair compared on both fields, so setProgressData can treat a repeated identical update
	 * as no change.
	 */
	private static class ProgressData
	{
		/**
		 * Position in bar units; applyProgress scales a 0..1 fraction by 10000, so 0.25 becomes
		 * 2500.
		 */
		public int value;
		/**
		 * Only while the previous data was active does the bar measure an update rate to pace its
		 * animation.
		 */
		public boolean active;

		ProgressData() {}


		@Override public String toString()
		{
			return "{v:" + value + ", r:" + active + "}";
		}


		@Override public boolean equals(Object obj)
		{
			boolean isEqual;

			isEqual = (obj == this);

			if (!isEqual) {
				isEqual = (obj instanceof ProgressData);

				if (isEqual) {
					final ProgressData that;

					that = (ProgressData)obj;
					isEqual = (that.value == this.value);
					if (isEqual) isEqual = that.active == this.active;
				}
			}

			return isEqual;
		}
	}

	public static class UploadBar extends ProgressBar
	{
		public ProgressData progressData;
		/**
		 * The elapsedRealtime of the last accepted change; the next increase uses it as the start
		 * of its timing sample.
		 */
		long lastUpdateTime;

		/**
		 * Holds the animated position that the bar follows; setProgressData starts or snaps it,
		 * and computeScroll advances it.
		 */
		private final ValueScroller scroller = ValueScroller.create();
		private final MedianVelocityTracker smoother = new MedianVelocityTracker();


		public UploadBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			initAttrs(context, attrs, defStyle);
		}


		public UploadBar(Context context, AttributeSet attrs) {
			super(context, attrs);

			initAttrs(context, attrs, 0);
		}


		public UploadBar(Context context)
		{
			super(context);

			initAttrs(context, null, 0);
		}


		/**
		 * Runs on each frame. While scroller.update reports motion, the rounded position is pushed
		 * to the bar and another frame is requested. The first false result ends the loop until a
		 * new start posts an invalidate again.
		 */
		@Override public void computeScroll()
		{
			super.computeScroll();

			boolean continueLooping;

			continueLooping = false;

			if (scroller.update()) {
				continueLooping = true;
				updateProgress();
			}

			if (continueLooping) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}


		private void initAttrs(Context context, AttributeSet attrs, int defStyle)
		{
		}


		private static long getTimestamp()
		{
			return SystemClock.elapsedRealtime();
		}


		/**
		 * Keeps the bar within 0..10000, the scale applyProgress uses; for example 10400 becomes
		 * 10000 and -3 becomes 0.
		 */
		private void setClampedProgress(int progress)
		{
			progress = Math.max(0, progress);
			progress = Math.min(progress, 10000);

			setProgress(progress);
		}


		private void updateProgress()
		{
			setClampedProgress(RoundType.ROUND.apply(scroller.getCurrentPosition()));
		}


		/**
		 * When the data equals the current data, the only work is a non-animated call jumping a
		 * running scroller to its end. Otherwise the new data and a timestamp are stored, and the
		 * bar either animates toward the new value or snaps to it.
		 */
		public void setProgressData(ProgressData value, boolean isAnimated)
		{
			boolean didDoUpdate, wasReset;

			didDoUpdate = false;
			wasReset = true;

			if (CommonUtils.equalsNullSafe(this.progressData, value)) {
				if (!isAnimated && scroller.isActive()) {
					scroller.finish(true);
					didDoUpdate = true;
				}
			}
			else {
				final ProgressData prev;
				final long prevTime;

				final int prevValue, nextValue;
				final boolean prevActive, nextActive;

				prev = this.progressData;
				prevTime = this.lastUpdateTime;

				this.progressData = value;
				this.lastUpdateTime = getTimestamp();


				// Null data counts as inactive with value 0, so the first update animates from 0.
				prevActive = ((prev != null) && prev.active);
				prevValue = (prev != null ? prev.value : 0);
				nextActive = ((progressData != null) && progressData.active);
				nextValue = (progressData != null ? progressData.value : 0);

				if (isAnimated) {
					if (prevValue != nextValue) {
						long duration;
						float velocity;

						didDoUpdate = true;
						wasReset = true;

						// With no measured rate (first sample, inactive previous data, or a
						// decrease), the scroller gets 10 ms and zero velocity, which is close to
						// a jump.
						duration = 10L;
						velocity = 0.0f;

						// While growing, the animation speed follows the measured rate of progress updates
						if (prevActive) {
							if (nextValue > prevValue) {
								final long timeNow;

								timeNow = lastUpdateTime;

								// The sample is the growth between the previous update and this
								// one over the time between them.
								smoother.addSample(nextValue - prevValue, prevTime, timeNow);
								velocity = smoother.getVelocity();

								if (velocity > 0.0f) {
									// The collected samples are kept for the next update only if
									// the upload is still active.
									wasReset = !nextActive;
									// The new step's time at the measured rate is added to what
									// remains of the current animation, then clamped to 10..60000
									// ms. For example, 200 ms remaining, a step of 500 and
									// velocity 0.5 give 200 + ceil(500 / 0.5) = 1200 ms.
									duration = Math.min(Math.max(10L, scroller.getRemainingTime() + RoundType.CEIL.apply((nextValue - prevValue) / velocity)), 60000L);
								}
								else {
									velocity = 0.0f;
								}
							}
						}

						// An invalidate is posted only when start reports it began, which starts
						// the computeScroll loop.
						if (scroller.start(nextValue, velocity, 0.0f, duration, 0L)) {
							ViewCompat.postInvalidateOnAnimation(this);
						}
					}
				}
				else {
					// A non-animated change moves the scroller directly, so any running animation
					// is replaced by the new value.
					scroller.setCurrentPosition(nextValue);
					didDoUpdate = true;
				}
			}

			if (didDoUpdate) updateProgress();
			// Velocity history is dropped unless an active, growing upload produced a positive
			// rate, so unrelated jumps don't skew later durations.
			if (wasReset) smoother.reset();
		}
	}

	public FragmentTestProgress()
	{
		super(false);

		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
	}


	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return registerView(inflater.inflate(R.layout.fragment_test_progress, container, false));
	}


	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// getLevelDrawable later reads back this drawable instance to step its level.
		findDrawableView(view).setImageDrawable(new ProgressArcDrawable(getResources()));

		ViewUtils.setClickListenerCompat(
			view.findViewById(R.id.test_btn1),
			new TestProgressFirstClickListener(this));

		ViewUtils.setClickListenerCompat(
			view.findViewById(R.id.test_btn2),
			new TestProgressSecondClickListener(this));

		ViewUtils.setClickListenerCompat(
			view.findViewById(R.id.test_btn3),
			new TestProgressThirdClickListener(this));

		ViewUtils.setClickListenerCompat(
			view.findViewById(R.id.test_btn4),
			new TestProgressFourthClickListener(this));
	}


	/**
	 * Removes every pending test runnable and message from the handler before the base class stops
	 * its own tasks.
	 */
	@Override protected void stopAllTasks()
	{
		handler.removeCallbacksAndMessages(null);

		super.stopAllTasks();
	}


	private UploadBar getProgressBar()
	{
		return (UploadBar)findChildView(R.id.test_progress);
	}


	private ViewSceneItem getSceneItem()
	{
		return (ViewSceneItem)findChildView(R.id.test_scene);
	}


	private static ImageView findDrawableView(View view)
	{
		return (ImageView)(view.findViewById(R.id.test_drawable));
	}


	private ProgressArcDrawable getLevelDrawable()
	{
		return (ProgressArcDrawable)(findDrawableView(getView()).getDrawable());
	}


	/**
	 * Takes a 0..1 fraction; 0.25 sets the bar to 2500 with animation, and the scene item's
	 * mainProgress to 25.
	 */
	void applyProgress(float value)
	{
		final ProgressData pd;
		final SceneUploadInfo sui;

		pd = new ProgressData();
		pd.value = RoundType.ROUND.apply(value * 10000);
		pd.active = true;

		getProgressBar().setProgressData(pd, true);

		sui = new SceneUploadInfo();
		sui.state = SceneUploadState.RUNNING;
		sui.hasContent = false;
		sui.mainProgress = 100 * value;
		getSceneItem().setUploadData(sui, false, true);
	}


	final Handler handler = new TestProgressHandler(this);


	final void doTest1()
	{
		// Clears the previous test's queued runnables before posting a new one.
		stopAllTasks();

		TLALogger.debug("FragmentTestProgress::doTest1:");

		handler.post(new TestProgressTest1Runnable(this));

	}

	final void doTest2()
	{
		stopAllTasks();

		TLALogger.debug("FragmentTestProgress::doTest2:");

		handler.post(new TestProgressTest2Runnable(this));
	}


	final void doTest3()
	{
		stopAllTasks();

		TLALogger.debug("FragmentTestProgress::doTest3:");

		final Random rand;

		rand = new Random();
		handler.post(new TestProgressTest3Runnable(this, rand));
	}


	/**
	 * Steps the level by 1000 and wraps modulo 1000000; for example, 999500 becomes 500.
	 */
	final void advanceLevel()
	{
		stopAllTasks();

		final ProgressArcDrawable lvl = getLevelDrawable();
		int v;

		v = lvl.getLevel();
		v = ((v + 1000) % 1000000);

		lvl.setLevel(v);
	}
}
