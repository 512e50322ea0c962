/*
 * Shows a list of TLNubbin entries as ViewNubbinItem views, built on ViewListObjects. addNubbin
 * wraps a nubbin in a private NubbinEntry and passes it to addItem with its bounds. When the base
 * list asks for content, loadItem hands the nubbin to the NubbinListener. The bitmap that comes
 * back reaches the item view through setImage or setScaledImage, together with a scale. Views are
 * cast to ViewNubbinItem and items to NubbinEntry, so the list must hold only entries made by
 * addNubbin.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

public class ViewListNubbins extends ViewListObjects
{
	/**
	 * Kept apart from the base class copy so loadItem can call loadNubbinThumbnail; it must be set
	 * before any item loads, since loadItem does not check it for null.
	 */
	private NubbinListener listener;
	
	public ViewListNubbins(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public ViewListNubbins(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ViewListNubbins(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	public void setListener(NubbinListener listener)
	{
		this.listener = listener;
		
		super.setListener(listener);
	}
	
	public NubbinHolder getNubbinItem(int index)
	{
		return (NubbinHolder) super.getItem(index);
	}
	
	public NubbinHolder addNubbin(TLNubbin nubbin, int left, int top, int right, int bottom)
	{
		NubbinEntry entry = new NubbinEntry();
		entry.setNubbin(nubbin);
		return (NubbinHolder) addItem(entry, left, top, right, bottom);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// Set the same way whichever constructor ran, before the view is used.
		useFullSize = true;
	}
	
	
	
	@Override
	protected void bindItem(ListItem item)
	{
		
	}
	
	@Override
	protected void setViewDetached(View view, boolean released)
	{
		ViewNubbinItem v = toNubbinView(view);
		// A view that is detached but not released keeps its bitmap, so reattaching it needs no
		// reload. Releasing it drops the bitmap and resets the scale to 0.
		if (released)
		{
			v.setImage(null, 0);
		}
	}
	
	@Override
	protected void setImage(View view, Bitmap bitmap, boolean animated)
	{
		// A plain bitmap is drawn at scale 1, the same as an unscaled ScaledBitmap.
		setItemImage(view, bitmap, 1, animated);
	}
	
	@Override
	protected void setScaledImage(View view, ScaledBitmap data, boolean animated)
	{
		setItemImage(view, data.bitmap, data.scale, animated);
	}
	
	private void setItemImage(View view, Bitmap bitmap, float scale, boolean animated)
	{
		ViewNubbinItem v = toNubbinView(view);
		v.setImage(bitmap, scale);
	}
	
	@Override
	protected boolean hasImage(View view)
	{
		ViewNubbinItem v = toNubbinView(view);
		// Only a null image counts as missing. AppConstants.EMPTY_BITMAP counts as present here,
		// although ViewNubbinItem.onDraw skips drawing it.
		return v.getImage() != null;
	}
	
	@Override
	protected void recycleView(View view)
	{
		
	}
	
	@Override
	protected LoadResult loadItem(ListItem item, TLThumbnailSize size, Sender callback)
	{
		NubbinEntry entry = toNubbinEntry(item);
		// The requested thumbnail size is not passed on; the listener decides on its own what to
		// load for the nubbin.
		return listener.loadNubbinThumbnail(entry.nubbin, callback);
	}
	

	private static NubbinEntry toNubbinEntry(ListItem item)
	{
		return (NubbinEntry) item;
	}

	private static ViewNubbinItem toNubbinView(View view)
	{
		return (ViewNubbinItem) view;
	}

	private static class NubbinEntry extends ListItem
															implements NubbinHolder
	{
		private TLNubbin nubbin;
		
		
		@Override
		public TLNubbin getNubbin()
		{
			return nubbin;
		}

		@Override
		public void setNubbin(TLNubbin nubbin)
		{
			if (this.nubbin != nubbin)
			{
				this.nubbin = nubbin;

			}
		}

		@Override
		public String identityHash()
		{
			// Items are told apart by the nubbin's brief; an entry with no nubbin describes null.
			return CommonUtils.describe(nubbin != null ? nubbin.mBrief : null);
		}
	}
	
	
	
	
	
	public interface NubbinHolder extends Item
	{
		public TLNubbin getNubbin();
		public void setNubbin(TLNubbin nubbin);
	}
	
	
	public interface NubbinListener extends Callbacks
	{
		LoadResult loadNubbinThumbnail(TLNubbin nubbin, Sender callback);
	}

}
