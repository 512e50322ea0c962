/*
 * Fills a scene item header view with a title, user name, relative time, touch count, touch icon
 * and a circular avatar, and can recolor the header from a Palette. Each setter looks up its child
 * by id in the attached view and does nothing when that child is absent. For views tagged for
 * palette use, onAttached records the original background and text colors so that applyPalette can
 * put them back when no vibrant swatch is found. onDetached clears that state and the cached
 * avatar bitmaps. The static formatTime and formatCount build the strings shown in the time and
 * touch count views.
 */
package com.raldator.android.views;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v7.graphics.Palette;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.res.text.Plurals;
import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.math.RoundType;
import com.raldator.common.root.CommonUtils;

import java.util.Calendar;

/**
 * Helper for a scene item header view: sets its texts, avatar and palette colors.
 */
public class HelperViewSceneItemHeader extends ViewAttacher
{
	public void setTitle(final String title)
	{
		TextView titleView = findTitleView();

		if (titleView != null)
			titleView.setText(title);
	}

	public void setUser(final String user)
	{
		TextView userView = findUserView();

		if (userView != null)
			userView.setText(user);
	}

	/**
	 * The text comes from formatTime using the view's own resources; a null scheme falls back to
	 * the first SchemeTime constant there.
	 */
	public void setTime(final long time, final SchemeTime scheme)
	{
		TextView timeView = findTimeView();

		if (timeView != null)
			timeView.setText(formatTime(time, timeView.getResources(), scheme));
	}

	public void setTouchCount(int count)
	{
		TextView touchCountView = findTouchCountView();

		if (touchCountView != null)
			touchCountView.setText(formatCount(count, touchCountView.getResources()));
	}

	public void setTouched(boolean touched)
	{
		TextView touchIcon = findTouchCountIcon();

		if (touchIcon != null)
			touchIcon.setText(touched ? R.string.sceneitem_icon_untouch : R.string.sceneitem_icon_touch);
	}

	/**
	 * Both avatar setters return early on this check, so an avatar passed while no view is
	 * attached, or on a layout without the avatar child, is dropped rather than stored.
	 */
	public boolean canShowAvatar()
	{
		return (hasView() && findAvatarView() != null);
	}

	public void setFallbackAvatar(final Bitmap fallback)
	{
		// Identical bitmaps are skipped to avoid redrawing; a fallback is only stored, not drawn,
		// while a user avatar other than AppConstants.EMPTY_BITMAP is set.
		if (!canShowAvatar() || avatarBitmap == fallback)
			return;

		avatarBitmap = fallback;

		if (userAvatarBitmap != null && userAvatarBitmap != AppConstants.EMPTY_BITMAP)
			return;

		updateAvatarView();
	}

	/**
	 * True for any non-null user avatar, including AppConstants.EMPTY_BITMAP, even though that one
	 * is drawn as the fallback.
	 */
	public boolean hasAvatar()
	{
		return (userAvatarBitmap != null);
	}

	public void setAvatar(final Bitmap avatar)
	{
		// The comparison is by reference, so passing the same Bitmap object again skips the redraw
		// even if its pixels have changed since.
		if (!canShowAvatar() || userAvatarBitmap == avatar)
			return;

		userAvatarBitmap = avatar;
		updateAvatarView();
	}

