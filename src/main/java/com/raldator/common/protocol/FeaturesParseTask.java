/*
 * Turns the features JSON object into an AppFeatures record and stores it as the response of the
 * GetFeaturesRequest reached through the owning callback. Each setting keeps its raw string next
 * to its interpreted value.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder;

/**
 * Get features parse
 */
class FeaturesParseTask extends JsonBinder.Node {

  /**
   * Owner
   */
  final FeaturesCallback owner;

  /**
   * Process flags
   */
  @Override
  public boolean isSatisfied() {

    AppFeatures result = new AppFeatures();

    // use mixpanel
    result.use_mp = Boolean.parseBoolean(getObject().getString("reportToMixpanel", Boolean.toString(false)));

    // video quality
    result.qualities = getObject().getString("defVideoQ");
    // Any non-empty value other than "medium" selects LOW; an empty or missing value keeps the
    // default.
    result.video_quality = AppFeatures.DEFAULT_VIDEO_QUALITY;

    if (!CommonUtils.isEmpty(result.qualities)) {
      if (result.qualities.equals("medium")) {
        result.video_quality = TLVideoQuality.MEDIUM;
      } else {
        result.video_quality = TLVideoQuality.LOW;
      }
    }

    // video length
    result.videoLengthLimitS = getObject().getString("maxVideoTagLength");
    // Falls back to the AppFeatures default and is raised to at least 30, e.g. 10 becomes 30 and
    // 45 stays 45.
    result.video_length_limit = Math.max(30, getObject().getInt("maxVideoTagLength", result.video_length_limit));

    // video objects auto generate setting
    result.tagAutoS = getObject().getString("autoGenTags");
    // Labelled so a non-numeric value can leave the block and keep the default; "original" maps to
    // 0, and numbers are clamped, e.g. 7 becomes 4 and -2 becomes 0.
    tagAutoBlock:
    if (!CommonUtils.isEmpty(result.tagAutoS)) {
      if ("original".equals(result.tagAutoS)) {
        result.tag_auto = 0;
      } else {
        int num;
        try {
          num = Integer.parseInt(result.tagAutoS);
        } catch (Exception e) {
          owner.owner.context.debug("TLApiRequestGetAppFeatures::processResponse:: invalid tag.auto[" + result.tagAutoS + "]");
          // leave the setting unchanged
          break tagAutoBlock;
        }
        // clamp to 0..4
        result.tag_auto = Math.min(Math.max(0, num), 4);
      }
    }

    // show the debug menu?
    result.showDbmS = getObject().getString("showDebugMenu");
    // Only the exact lowercase string "true" turns the menu on; the find-image button uses the
    // same rule.
    result.show_dbm = ("true".equals(result.showDbmS));

    // channel promotion id
    result.videoPromo = getObject().getString("videoPromotionChannelId");

    // maxDescriptionLength
    result.tagTextLengthMaxS = getObject().getString("maxDescriptionLength");
    // Floor of 16 characters, e.g. a server value of 5 yields 16.
    result.tag_text_length_max = Math.max(16, getObject().getInt("maxDescriptionLength", result.tag_text_length_max));

    // findAnImageButton
    result.showFindimbS = getObject().getString("findAnImageButton");
    result.show_findimb = ("true".equals(result.showFindimbS));

    owner.owner.response = result;

    return true;
  }

  FeaturesParseTask(FeaturesCallback o) {
    owner = o;
  }

}
