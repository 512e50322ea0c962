/*
 * Connects ViewListScenes to FragmentUserScenes: the list calls these callbacks, and each one
 * forwards to the fragment's state, scheduler or data provider. A scene tap shows a popup menu
 * when the scene's upload completed in a state other than SUCCEEDED, and otherwise opens the
 * viewer when the scene has a uuid. Reaching the bottom requests further remote pages. The
 * callbacks also load thumbnails and avatars, inflate the item, load-more and search header views,
 * and queue handler messages 7 or 8 as the scroll direction changes. Several callbacks do nothing
 * unless the fragment is activated.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.android.views.ViewListObjects;
import com.raldator.android.views.ViewListScenes;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.android.views.ViewSceneItem;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

	class SceneListListener2 implements ViewListScenes.SceneListener
	{
		/**
		 * The menu and spinner listeners created here reach the fragment through this field.
		 */
		final FragmentUserScenes fragment;

		SceneListListener2( FragmentUserScenes f )
		{
			fragment = f;
		}

		@Override
		public void onDataChanged()
		{
			fragment.scheduleItemViews();
		}

		@Override
		public void releaseAll()
		{
			fragment.hintsHelper.requestShow();
		}

		@TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		@Override
		public void onItemClicked( ViewListObjects.Item item )
		{
			// The click handler for a scene item.
			TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: " );
			// The cast requires the clicked item to be a ViewListScenes.SceneHolder.
			final ViewListScenes.SceneHolder holder = (ViewListScenes.SceneHolder) item;
			holder.onDetached();

			final Handler handler = fragment.getHandler();
			// Queued messages 8 and 7 are dropped and the action bar is shown before any other
			// check, so every tap leaves the bar visible with neither message pending.
			handler.removeMessages( 8 );
			handler.removeMessages( 7 );
			fragment.getAppActivity().getSupportActionBar().show();

			// The click is ignored when there are no parameters or while a modal task runs, but
			// the bar has already been shown by then.
			if( fragment.params == null )
			{
				TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: no parameters" );
			}
			else if( fragment.hasModalTask() )
			{
				TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: modal task is executing" );
			}
			else
			{
				// findSceneItem maps the view holder back to the fragment's SceneItem, and null
				// means there is no match.
				final FragmentUserScenes.SceneItem item1 = FragmentUserScenes.findSceneItem( fragment, holder );

				if( item1 == null )
				{
					TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: item not found" );
				}
				else
				{
					final TLObjectBrief brief = item1.object.getBrief();
					// scenes whose upload has not succeeded get a menu instead of the viewer
					if( Response.isComplete( item1.uploadState ) && ( (SceneUploadInfo) item1.uploadState.payload ).state != null && ( (SceneUploadInfo) item1.uploadState.payload ).state != SceneUploadState.SUCCEEDED )
					{
						TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: will show menu for object: " + CommonUtils.describe( brief ) );

						// The holder's view anchors the popup; without that view no menu appears
						// and the click ends here.
						final View anchor = holder.getView();
						if( anchor == null )
						{
							TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: menu - no anchor for object: " + CommonUtils.describe( brief ) );
						}
						else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
						{
							// From API 11 the platform PopupMenu is used, and older devices take
							// the support PopupMenu branch below.
							final PopupMenu menuApi11 = new PopupMenu( fragment.getActivity(), anchor );

							// PopupMenu.inflate( int ) exists only from API 14, so API 11 to 13
							// inflate the same resource through getMenuInflater.
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
							{
								menuApi11.inflate( R.menu.scene_local );
							}
							else
							{
								menuApi11.getMenuInflater().inflate( R.menu.scene_local, menuApi11.getMenu() );
							}

							// The retry item is visible only when the upload state is PAUSE, and
							// it is skipped if the menu has no such item.
							final MenuItem item2 = menuApi11.getMenu().findItem( R.id.menuitem_scene_local_retry );
							if( item2 != null )
								item2.setVisible( ( (SceneUploadInfo) item1.uploadState.payload ).state == SceneUploadState.PAUSE );

							// Both menu variants pass the click and the brief captured at tap time
							// to FragmentUserScenes.handleSceneMenuItem.
							menuApi11.setOnMenuItemClickListener( new SceneMenuItemClickListener(this, brief) );
							menuApi11.show();
						}
						else
						{
							final android.support.v7.widget.PopupMenu menuBackwardCompat = new android.support.v7.widget.PopupMenu( fragment.getActivity(), anchor );
							menuBackwardCompat.inflate( R.menu.scene_local );

							final MenuItem item2 = menuBackwardCompat.getMenu().findItem( R.id.menuitem_scene_local_retry );
							if( item2 != null )
								item2.setVisible( ( (SceneUploadInfo) item1.uploadState.payload ).state == SceneUploadState.PAUSE );

							menuBackwardCompat.setOnMenuItemClickListener( new SceneLocalMenuClickListener( this, brief ) );
							menuBackwardCompat.show();
						}
					}
					else if( brief.hasUuid() )
					{
						TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: will show viewer for: " + CommonUtils.describe( brief ) );
						// The viewer receives the scene object together with the holder's content
						// key and view.
						FragmentUserScenes.openObjectViewer( fragment, item1.object, false, holder.getContentKey(), holder.getView() );
					}
					else
						TLALogger.debug( "FragmentUserScenes::mViewListListener::onItemClicked: no click action for scene: " + CommonUtils.describe( brief ) );

				}
			}
		}

		@Override
		public void onLoadMoreClicked()
		{
			TLALogger.debug( "FragmentUserScenes::mViewListListener::onLoadMoreClicked:" );
			boolean enableMore;
			if( !fragment.isActivated() )
				TLALogger.debug( "FragmentUserScenes::mViewListListener::onLoadMoreClicked: not in activated state" );
			else
			{
				// With no complete response, enableMore is false, yet scheduleRemoteItems is still called.
				enableMore = Response.isComplete( fragment.remoteItems ) && !( (TLApiRequestGetSceneStreamBase.Response) fragment.remoteItems.payload ).mList.isEmpty() && ( (TLApiRequestGetSceneStreamBase.Response) fragment.remoteItems.payload ).mHasMore;

				// The first argument is true here and in both scroll-to-bottom paths, while
				// enableMore is true only for a complete, non-empty page that reports mHasMore.
				FragmentUserScenes.scheduleRemoteItems( fragment, true, enableMore );
			}
		}

		@Override
		public void onScrolledBottom()
		{
			TLALogger.debug( "FragmentUserScenes::mViewListListener::onScrolledBottom:" );
			if( !fragment.isActivated() )
				TLALogger.debug( "FragmentUserScenes::mViewListListener::onScrolledBottom: not in activated state" );
			else
			{
				// hasItems needs a complete response with a non-empty list, so a bottom scroll
				// during the first load, or after an empty result, requests nothing.
				final boolean hasItems = Response.isComplete( fragment.remoteItems ) && !( (TLApiRequestGetSceneStreamBase.Response) fragment.remoteItems.payload ).mList.isEmpty();
				if( !hasItems )
					TLALogger.debug( "FragmentUserScenes::mViewListListener::onScrolledBottom: no items yet" );
				else if( !( (TLApiRequestGetSceneStreamBase.Response) fragment.remoteItems.payload ).mHasMore )
					TLALogger.debug( "FragmentUserScenes::mViewListListener::onScrolledBottom: no more items" );
				else
					FragmentUserScenes.scheduleRemoteItems( fragment, true, true );
			}
		}

		@Override
		public void onWillScrollToBottom()
		{
			// Same check as onScrolledBottom; both paths call scheduleRemoteItems( fragment, true, true ), so any
			// duplicate-request guard must sit in scheduleRemoteItems.
			TLALogger.debug( "FragmentUserScenes::mViewListListener::onWillScrollToBottom:" );
			if( !fragment.isActivated() )
				TLALogger.debug( "FragmentUserScenes::mViewListListener::onWillScrollToBottom: not in activated state" );
			else
			{
				final boolean hasItems = Response.isComplete( fragment.remoteItems ) && !( (TLApiRequestGetSceneStreamBase.Response) fragment.remoteItems.payload ).mList.isEmpty();
				if( !hasItems )
					TLALogger.debug( "FragmentUserScenes::mViewListListener::onWillScrollToBottom: no items yet" );
				else if( !( (TLApiRequestGetSceneStreamBase.Response) fragment.remoteItems.payload ).mHasMore )
					TLALogger.debug( "FragmentUserScenes::mViewListListener::onWillScrollToBottom: no more items" );
				else
					FragmentUserScenes.scheduleRemoteItems( fragment, true, true );
			}
		}

		@Override
		public void onAnimationsFinished()
		{
			// Once animations finish, the visible items are rebuilt before images and upload
			// status are scheduled. The progress indicator, options menu and hints are then
			// refreshed in that order.
			fragment.buildItemsVisible();

			fragment.scheduleImages();

			fragment.scheduleUploadStatus( true );

			fragment.updateProgressIndicator();

			fragment.getAppActivity().supportInvalidateOptionsMenu();

			fragment.hintsHelper.requestShow();
		}

		@Override
		public boolean isReady()
		{
			// The list treats this listener as ready exactly while the fragment is activated.
			return fragment.isActivated();
		}

		@Override
		public LoadResult loadThumbnail( TLObjectGeneric object, TLThumbnailSize size, Sender sender )
		{
			// Each call builds a new SceneImageLoader with the fragment's sampleMode and returns
			// what startLoading reports.
			LoadResult result = new SceneImageLoader( fragment.getApp(), object, fragment.sampleMode, size, true, false, sender ).startLoading();
			return result;
		}

		@Override
		public LoadResult loadGenericThumbnail( TLObjectGeneric object, Sender sender )
		{
			String url = null;
			LoadResult result = null;

			if( object == null )
				result = null;
			else
			{
				final TLUser owner = object.getOwner();
				if( owner == null )
					result = null;
				else
				{
					// Avatar sizes are tried in TLAvatarSize declaration order, and the first
					// non-empty URL wins. For example, if the first size maps to null and the
					// second to a URL, the second URL is loaded.
					for( TLAvatarSize s : TLAvatarSize.values() )
					{
						url = (String) owner.mAvatarUrls.get( s );
						if( ! CommonUtils.isEmpty( url ) )
							break;
					}
					// If every URL was empty but not null, the last empty string still reaches
					// getBitmapFromNetwork, since only null is rejected here.
					if( url == null )
						result = null;
					else
						result = fragment.getApp().getDataProvider().getBitmapFromNetwork( url, sender );
				}
			}

			final LoadResult answer;
			// Callers never receive null: a missing object, owner or URL yields a LoadResult built
			// from two nulls.
			if( result == null )
				answer = new LoadResult( null, null );
			else
				answer = result;
			return answer;
		}

		@Override
		public LoadResult loadBitmapThumbnail( Bitmap bitmap, Sender sender )
		{
			LoadResult result = fragment.getApp().getDataProvider().uploadBitmap( bitmap, sender );
			return result;
		}

		@Override
		public View createItemView( ViewGroup parent )
		{
			// Item views are inflated from the current layout type's item layout, registered with
			// the fragment and cast to ViewSceneItem. Each view starts with transitionBitmap as
			// its default avatar.
			final View child = fragment.registerView( fragment.getLayoutInflater( (Bundle) null ).inflate( fragment.currentLayoutType.mItemViewLayout, parent, false ) );
			final ViewSceneItem viewItem = (ViewSceneItem) child;
			viewItem.setAvatarDefault( fragment.transitionBitmap );
			return viewItem;
		}

		@Override
		public ViewLoadMore createLoadMoreView( ViewGroup parent )
		{
			final ViewLoadMore view = (ViewLoadMore) fragment.registerView( fragment.getLayoutInflater( (Bundle) null ).inflate( R.layout.load_more, parent, false ) );
			return view;
		}

		@Override
		public View createHeaderView( ViewGroup parent, int id )
		{
			View view = null;

			// Only the search switch header is built, and only in search mode. Every other id, and
			// that id outside search mode, returns null.
			switch( id )
			{
				case R.id.item_search_switch:
					if( fragment.isSearchMode() )
					{
						view = fragment.getLayoutInflater( (Bundle) null ).inflate( R.layout.header_search, parent, false );
						view = fragment.registerView( view );

						Spinner spinner = (Spinner) view.findViewById( R.id.header_search_spinner );

						// The adapter receives the current searchArea and availableFlags, and the
						// spinner starts on the adapter's selectedIndex.
						HeaderSearchAdapter adapter = new HeaderSearchAdapter( fragment.getAppActivity(), fragment.params.searchArea, fragment.params.availableFlags );
						spinner.setAdapter( adapter );
						spinner.setSelection( adapter.selectedIndex );
						// The listener is attached after setSelection, and it ignores any
						// selection equal to the current area, so picking the current area again
						// does not navigate.
						spinner.setOnItemSelectedListener( new SearchSpinnerSelectedListener( this ) );
					}
					break;
				default:
					break;
			}

			return view;
		}

		@Override
		public void onScrolled( int dx, int dy )
		{
			if( fragment.isActivated() )
			{
				// The first branch runs when dx is at most titleBarHeight or dx is below dy. It
				// drops a queued 8, then queues 7 only while the bar is hidden and no 7 is
				// waiting. For example, with titleBarHeight 48, dx 60 and dy 20 fail both tests
				// and fall to the second branch.
				if( dx <= fragment.titleBarHeight || dx < dy )
				{
					final Handler handler = fragment.getHandler();
					handler.removeMessages( 8 );
					if( !fragment.getAppActivity().getSupportActionBar().isShowing() && ! handler.hasMessages( 7 ) )
						handler.sendEmptyMessage( 7 );
				}
				else if( fragment.contentView == null || ! fragment.contentView.isRefreshing() && fragment.isActivatedFor( 3000L ) )
				{
					// The second branch runs when there is no contentView, or when it is not
					// refreshing and isActivatedFor( 3000L ) holds, since && binds tighter than
					// ||. It drops a queued 7 and queues 8 only while the bar shows and no 8 is
					// waiting.
					final Handler handler = fragment.getHandler();
					handler.removeMessages( 7 );
					if( fragment.getAppActivity().getSupportActionBar().isShowing() && ! handler.hasMessages( 8 ) )
						handler.sendEmptyMessage( 8 );
				}
			}
		}
	}