	/**
	 * Renders the chosen bitmap as a circle whose side is the sceneitem_complex_avatar_size
	 * dimension. A source of any other size is first center-cropped and scaled into
	 * scaledAvatarBitmap, then drawn through a BitmapShader as an oval into circleAvatarBitmap.
	 * Both buffers are created once and cleared with eraseColor on later calls, so the ImageView
	 * keeps receiving the same circle bitmap object.
	 */
	private void updateAvatarView()
	{
		ImageView iconImage = findAvatarView();

		if (iconImage != null)
		{
			// A user avatar equal to AppConstants.EMPTY_BITMAP is treated as absent, so the fallback
			// avatar is drawn instead.
			Bitmap from = (userAvatarBitmap != null && userAvatarBitmap != AppConstants.EMPTY_BITMAP ?
					userAvatarBitmap :
					avatarBitmap);

			if (from == null)
			{
				iconImage.setImageDrawable(null);
			}
			else
			{
				int w = from.getWidth();
				int h = from.getHeight();

				// A bitmap with zero width or height clears the image instead of being scaled.
				if (w > 0 && h > 0)
				{
					int size = view.getResources().getDimensionPixelSize(R.dimen.sceneitem_complex_avatar_size);

					if (w != size || h != size)
					{
						if (scaledAvatarBitmap == null)
							scaledAvatarBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						else
							scaledAvatarBitmap.eraseColor(0);

						Canvas scaler = new Canvas(scaledAvatarBitmap);
						// s2 works out to min(w, h), the side of the largest centered square. For
						// a 200x100 source and size 48, scaleFactor is 100/48, s2 is 100, and r2
						// spans 50 to 150 across and 0 to 100 down; that square is then drawn into
						// the 48x48 r1.
						float scaleFactor = (float) Math.min(w, h) / size;
						int s2 = RoundType.ROUND.apply(scaleFactor * size);
						Rect r1 = new Rect(0, 0, size, size);
						Rect r2 = new Rect();
						r2.left = (w - s2) / 2;
						r2.right = r2.left + s2;
						r2.top = (h - s2) / 2;
						r2.bottom = r2.top + s2;

						scaler.drawBitmap(from, r2, r1, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
						from = scaledAvatarBitmap;
					}

					if (circleAvatarBitmap == null)
						circleAvatarBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					else
						circleAvatarBitmap.eraseColor(0);

					Canvas circler = new Canvas(circleAvatarBitmap);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

					// CLAMP tiling is enough because from is exactly size by size at this point,
					// so an oval over 0..size samples only inside the bitmap.
					paint.setShader(new BitmapShader(from, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
					circler.drawOval(new RectF(0, 0, size, size), paint);

					iconImage.setImageBitmap(circleAvatarBitmap);
				}
				else
				{
					iconImage.setImageDrawable(null);
				}
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onAttached(View attachedView)
	{
		super.onAttached(attachedView);

		// Palette handling is on only when the view's tag equals the tag_use_palette string. The
		// fields below are reset first so that values from a previous attach never carry over.
		usePalette = view.getResources().getString(R.string.tag_use_palette).equals(view.getTag());

		paletteBackground = null;
		paletteBackgroundColor = 0;

		titleTextColors = null;
		userTextColors = null;
		timeTextColors = null;
		touchCountTextColors = null;

		if (usePalette)
		{
			Drawable bg = view.getBackground();

			// ColorDrawable.getColor needs Honeycomb. On older releases, or with any other
			// background, the drawable itself is kept so applyPalette can restore it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
					bg instanceof ColorDrawable)
				paletteBackgroundColor = ((ColorDrawable) bg).getColor();
			else
				paletteBackground = bg;

			TextView tv;

			// Text colors are kept as a ColorStateList so that state-dependent colors come back
			// unchanged when applyPalette falls back.
			if ((tv = findTitleView()) != null)
				titleTextColors = tv.getTextColors();

			if ((tv = findUserView()) != null)
				userTextColors = tv.getTextColors();

			if ((tv = findTimeView()) != null)
				timeTextColors = tv.getTextColors();

			if ((tv = findTouchCountView()) != null)
				touchCountTextColors = tv.getTextColors();
		}
	}

	@Override
	protected void onDetached(View detachedView)
	{
		// Dropping the cached bitmaps means the next attach creates new scaled and circle buffers
		// sized from that view's resources.
		avatarBitmap = null;

		userAvatarBitmap = null;
		scaledAvatarBitmap = null;
		circleAvatarBitmap = null;

		usePalette = false;

		paletteBackground = null;
		paletteBackgroundColor = 0;

		titleTextColors = null;
		userTextColors = null;
		timeTextColors = null;
		touchCountTextColors = null;

		super.onDetached(detachedView);
	}

	public TextView findTitleView()
	{
		return (TextView) view.findViewById(R.id.scene_item_title);
	}

	public TextView findTimeView()
	{
		return (TextView) view.findViewById(R.id.scene_item_time);
	}

	public TextView findUserView()
	{
		return (TextView) view.findViewById(R.id.scene_item_user);
	}

	public ImageView findAvatarView()
	{
		return (ImageView) view.findViewById(R.id.scene_item_avatar);
	}

	public View findTouchCountFrame()
	{
		return view.findViewById(R.id.scene_item_touchcount_frame);
	}

	public TextView findTouchCountIcon()
	{
		return (TextView) view.findViewById(R.id.scene_item_touchcount_icon);
	}

	public TextView findTouchCountView()
	{
		return (TextView) view.findViewById(R.id.scene_item_touchcount);
	}

	/**
	 * Picks the largest unit that fits the age, truncating by integer division: under a minute
	 * gives the now text, then whole minutes below an hour, hours below a day, days below a week
	 * and weeks below five weeks. For example, an age of 150 minutes gives hours with quantity 2.
	 * A time of zero or less gives an empty string.
	 */
	public static String formatTime(final long time, final Resources res, SchemeTime scheme)
	{
		String timeString = null;

		if (time > 0)
		{
			if (scheme == null)
				scheme = SchemeTime.values()[0];

			final long now = System.currentTimeMillis();

			// A time in the future also lands here, since it is not older than one minute before
			// now.
			if (time >= now - DateUtils.MINUTE_IN_MILLIS)
			{
				timeString = res.getString(scheme.mTextNow);
			}
			else
			{
				long dt = (now - time);

				if (dt < DateUtils.HOUR_IN_MILLIS)
				{
					int minutes = (int) (dt / DateUtils.MINUTE_IN_MILLIS);

					timeString = Plurals.getQuantityString(res, scheme.mTextMinutes, minutes, minutes);
				}
				else if (dt < DateUtils.DAY_IN_MILLIS)
				{
					int hours = (int) (dt / DateUtils.HOUR_IN_MILLIS);

					timeString = Plurals.getQuantityString(res, scheme.mTextHours, hours, hours);
				}
				else if (dt < DateUtils.WEEK_IN_MILLIS)
				{
					int days = (int) (dt / DateUtils.DAY_IN_MILLIS);

					timeString = Plurals.getQuantityString(res, scheme.mTextDays, days, days);
				}
				else if (dt < (DateUtils.WEEK_IN_MILLIS * 5))
				{
					int weeks = (int) (dt / DateUtils.WEEK_IN_MILLIS);

					timeString = Plurals.getQuantityString(res, scheme.mTextWeeks, weeks, weeks);
				}
				else
				{
					Calendar tmCal = Calendar.getInstance();
					tmCal.setTimeInMillis(time);
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTimeInMillis(now);

					// Month age is counted in calendar months rather than elapsed time and wrapped
					// into 1..12. With now in March and the time in November, 2 - 10 = -8 becomes
					// 4.
					int monthAge = nowCal.get(Calendar.MONTH) - tmCal.get(Calendar.MONTH);

					if (monthAge <= 0)
						monthAge += 12;

					int yearAge = nowCal.get(Calendar.YEAR) - tmCal.get(Calendar.YEAR);

					// Ages up to 53 weeks that span fewer than 12 calendar months are shown in
					// months; older ones fall through to the difference in calendar years.
					if (dt <= (DateUtils.WEEK_IN_MILLIS * 53) && monthAge < 12)
					{
						timeString = Plurals.getQuantityString(res, scheme.mTextMonths, monthAge, monthAge);
					}
					else
					{
						// Same calendar month in the same year counts as one year
						if (yearAge == 0 && monthAge == 12)
							yearAge = 1;

						timeString = Plurals.getQuantityString(res, scheme.mTextYears, yearAge, yearAge);
					}
				}
			}
		}

		return CommonUtils.emptyIfNull(timeString);
	}

	/**
	 * Counts of 1000 and above are rounded half up to thousands or millions by adding half the
	 * divisor before integer division: 1499 gives "1K", 1500 gives "2K" and 2500000 gives "3M".
	 * Zero and negative counts print as "0".
	 */
	public static String formatCount(final int touchCount, final Resources resources)
	{
		return (touchCount <= 0 ? "0" :
				touchCount < 1000 ? Integer.toString(touchCount) :
						touchCount < 1000000 ? Integer.toString((touchCount + 500) / 1000) + "K" :
								Integer.toString((touchCount + 500000) / 1000000) + "M");
	}

	public boolean usesPalette()
	{
		return usePalette;
	}

	/**
	 * Without a vibrant swatch, including when palette is null, the background and text colors
	 * captured in onAttached are put back. With a swatch, the background takes the swatch color,
	 * title and user take its title text color, and time and touch count take its body text color.
	 * Nothing happens unless the attached view was tagged for palette use.
	 */
	public void applyPalette(Palette palette)
	{
		if (!hasView() || !usePalette)
			return;

		Palette.Swatch swatch = null;

		if (palette != null)
			swatch = palette.getVibrantSwatch();

		if (swatch == null)
		{
			// A saved drawable takes precedence; otherwise the saved ColorDrawable color is
			// applied, which is 0 when none was found at attach time.
			if (paletteBackground != null)
				ViewUtils.setBackgroundCompat(view, paletteBackground);
			else
				ViewUtils.setBackgroundColorCompat(view, paletteBackgroundColor);

			TextView tv;

			if ((tv = findTitleView()) != null)
				tv.setTextColor(titleTextColors);

			if ((tv = findUserView()) != null)
				tv.setTextColor(userTextColors);

			if ((tv = findTimeView()) != null)
				tv.setTextColor(timeTextColors);

			if ((tv = findTouchCountView()) != null)
				tv.setTextColor(touchCountTextColors);
		}
		else
		{
			ViewUtils.setBackgroundColorCompat(view, swatch.getRgb());

			TextView tv;

			if ((tv = findTitleView()) != null)
				tv.setTextColor(swatch.getTitleTextColor());

			if ((tv = findUserView()) != null)
				tv.setTextColor(swatch.getTitleTextColor());

			if ((tv = findTimeView()) != null)
				tv.setTextColor(swatch.getBodyTextColor());

			if ((tv = findTouchCountView()) != null)
				tv.setTextColor(swatch.getBodyTextColor());
		}
	}

	/**
	 * Time format schemes
	 */
	public enum SchemeTime
	{
		/**
		 * SHORTEST is the first constant, which formatTime uses when no scheme is passed.
		 */
		SHORTEST(R.string.time_now,
				R.plurals.time_mins_n,
				R.plurals.time_hours_n,
				R.plurals.time_days_n,
				R.plurals.time_weeks_n,
				R.plurals.time_months_n,
				R.plurals.time_years_n);

		/**
		 * mTextNow is a plain string resource. Each of the others is a plurals resource that
		 * receives the count as both the quantity and the format argument.
		 */
		public final int mTextNow;
		public final int mTextMinutes;
		public final int mTextHours;
		public final int mTextDays;
		public final int mTextWeeks;
		public final int mTextMonths;
		public final int mTextYears;

		SchemeTime(final @StringRes int now,
				   final @PluralsRes int minutes,
				   final @PluralsRes int hours,
				   final @PluralsRes int days,
				   final @PluralsRes int weeks,
				   final @PluralsRes int months,
				   final @PluralsRes int years)
		{
			mTextNow = now;
			mTextMinutes = minutes;
			mTextHours = hours;
			mTextDays = days;
			mTextWeeks = weeks;
			mTextMonths = months;
			mTextYears = years;
		}
	}

	/**
	 * Fallback avatar, drawn whenever userAvatarBitmap is null or AppConstants.EMPTY_BITMAP.
	 */
	private Bitmap avatarBitmap;
	private Bitmap userAvatarBitmap;
	/**
	 * Reusable size-by-size drawing buffers; circleAvatarBitmap is the bitmap handed to the
	 * ImageView.
	 */
	private Bitmap scaledAvatarBitmap;
	private Bitmap circleAvatarBitmap;
	private boolean usePalette;
	/**
	 * Original header background and text colors, captured in onAttached when usePalette is set
	 * and restored by applyPalette.
	 */
	private Drawable paletteBackground;
	private int paletteBackgroundColor;
	private ColorStateList titleTextColors;
	private ColorStateList userTextColors;
	private ColorStateList timeTextColors;
	private ColorStateList touchCountTextColors;
}
