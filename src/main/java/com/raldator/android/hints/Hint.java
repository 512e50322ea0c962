/*
 * Defines each kind of in-app hint with the values used to decide how often it may appear. Each
 * constant carries a code, a maximum show count and two optional version strings, and every
 * constructor chains to the four-argument one. Omitted values default to a count of 1 and null
 * versions. HintManager uses the code as a storage key and the count as the show limit.
 */
package com.raldator.android.hints;

public enum Hint {
    SCENE_FIRST_UPLOAD("scene_first_upload"),
    SCENE_SAMPLE("scene_sample"),
    GO_CREATE("go_create", 1, null, "1.8"),
    CHOOSE_IMAGE("choose_image"),
    WEB_SCENE_CONTENT("web_scene_content"),
    WEB_SCENE_SHARE("web_scene_share", 1, null, "1.8"),
    WEB_SCENE_ADD_TO_CHANNEL("web_scene_add_to_channel", 1),
    ADD_TAG("add_tag", 1),
    CHANNEL_ARRANGE("channel_arrange"),
    GROUPS_JOIN("groups_join", 3),
    GROUPS_INVITE_USERS("groups_invite_users"),
    SETTINGS_GROUPS("settings_groups"),
    NEWS_SIGNUP_INVITECODE("news_signup_invitecode", "1.12"),
    NEWS_TOUCHES("news_touches", "1.13"),
    NEWS_TL4V("news_tl4v", "1.14"),
    ;

    /**
     * Evaluated during class initialization, after all constants exist, so it equals the number of
     * declared constants (15).
     */
    public static final int VALUE_COUNT = Hint.values().length;

    /**
     * Key under which HintManager stores this hint's show count; changing it leaves any count
     * saved under the old key unreachable.
     */
    public final String mCode;

    /**
     * HintManager allows a show while the stored count is below this value, so GROUPS_JOIN (3) may
     * appear up to three times and a hint left at the default of 1 only once.
     */
    public final int mCountShowMax;
    public final String mVersionOnly;
    public final String mVersionSince;

    Hint(String code, int countShowMax, String versionOnly, String versionSince) {
        mCode = code;
        mCountShowMax = countShowMax;
        mVersionOnly = versionOnly;
        mVersionSince = versionSince;
    }
    Hint(String code, int countShowMax, String versionOnly) {
        this(code, countShowMax, versionOnly, null);
    }
    Hint(String code, int countShowMax) {
        this(code, countShowMax, null, null);
    }
    Hint(String code) {
        this(code, 1, null, null);
    }
    /**
     * The string here is stored as mVersionOnly, not mVersionSince, with a show limit of 1.
     */
    Hint(String code, String versionOnly) {
        this(code, 1, versionOnly);
    }
}
