/*
 * Checks that the scene list turns each added scene into a complex card placed where it was added.
 * Each card shows the scene's title, owner name and thumbnail, plus a private marker. The test
 * inflates the user-scenes layout in a bare activity and connects a Host listener. Host inflates
 * the complex item layout and answers each loadThumbnail call with one shared bitmap. The test
 * then adds three scenes stacked 150 pixels apart, each 140 pixels tall, and idles the looper so
 * the cards are built. Only the middle scene is private, so the marker's visibility is checked
 * both ways.
 */
package com.raldator.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scenes list of the user's scenes screen, with the screen's complex scene cards. */
@RunWith(RobolectricTestRunner.class)
public class ViewListScenesTest {

    @Test
    public void eachSceneShowsAsACardWithItsTitleOwnerThumbnailAndPrivacy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        activity.setContentView(R.layout.fragment_user_scenes);
        ViewListScenes list = (ViewListScenes) activity.findViewById(R.id.list);
        Host host = new Host();
        list.setListener(host);
        // activate and an idle lay the list out, so getWidth gives the real width when the scenes
        // are added.
        list.activate();
        shadowOf(Looper.getMainLooper()).idle();

        String[] titles = {"Beach", "Kitchen", "Garden"};
        for (int i = 0; i < titles.length; i++) {
            TLScene scene = new TLScene();
            scene.mBrief.mUuid = "scene" + i;
            scene.mBrief.mTitle = titles[i];
            // Only index 1, Kitchen, is private. The other two are public.
            scene.mVisibility = i == 1 ? TLObjectVisibility.PRIVATE : TLObjectVisibility.PUBLIC;
            scene.mOwner = new TLUser();
            scene.mOwner.mBrief.mTitle = "ann";
            // Scene i spans y from i*150 to i*150+140, leaving a 10-pixel gap. For example, Garden
            // spans 300 to 440.
            list.addScene(scene, 0, i * 150, list.getWidth(), i * 150 + 140);
        }
        // The total height of 450 covers all three slots, gaps included.
        list.setAllItemsHeight(titles.length * 150, false);
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < titles.length; i++) {
            ViewListScenes.SceneHolder holder = list.getSceneItem(i);
            // The content view must be a ViewSceneItem, the card type the complex layout inflates.
            ViewSceneItem card = (ViewSceneItem) holder.getContentView();
            // Y is a float, so it is rounded before comparing it with the slot's top.
            assertEquals(i * 150, Math.round(card.getY()));
            assertEquals(140, card.getHeight());
            assertEquals(titles[i], text(card, R.id.scene_item_title));
            assertEquals("ann", text(card, R.id.scene_item_user));
            ImageView image = (ImageView) card.findViewById(R.id.scene_item_image);
            // Same instance: the card's drawable wraps exactly the bitmap loadThumbnail returned.
            assertSame(host.thumbnail, ((BitmapDrawable) image.getDrawable()).getBitmap());
            // Private shows the marker as VISIBLE; public hides it as GONE, not INVISIBLE.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, card.findViewById(R.id.scene_item_private).getVisibility());
        }
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The screen's side of the list: cards from the screen's layout, thumbnails at once. */
    private static class Host implements ViewListScenes.SceneListener {
        /**
         * One shared bitmap, so assertSame proves each card shows the host's thumbnail.
         */
        final Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);

        @Override public boolean isReady() { return true; }
        @Override public View createItemView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(SceneLayoutType.COMPLEX.mItemViewLayout, parent, false);
        }
        @Override public View createHeaderView(ViewGroup parent, int viewId) { return null; }
        /**
         * No load-more view is supplied; null is returned.
         */
        @Override public ViewLoadMore createLoadMoreView(ViewGroup parent) { return null; }
        @Override public LoadResult loadThumbnail(TLObjectGeneric obj, TLThumbnailSize size, Sender callback) {
            return new LoadResult(new Response(new ResourceMeta(), thumbnail), null);
        }
        /**
         * The bitmap and generic loaders answer with an empty result. Only loadThumbnail supplies
         * a bitmap here.
         */
        @Override public LoadResult loadBitmapThumbnail(Bitmap source, Sender callback) { return new LoadResult(null, null); }
        @Override public LoadResult loadGenericThumbnail(TLObjectGeneric obj, Sender callback) { return new LoadResult(null, null); }
        @Override public void releaseAll() { }
        @Override public void onDataChanged() { }
        @Override public void onScrolled(int scrollX, int scrollY) { }
        @Override public void onItemClicked(ViewListObjects.Item item) { }
        @Override public void onScrolledBottom() { }
        @Override public void onLoadMoreClicked() { }
        @Override public void onWillScrollToBottom() { }
        @Override public void onAnimationsFinished() { }
    }
}
