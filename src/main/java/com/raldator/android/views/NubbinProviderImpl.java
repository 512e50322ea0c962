/*
 * Resolves names to images with a logical size, backed by a cache of entries. getEntry creates
 * entries lazily. Names in the static presets table are decoded from bundled resources on first
 * lookup, and other names get an empty entry that only a network load or addPreloaded can fill.
 * loadNubbins starts network loads for every cached non-resource entry that is neither pending nor
 * failed. NubbinLoadListener reports back through onItemLoadingCompleted, which calls
 * Host.onAllLoaded once no entry is still loading. clear cancels pending loads and empties the
 * cache.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.text.TextUtils;
import android.util.Pair;

import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ThingApi;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

import java.util.Collection;
import java.util.HashMap;

public class NubbinProviderImpl implements PointResolver {
  public static interface Host {
    public abstract Context getContext();
    public abstract ThingApi getDataProvider();
    public abstract void onAllLoaded();
  }

  /**
   * loadRequest is non-null exactly while a network load is pending, and running it cancels that
   * load. loadFailed blocks any further network attempts for the entry.
   */
  public static class NubbinEntry {
    public final String name;
    public final boolean fromResources;
    Action loadRequest;
    boolean loadFailed;

    private Picture picture;
    private Bitmap bitmap;
    /**
     * Pixels per logical unit: size is the bitmap's pixel size divided by scale. A 2x bitmap of
     * 80x80 pixels at scale 2 therefore has a size of 40x40.
     */
    private float scale = 1;
    private PointF size;

    public NubbinEntry(String name, boolean fromResources) {
      this.name = name;
      this.fromResources = fromResources;
    }

    @Override
    public String toString() {
      return "{" +
          "n[" + name + "], " +
          "sz[" + size + "], " +
          "has.p:" + (picture != null) + ", " +
          "has.b:" + (bitmap != null) + ", " +
          "scale:" + scale + ", " +
          "has.t:" + (loadRequest != null) + ", " +
          "w.l:" + loadFailed + "}";
    }

    public Bitmap getBitmap2() {
      return bitmap;
    }

    public Picture getPicture2() {
      return picture;
    }

    public boolean hasImage() {
      return picture != null || bitmap != null;
    }

    /**
     * Prefers the picture when both exist. Only setBitmap sets size, so a picture-only or
     * rasterized resource entry yields a null size.
     */
    public ResolveResult toResult() {
      return new ResolveResult(size, picture != null ? new ScalableImage(picture) : new ScalableImage(bitmap));
    }

    public boolean isLoading() {
      return loadRequest != null;
    }

    public void cancelLoad() {
      if (loadRequest != null) {
        loadRequest.run();
        loadRequest = null;
      }
    }

    /**
     * Takes only a complete bitmap response; EMPTY_BITMAP and partial responses leave the entry
     * unchanged. Network bitmaps always get scale 1.
     */
    public void applyResponse(Response response) {
      Response resp = Response.castTo(Bitmap.class, response);
      if (Response.isComplete(resp) && resp.payload != AppConstants.EMPTY_BITMAP) {
        setBitmap((Bitmap) resp.payload, 1);
      }
    }

    public Picture getPicture() {
      return picture;
    }
    public Bitmap getBitmap() { return bitmap; }
    public float getScale() {
      return scale;
    }

    private void setBitmap(Bitmap value, float scale) {
      bitmap = value;
      // Reads the dimensions of the new bitmap, so value must not be null.
      size = new PointF(bitmap.getWidth() / scale, bitmap.getHeight() / scale);
      this.scale = scale;
    }
  }

  private final HashMap<String, NubbinEntry> cache = new HashMap<String, NubbinEntry>();
  private final Host host;
  private final int bitmapSize;

  public NubbinProviderImpl(Host host) {
    this(host, 0);
  }
  public NubbinProviderImpl(Host host, int bitmapSizePixels) {
    this.host = host;
    this.bitmapSize = bitmapSizePixels;
  }

  @Override
  public ResolveResult resolve(String name, String nubbinDefault) {
    NubbinEntry nubbin = getEntry(name, true, true);
    if (nubbin == null) {
      nubbin = getEntry(nubbinDefault, true, true);
      if (nubbin == null) {
        nubbin = getEntry("redtarget", true, true);
      }
    }
    return nubbin != null ? nubbin.toResult() : null;
  }

  public void clear() {
    for (NubbinEntry entry : cache.values()) {
      entry.cancelLoad();
    }
    // Pending loads are cancelled before the entries are dropped, so their listeners are not left
    // updating entries that are no longer cached.
    cache.clear();
  }

  public boolean isAnyLoading() {
    boolean loading = false;
    for (NubbinEntry entry : cache.values()) {
      if (entry.isLoading()) {
        loading = true;
        break;
      }
    }
    return loading;
  }

  public void loadNubbins(Collection<String> names, TLApiTarget target) {
    if (!CommonUtils.isEmpty(names)) {
      for (String name : names) {
        getEntry(name, false, true);
      }
    }
    // This loops over the whole cache and not just names, so empty entries created earlier by
    // resolve are fetched too.
    for (final NubbinEntry entry : cache.values()) {
      if (!entry.fromResources && !entry.isLoading() && !entry.loadFailed) {
        LoadResult result = host.getDataProvider().getBitmapFromNetwork(TLApi.GET_NUBBIN.getUrl(target, entry.name),
            new NubbinLoadListener(this, entry));
        // Applies whatever response the data provider returns right away. A complete bitmap there
        // fills the entry before any callback fires.
        entry.applyResponse(result.response);

        entry.loadRequest = result.request;
        // No request means no callback will follow, so the entry is marked failed to stop retries.
        if (entry.loadRequest == null) {
          entry.loadFailed = true;
        }
      }
    }
  }

  /**
   * Adds a preloaded nubbin image to the cache; does not start any loading.
   * @return false if the arguments are invalid or no entry could be made, true otherwise
   */
  public boolean addPreloaded(String imageName, Bitmap image, float imageScale) {
    if (CommonUtils.isEmpty(imageName)) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: no nubbin");
      return false;
    }
    if (image == null) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: no image");
      return false;
    }
    if (imageScale < 1) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: invalid scale");
      return false;
    }
    // This creates an empty entry for an unknown name. A name whose existing entry already has an
    // image, is loading, or comes from resources is left untouched but still counts as success.
    NubbinEntry curEntry = getEntry(imageName, false, true);
    if (curEntry == null) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: getDescHdr[" + imageName + "] failed");
      return false;
    }
    if (curEntry.hasImage()) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: [" + imageName + "] already loaded");
      return true;
    }
    if (curEntry.isLoading()) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: [" + imageName + "] in loading");
      return true;
    }
    if (curEntry.fromResources) {
      TLALogger.debug("NubbinProviderImpl::addPreloaded: [" + imageName + "] found in resources");
      return true;
    }

    // imageScale was checked above to be at least 1, so the logical size never exceeds the pixel
    // size.
    curEntry.setBitmap(image, imageScale);
    TLALogger.debug("NubbinProviderImpl::addPreloaded: [" + imageName + "] added");
    return true;
  }

  final void onItemLoadingCompleted() {
    if (!isAnyLoading()) {
      TLALogger.debug("NubbinProviderImpl::onItemLoadingCompleted: all completed");
      host.onAllLoaded();
    }
  }

  /**
   * A cache hit is returned as is. On a miss, the presets table decides whether the name maps to a
   * resource. An entry is created if it does, or if createIfNeeded is set. With requireImage set,
   * an entry without an image is returned as null but stays cached; for example, getEntry("foo",
   * true, true) caches an empty entry and returns null.
   */
  public NubbinEntry getEntry(String name, boolean requireImage, boolean createIfNeeded) {
    NubbinEntry nubbin = null;
    if (!TextUtils.isEmpty(name)) {
      nubbin = cache.get(name);
      if (nubbin == null) {
        float scale = 1;
        boolean svg = false;
        int id = 0;
        Pair<Integer, Float> record = presets.get(name);
        if (record != null) {
          // The sign of the stored id encodes the format: zero or positive means SVG, negative
          // means another drawable.
          svg = record.first >= 0;
          id = Math.abs(record.first);
          scale = record.second;
        }
        if (id > 0 || createIfNeeded) {
          cache.put(name, nubbin = new NubbinEntry(name, id > 0));
          if (nubbin.fromResources) {
            Context context = host.getContext();
            try {
              if (svg) {
                // SVG resources are parsed with the svgandroid library into a Picture, and their
                // registered scale is not used.
                nubbin.picture = new com.larvalabs.svgandroid.SVGBuilder().readFromResource(
                    context.getResources(),
                    id).build().getPicture();
              }
              else {
                Drawable drawable = ViewUtils.getDrawableCompat(id, host.getContext());
                if (drawable instanceof BitmapDrawable) {
                  nubbin.setBitmap(((BitmapDrawable) drawable).getBitmap(), scale);
                }
                else if (drawable instanceof PictureDrawable) {
                  nubbin.picture = ((PictureDrawable)drawable).getPicture();
                }
                else {
                  TLALogger.debug("NubbinProviderImpl::getDescHdr: [" + name + "] res=" + id + " unsupported");
                }
              }
            }
            catch (Exception e) {
              TLALogger.error("NubbinProviderImpl::getDescHdr: [" + name + "] svg=" + svg + " failed", e);
            }

            // Only when a bitmap size was given is the picture drawn into a square ARGB_8888
            // bitmap of that size. The bitmap is set directly, so scale stays 1 and size stays
            // unset.
            if (bitmapSize > 0 && nubbin.bitmap == null && nubbin.picture != null) {
              // Rasterize from picture
              nubbin.bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
              new Canvas(nubbin.bitmap).drawPicture(nubbin.picture, new Rect(0, 0, bitmapSize, bitmapSize));
            }
          }
        }
      }
    }
    if (requireImage && nubbin != null && !nubbin.hasImage()) {
      nubbin = null;
    }
    return nubbin;
  }

  public float computeScale(float descScale) {
    // Example: bitmapSize 72 gives 72/(2*36) = 1 for descScale 2, and 2 for descScale 1. The
    // result is 1 when no bitmap size is set or descScale is below 1.
    return bitmapSize <= 0 || descScale < 1 ? 1 : bitmapSize / (descScale * 36);
  }

  // Negative ids mark non-svg resources
  private static void register(String name, int id, boolean svg, float scale) {
    presets.put(name, new Pair<Integer, Float>(svg ? id : -id, scale));
  }

  /**
   * Declared before the static block, so the map already exists when register runs. Moving it
   * below the block would leave it null at that point.
   */
  private static final HashMap<String, Pair<Integer, Float>> presets = new HashMap<String, Pair<Integer, Float>>();

  static {
    // Bitmap drawables are registered at scale 2, which halves their logical size.
    register("blue", R.drawable.nubbin_blue_2x, false, 2);
    register("bwalert", R.drawable.nubbin_bwalert_2x, false, 2);
    register("bwcart", R.drawable.nubbin_bwcart_2x, false, 2);
    register("bwfacebook", R.drawable.nubbin_bwfacebook_2x, false, 2);
    register("bwheart", R.drawable.nubbin_bwheart_2x, false, 2);
    register("bwimage", R.drawable.nubbin_bwimage_2x, false, 2);
    register("bwinfo", R.drawable.nubbin_bwinfo_2x, false, 2);
    register("bwplay", R.drawable.nubbin_bwplay_2x, false, 2);
    register("bwprofile", R.drawable.nubbin_bwprofile_2x, false, 2);
    register("bwquestion", R.drawable.nubbin_bwquestion_2x, false, 2);
    register("bwtwitter", R.drawable.nubbin_bwtwitter_2x, false, 2);
    register("green", R.drawable.nubbin_green_2x, false, 2);
    register("red", R.drawable.nubbin_red_2x, false, 2);
    register("std", R.drawable.nubbin_std_2x, false, 2);
    register("xms13bauble", R.drawable.nubbin_xms13bauble_2x, false, 2);
    register("xms13bell", R.drawable.nubbin_xms13bell_2x, false, 2);
    register("xms13candy", R.drawable.nubbin_xms13candy_2x, false, 2);
    register("xms13cookie", R.drawable.nubbin_xms13cookie_2x, false, 2);
    register("xms13hollyberry", R.drawable.nubbin_xms13hollyberry_2x, false, 2);
    register("yellow", R.drawable.nubbin_yellow_2x, false, 2);
    register("camera", R.drawable.nubbin_camera_2x, false, 2);
    register("compass", R.drawable.nubbin_compass_2x, false, 2);
    register("gear", R.drawable.nubbin_gear_2x, false, 2);
    register("mask", R.drawable.nubbin_mask_2x, false, 2);
    register("pencil", R.drawable.nubbin_pencil_2x, false, 2);
    register("valentineheart", R.drawable.nubbin_valentineheart_2x, false, 2);

    // SVG entries carry scale 1. "redtarget" is the last fallback used by resolve.
    register("redimage", R.raw.nubbin_redimage, true, 1);
    register("redplay", R.raw.nubbin_redplay, true, 1);
    register("redtwitter", R.raw.nubbin_redtwitter, true, 1);
    register("redlargetarget", R.raw.nubbin_redlargetarget, true, 1);
    register("redtarget", R.raw.nubbin_redtarget, true, 1);
    register("redprofile", R.raw.nubbin_redprofile, true, 1);
    register("transparent", R.raw.nubbin_transparent, true, 1);
  }
}
