/*
 * Static helpers for views that guard against null views and pick a platform call by API level,
 * covering clicks, HTML text, the soft keyboard, view state, layout listeners, visible rectangles,
 * IME actions and backgrounds. The methods are independent, except that the state save and restore
 * pair agree that null means no state, and two helpers delegate to fromHtmlSafe and
 * setBackgroundCompat.
 */
package com.raldator.android.common.root.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

import java.lang.reflect.Field;

/**
 * Basic view-related utils
 */
public class ViewUtils
{
	/**
	 * Drops clicks that arrive while the view has no Handler, which is the case when it is not
	 * attached to a window.
	 */
	private static class ClickListenerWrapper
		implements View.OnClickListener
	{
		ClickListenerWrapper(View.OnClickListener listener) {
			wrappedListener = listener;
		}

		@Override
		public void onClick(View v) {
			if (null != v.getHandler()) {
				wrappedListener.onClick(v);
			}
		}

		private final View.OnClickListener wrappedListener;
	}

	public static void setClickListenerCompat(final View view, final View.OnClickListener listener) {
		if (null != view) {
			// Only before Honeycomb, and only for a non-null listener, is the click routed through
			// the wrapper; a null listener is passed straight through.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && null != listener) {
				view.setOnClickListener(new ClickListenerWrapper(listener));
			} else {
				view.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Returns the input unchanged when it is null or empty, and also after logging when parsing
	 * throws, so the result may be a plain String rather than styled text.
	 */
	public static CharSequence fromHtmlSafe(final String source) {
		if ( CommonUtils.isEmpty(source) ) {
			return source;
		}

		try {
			return Html.fromHtml(source);
		} catch (Throwable t) {
			TLALogger.warn("TLAViewUtils::safeFromHtml: failed", t);
			return source;
		}
	}

	public static CharSequence underlineHtml(final String source) {
		// A null source becomes an empty underline pair; the source is not escaped, so markup
		// inside it is parsed too.
		return fromHtmlSafe("<u>" + (null == source ? "" : source) + "</u>");
	}

	public static void hideKeyboard(View view) {
		if (null != view) {
			// Without a window token the view is not attached, so nothing is hidden.
			IBinder token = view.getWindowToken();
			if (null != token) {
				InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(token, 0);
			}
		}
	}

	public static void showKeyboard(View view) {
		if (null != view && view.requestFocus()) {
			InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static SparseArray saveHierarchyState(View view) {
		if (null == view) {
			return null;
		}

		SparseArray array = new SparseArray();
		view.saveHierarchyState(array);

		// An empty container is returned as null, so callers keep null for no state;
		// restoreHierarchyState treats null and empty alike.
		if (array.size() > 0) {
			return array;
		} else {
			return null;
		}
	}

	public static boolean restoreHierarchyState(View view, SparseArray state) {
		// True only means the state was handed to the view.
		if (null == view || null == state || 0 == state.size()) {
			return false;
		}

		view.restoreHierarchyState(state);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void removeGlobalLayoutListenerCompat(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (null == view || null == listener) {
			return;
		}

		ViewTreeObserver vto = view.getViewTreeObserver();

		// The ViewTreeObserver may no longer be alive and throw an IllegalStateException; silently ignore that.
		try {
			// Releases before API 16 only have the differently named removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				vto.removeOnGlobalLayoutListener(listener);
			} else {
				vto.removeGlobalOnLayoutListener(listener);
			}
		} catch (IllegalStateException isex) {
			// Ignored
		}
	}

	public static int getViewPagerScrollState(ViewPager pager) {
		// Stays 0, the value of ViewPager.SCROLL_STATE_IDLE, when the pager is null or the private
		// field cannot be read.
		int state = 0;

		if (null != pager) {
			// The ViewPager state is not published in any way, extract it via reflection
			try {
				Field field = ViewPager.class.getDeclaredField("mScrollState");
				field.setAccessible(true);
				state = field.getInt(pager);
			} catch (Throwable t) {
				TLALogger.warn("TLAViewUtils::getViewPagerScrollState: ", t);
			}
		}

		return state;
	}

	/**
	 * Fills out with the visible part of v relative to the visible top-left of relativeTo, or in
	 * global coordinates when relativeTo is null. For example, v visible at (100,200)-(300,400)
	 * and relativeTo visible from (50,80) gives (50,120)-(250,320). Returns false and empties out
	 * when either view has no visible area.
	 */
	public static boolean computeVisibleRect(View v, View relativeTo, Rect out) {
		boolean ok = false;

		if (null != out && null != v && v.getGlobalVisibleRect(out)) {
			if (null != relativeTo) {
				Rect relativeR = new Rect();
				if (relativeTo.getGlobalVisibleRect(relativeR, null)) {
					out.offset(-relativeR.left, -relativeR.top);
					ok = true;
				}
			} else {
				ok = true;
			}
		}

		// Clearing keeps a rectangle already filled for v from reaching the caller when relativeTo
		// is not visible.
		if (!ok && null != out) {
			out.setEmpty();
		}

		return ok;
	}

	/**
	 * Logs depth-first, indenting four more spaces per level; View.NO_ID prints as ffffffff.
	 */
	public static void dumpViewHierarchy(View view, String prefix) {
		if (null != view) {
			TLALogger.debug("TLAViewUtils::dumpViewHierarchy: "
					+ prefix
					+ " id="
					+ (Integer.toHexString(view.getId()))
					+ " class["
					+ view.getClass()
					+ "]");

			if (view instanceof ViewGroup) {
				String nextPrefix = prefix + "    ";
				ViewGroup groupView = (ViewGroup) view;
				for (int i = 0; i < groupView.getChildCount(); i++) {
					dumpViewHierarchy(groupView.getChildAt(i), nextPrefix);
				}
			}
		}
	}

	/**
	 * Replaces only the action bits and keeps the other option flags; bits of action outside
	 * IME_MASK_ACTION are dropped. For example, NEXT plus IME_FLAG_NO_EXTRACT_UI with action DONE
	 * becomes DONE plus that flag and returns true; asking for DONE again returns false.
	 */
	public static boolean setImeAction(EditText view, int action) {
		boolean changed = false;

		int imeOptions = view.getImeOptions();

		int orig = action & EditorInfo.IME_MASK_ACTION;
		int curr = imeOptions & EditorInfo.IME_MASK_ACTION;
		if (orig != curr) {
			changed = true;
			view.setImeOptions((imeOptions & ~EditorInfo.IME_MASK_ACTION) | orig);
		}

		return changed;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackgroundCompat(final View view, final Drawable background) {
		if (null != view) {
			// 16 is JELLY_BEAN, where setBackground replaced setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				view.setBackground(background);
			} else {
				view.setBackgroundDrawable(background);
			}
		}
	}

	public static void setBackgroundColorCompat(final View view, final int color) {
		if (null != view) {
			// Below API 17 the color goes through a ColorDrawable and setBackgroundCompat.
			if (Build.VERSION.SDK_INT < 17) {
				setBackgroundCompat(view, new ColorDrawable(color));
			} else {
				view.setBackgroundColor(color);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Drawable getDrawableCompat(int id, Context context) {
		// Context.getDrawable applies the context's theme; the older Resources call loads without
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getDrawable(id);
		} else {
			return context.getResources().getDrawable(id);
		}
	}
}
