/*
 * Lays out scene objects as ViewSceneItem views on top of ViewListObjects and loads two images for
 * each scene. The list thumbnail comes through loadItem and loadThumbnail; the header avatar comes
 * through SceneEntry.requestThumbnail and loadGenericThumbnail. Each SceneEntry keeps the object,
 * the highlight and grayout flags, the pending avatar request and its last completion, and pushes
 * them to its view whenever one exists. bindItem copies that state onto a newly bound view, and
 * setViewDetached takes it off again. setObj, reload, cancelPending and clearError drive the
 * avatar state, and the SceneListener must be set and ready before any avatar load starts.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

public class ViewListScenes extends ViewListObjects
{
	/**
	 * Package-visible so SceneEntry can read it directly. requestThumbnail checks it for null and
	 * isReady, but loadItem uses it without a check.
	 */
	SceneListener listener;
	/**
	 * One shared instance per list; bindItem gives it to every bound item view, and it is removed
	 * when the view is released.
	 */
	private final ViewSceneItem.PaletteProvider genericListener = new SceneItemBitmapBridge(this);
	/**
	 * Attached only through SceneHolder.attachListener and taken off on every detach, whether the
	 * view is released or not.
	 */
	private final ViewSceneItem.SceneItemStateListener itemListener = new SceneItemRefresher(this);
	
	public ViewListScenes(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public ViewListScenes(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ViewListScenes(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	public void setListener(SceneListener listener)
	{
		this.listener = listener;
		
		super.setListener(listener);
	}
	
	public SceneHolder getSceneItem(int index)
	{
		return (SceneHolder) super.getItem(index);
	}
	
	public SceneHolder addScene(TLObjectGeneric obj, int left, int top, int right, int bottom)
	{
		SceneEntry entry = new SceneEntry();
		entry.setObj(obj);
		return (SceneHolder) addItem(entry, left, top, right, bottom);
	}
	
	/**
	 * Finds existing scene item.
	 * @return null if not found.
	 */
	public SceneHolder findScene(TLObjectBrief brief)
	{
		SceneHolder result = null;
		if (brief != null)
		{
			// A linear scan in item order: the first entry whose object's brief equals the given
			// one wins, and items or objects that are null are skipped.
			for(int i = 0, e = getItemCount(); i < e; i++)
			{
				SceneHolder scene = getSceneItem(i);
				if (scene != null)
				{
					TLObjectGeneric obj = scene.getObj();
					if (obj != null)
					{
						if (brief.equals(obj.getBrief()))
						{
							result = scene;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		
	}
	
	@Override
	protected void setViewDetached(View view, boolean released)
	{
		ViewSceneItem v = toSceneItem(view);
		// The state listener is removed on every detach, so a view that is off screen reports
		// nothing. Everything else is cleared only when the view is released for reuse.
		v.setListener(null);
		if (released)
		{
			v.setObj(null);
			v.setAvatar(null);
			v.setSceneImage(null, false);
			v.setUploadData(null, false, false);
			v.setListenerGeneric(null);
		}
	}
	
	@Override
	protected void bindItem(ListItem item)
	{
		// Copies the entry's state into the newly bound view, so highlight and grayout set while
		// no view existed still show up.
		SceneEntry entry = toSceneEntry(item);
		ViewSceneItem v = entry.getSceneItem();
		v.setListenerGeneric(genericListener);
		v.setHighlightVisibility(entry.highlighted);
		v.setGrayoutVisibility(entry.grayedOut);
		v.setObj(entry.obj);
	}
	
	@Override
	protected void setImage(View view, Bitmap bitmap, boolean animated)
	{
		toSceneItem(view).setSceneImage(bitmap, animated);
	}
	
	@Override
	protected void setScaledImage(View view, ScaledBitmap data, boolean animated)
	{
		toSceneItem(view).setSceneImage(data.bitmap, animated);
	}
	
	@Override
	protected boolean hasImage(View view)
	{
		return toSceneItem(view).hasSceneImage();
	}
	
	@Override
	protected void recycleView(View view)
	{
		toSceneItem(view).refreshHeader();
	}
	
	@Override
	protected LoadResult loadItem(ListItem item, TLThumbnailSize size, Sender callback)
	{
		SceneEntry entry = toSceneEntry(item);
		// Only the list thumbnail is loaded here, at the size asked for; the header avatar is a
		// separate load made by requestThumbnail.
		return listener.loadThumbnail(entry.obj, size, callback);
	}
	

	private static SceneEntry toSceneEntry(ListItem item)
	{
		return (SceneEntry) item;
	}

	private static ViewSceneItem toSceneItem(View view)
	{
		return (ViewSceneItem) view;
	}

	static class SceneEntry extends ListItem
																implements SceneHolder
	{
		TLObjectGeneric obj;
		/**
		 * Cancel action for the pending avatar load; while it is non-null, requestThumbnail does
		 * nothing.
		 */
		Action request;
		// valid if loading completed
		TLRequestCompletion completion2;
		/**
		 * Passed to loadGenericThumbnail for loads that finish later.
		 */
		private final Sender loadCallback = new SceneAvatarHandler(this);
		private boolean highlighted;
		private boolean grayedOut;
		
		private SceneEntry()
		{
		}
		
		private ViewListScenes getScenes()
		{
			return (ViewListScenes) owner;
		}
		
		private ViewSceneItem getSceneItem()
		{
			return toSceneItem(view);
		}

		@Override
		public void setGrayedOut(boolean grayedOut)
		{
			if (this.grayedOut != grayedOut)
			{
				this.grayedOut = grayedOut;
				if (view != null)
				{
					getSceneItem().setGrayoutVisibility(this.grayedOut);
				}
			}
		}
		
		@Override
		public TLObjectGeneric getObj()
		{
			return obj;
		}

		@Override
		public void setObj(TLObjectGeneric obj)
		{
			// Compared by reference, so an equal but distinct object still resets the avatar load.
			if (this.obj != obj)
			{
				this.obj = obj;
				
				// Without a view only the field changes; bindItem hands the object to the view
				// once one is bound.
				if (view != null)
				{
					getSceneItem().setObj(this.obj);
				
					// reset loading status
					cancelThumbnailRequest();
					// Cancelling first and then clearing completion2 lets requestThumbnail start
					// afresh for the new object, even after an earlier error.
					completion2 = null;
					requestThumbnail();
				}
			}
		}
		

		@Override
		public View getView()
		{
			View view = null;
			if (this.view != null)
			{
				// Menus anchor to the item's own anchor view rather than to the whole item.
				view = getSceneItem().getViewMenuAnchor();
			}
			return view;
		}
		
		@Override
		public void setUploadData(SceneUploadInfo data, boolean animated, boolean animateStateChanged)
		{
			if (view == null)
			{
				// Non-null data on an entry without a view forces the view into being so the
				// upload state can show. Null data with no view does nothing, and so does any call
				// where createView still yields no view.
				if (data != null && owner != null)
				{
					// be sure the entry is activated
					createView();
					owner.layoutHandler.requestItemUpdate();
					
					if (view == null)
					{
						return;
					}
				}
				else
				{
					return;
				}
			}
			getSceneItem().setUploadData(data, animated, animateStateChanged);
		}
		
		/** A scene that has just finished uploading shows highlighted. */
		@Override
		public void markUploaded()
		{
			// highlighted stays set, so bindItem shows it again on any later view.
			highlighted = true;
			if (view != null)
				getSceneItem().setHighlightVisibility(true);
		}

		@Override
		public boolean isUploadIndicatorShown()
		{
			return view != null && getSceneItem().hasUploadIndicator();
		}
		
		@Override
		public void attachListener()
		{
			if (owner != null && view != null)
			{
				// getScenes casts owner, so this needs the owner to be a ViewListScenes.
				getSceneItem().setListener(getScenes().itemListener);
			}
		}
		
		@Override
		public void onDetached()
		{
			if (view != null)
			{
				getSceneItem().dumpState();
			}
		}
		

		public void cancelThumbnailRequest()
		{
			if (request != null)
			{
				// The field is cleared before the action runs, so a call back into this entry from
				// the action finds no pending request.
				Action action = request;
				request = null;
				action.run();
			}
		}
		
		/**
		 * Does nothing while a request is pending, there is no view, the header is not ready or
		 * the listener is not ready; a later reload or setObj retries.
		 */
		public void requestThumbnail()
		{
			if (request == null)
			{
				if (view != null)
				{
					ViewSceneItem item = getSceneItem();
				
					if (item.isHeaderReady())
					{
						if (owner != null)
						{
							ViewListScenes owner = getScenes();
							if (owner.listener != null && owner.listener.isReady())
							{
								boolean obtainAvatar;
								// After a success the avatar is fetched again only if the header
								// has lost it. Any other stored result, an error, blocks retries
								// until clearError or setObj resets it.
								if (completion2 == TLRequestCompletion.SUCCESS)
								{
									obtainAvatar = true;
									if (item.hasHeaderAvatar())
									{
										// avatar is already there
										obtainAvatar = false;
									}
								}
								else
								{
									// With no stored result this is true and with any error it is
									// false. For example, ERROR_INTERNAL blocks loading until
									// setObj, because clearError does not reset it.
									obtainAvatar = completion2 == null;
								}
								if (obtainAvatar)
								{
									LoadResult result = getScenes().listener.loadGenericThumbnail(obj, loadCallback);
									
									// The response may already hold the bitmap when the load
									// finishes at once; in that case the avatar is set now and
									// completion2 becomes SUCCESS.
									boolean ready = setAvatarFromResult(result.response);
										
									request = result.request;
									
									// No pending request and no bitmap means the load failed at
									// once. Storing ERROR_INTERNAL stops later calls from trying
									// again.
									if (request == null)
									{
										if (!ready)
										{
											completion2 = TLRequestCompletion.ERROR_INTERNAL;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		

		boolean setAvatarFromResult(Response response)
		{
			boolean ready = false;
			if (view != null)
			{
				// Only a complete Bitmap response is applied; anything else leaves completion2
				// unchanged and returns false, as does an entry with no view.
				Response cast = Response.castTo(Bitmap.class, response);
				if (Response.isComplete(cast))
				{
					Bitmap avatar = (Bitmap) cast.payload;
					getSceneItem().setAvatar(avatar);
					completion2 = TLRequestCompletion.SUCCESS;
					ready = true;
				}
			}
			return ready;
		}
		
		@Override
		public boolean isPinned()
		{
			// An item counts as pinned while its view shows an upload indicator.
			return view != null && getSceneItem().hasUploadIndicator();
		}
		
		@Override
		public void clearError()
		{
			super.clearError();
			if (completion2 == TLRequestCompletion.ERROR_NETWORK)
			{
				completion2 = null;
			}
		}
		
		@Override
		public void cancelPending()
		{
			super.cancelPending();
			// The avatar request is owned by this entry, so it is cancelled here after the base
			// cancel.
			cancelThumbnailRequest();
		}
		@Override
		public void reload(boolean manual)
		{
			super.reload(manual);
			// A reload also retries the avatar, subject to every check in requestThumbnail.
			requestThumbnail();
		}
		
		@Override
		public String identityHash()
		{
			// Identity follows the object's brief, the same key findScene matches on.
			return CommonUtils.describe(obj != null ? obj.getBrief() : null);
		}
	}
	

	
	public interface SceneHolder extends Item
	{
		public TLObjectGeneric getObj();
		public void setObj(TLObjectGeneric obj);
		public void setUploadData(SceneUploadInfo data, boolean animated, boolean animateStateChanged);
		public void setGrayedOut(boolean grayedOut);
		public boolean isUploadIndicatorShown();
		public void markUploaded();
		public void attachListener();
	}
	
	
	public interface SceneListener extends Callbacks
	{
		LoadResult loadThumbnail(TLObjectGeneric obj, TLThumbnailSize preferableSize, Sender callback);
		LoadResult loadBitmapThumbnail(Bitmap source, Sender callback);
		LoadResult loadGenericThumbnail(TLObjectGeneric obj, Sender callback);
		void releaseAll();
	}

}
