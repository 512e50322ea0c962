/*
 * Turns enum constants into small int case numbers so that switch statements elsewhere in the
 * package can branch on an int. Each of the thirteen arrays is indexed by the ordinal() of one
 * enum type. It holds a 1-based case number for each constant that has an entry below, and 0 for
 * every other constant. The static initializer fills all tables once, in the order written, when
 * the class first loads. Nothing in this class writes them afterwards, and every caller in the
 * same class loader reads the same arrays.
 */
package com.raldator.android.app.analytics;

import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.StatUploadingTags;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.protocol.TLUserRole;
import com.raldator.common.protocol.TLVideoQuality;

// Ordinal-to-case lookup tables used by switch statements over these enums.
class EnumSwitchMaps {
    /**
     * Unlike the other tables, this one is allocated in its field initializer. Java runs static
     * field initializers and static blocks in textual order, so the array exists before the block
     * below writes SCENE and VIDEO into it. Sizing it to values().length keeps every ordinal of
     * the loaded TLObjectType within bounds, so a lookup never overflows the array.
     */
    static final int[] $SwitchMap$com$raldator$common$protocol$TLObjectType = new int[TLObjectType.values().length];
    /**
     * This is a blank static final, so the static block must assign it exactly once. Java's
     * definite-assignment rule rejects the class at compile time if that allocation is removed or
     * duplicated.
     */
    static final int[] $SwitchMap$com$raldator$android$data$StatUploadingTags$Item;
    static final int[] $SwitchMap$com$raldator$common$protocol$TLVideoQuality;
    static final int[] $SwitchMap$com$raldator$common$protocol$TLUserRole;
    static final int[] $SwitchMap$com$raldator$common$protocol$TLSearchArea;
    /**
     * The array elements are not read-only even though the field is final. A write to any element
     * changes the case chosen by every switch that reads this table.
     */
    static final int[] $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Screen;
    static final int[] $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Special;
    static final int[] $SwitchMap$com$raldator$android$common$root$TLABitmapUtils$Orientation;
    static final int[] $SwitchMap$com$raldator$android$data$ObjectGenericSourceType;
    static final int[] $SwitchMap$com$raldator$android$data$ContentSourceType;
    static final int[] $SwitchMap$com$raldator$android$app$EngineReportAnalytics$RemixSourceType;
    static final int[] $SwitchMap$com$raldator$android$common$protocol$TLAAccountType;
    /**
     * Case numbers only mean something within one table. Here 1 is APP_STARTED, while 1 in the
     * TLVideoQuality table is LOW, so each switch must read the table for its own enum type.
     */
    static final int[] $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event;

    static {
        // Each write sits in its own try. If the enum class loaded at run time has no such
        // constant, NoSuchFieldError is thrown for that entry alone. The error is swallowed and
        // the slot keeps its default 0. The remaining entries are still filled, and class
        // initialization does not fail.
        try {
            // Worked case: if SCENE has ordinal 0, slot 0 becomes 1, so a switch looking up SCENE
            // takes the branch labelled 1. A TLObjectType constant never written here reads 0 and
            // reaches only a default branch.
            $SwitchMap$com$raldator$common$protocol$TLObjectType[TLObjectType.SCENE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Case numbers follow the order of these writes, not the ordinals. Reordering the enum
            // declaration changes which slot is written but not which case runs.
            $SwitchMap$com$raldator$common$protocol$TLObjectType[TLObjectType.VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Reading this blank final by simple name before it is assigned is a compile error. The
        // element writes below must therefore stay after this allocation.
        $SwitchMap$com$raldator$android$data$StatUploadingTags$Item = new int[StatUploadingTags.Item.values().length];
        try {
            // CNT_TOTAL gets case 1 and the five constants written after it get 2 through 6. Any
            // other StatUploadingTags.Item constant stays at 0.
            $SwitchMap$com$raldator$android$data$StatUploadingTags$Item[StatUploadingTags.Item.CNT_TOTAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$StatUploadingTags$Item[StatUploadingTags.Item.CNT_VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$StatUploadingTags$Item[StatUploadingTags.Item.LEN_VIDEO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$StatUploadingTags$Item[StatUploadingTags.Item.CNT_TWITTER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$StatUploadingTags$Item[StatUploadingTags.Item.CNT_LINK.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$StatUploadingTags$Item[StatUploadingTags.Item.CNT_VIDEO_YOUTUBE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // LOW, MEDIUM and HIGH map to 1, 2 and 3. These are switch labels only; nothing in this
        // class compares them numerically.
        $SwitchMap$com$raldator$common$protocol$TLVideoQuality = new int[TLVideoQuality.values().length];
        try {
            $SwitchMap$com$raldator$common$protocol$TLVideoQuality[TLVideoQuality.LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLVideoQuality[TLVideoQuality.MEDIUM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLVideoQuality[TLVideoQuality.HIGH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Five TLUserRole constants get cases 1 to 5. A role without an entry here reads 0.
        $SwitchMap$com$raldator$common$protocol$TLUserRole = new int[TLUserRole.values().length];
        try {
            $SwitchMap$com$raldator$common$protocol$TLUserRole[TLUserRole.GENERIC.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLUserRole[TLUserRole.PREMIUM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLUserRole[TLUserRole.CORPORATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLUserRole[TLUserRole.STUDENT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLUserRole[TLUserRole.TEACHER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Only OWN and GLOBAL are mapped, so a lookup for any other TLSearchArea constant gives 0.
        $SwitchMap$com$raldator$common$protocol$TLSearchArea = new int[TLSearchArea.values().length];
        try {
            $SwitchMap$com$raldator$common$protocol$TLSearchArea[TLSearchArea.OWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$common$protocol$TLSearchArea[TLSearchArea.GLOBAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Only VIEWER and ADD_TITLE get cases. The array still spans the full constant count, so
        // unmapped screens index within bounds and read 0.
        $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Screen = new int[EngineReportAnalytics.Screen.values().length];
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Screen[EngineReportAnalytics.Screen.VIEWER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Screen[EngineReportAnalytics.Screen.ADD_TITLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // With UNDEFINED as the only mapped constant, a switch over this table can tell UNDEFINED
        // apart from every other Special constant, which all read 0, but cannot tell those others
        // apart from each other.
        $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Special = new int[EngineReportAnalytics.Special.values().length];
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Special[EngineReportAnalytics.Special.UNDEFINED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Orientation cases are TRANSPOSE 1, TRANSVERSE 2, ROTATE_90 3 and ROTATE_270 4. Any other
        // Orientation constant reads 0.
        $SwitchMap$com$raldator$android$common$root$TLABitmapUtils$Orientation = new int[TLABitmapUtils.Orientation.values().length];
        try {
            $SwitchMap$com$raldator$android$common$root$TLABitmapUtils$Orientation[TLABitmapUtils.Orientation.TRANSPOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$common$root$TLABitmapUtils$Orientation[TLABitmapUtils.Orientation.TRANSVERSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$common$root$TLABitmapUtils$Orientation[TLABitmapUtils.Orientation.ROTATE_90.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$common$root$TLABitmapUtils$Orientation[TLABitmapUtils.Orientation.ROTATE_270.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // After the Event table this is the largest: thirteen ObjectGenericSourceType constants
        // get cases 1 through 13, in the order written.
        $SwitchMap$com$raldator$android$data$ObjectGenericSourceType = new int[ObjectGenericSourceType.values().length];
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.OWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.USER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.OWN_VIDEOS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.USER_VIDEOS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.OWN_TOUCHES.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.USER_TOUCHES.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.CHANNEL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.DEMO.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            // FEATURED is the ninth write, so its slot holds 9 whatever its ordinal is. Inserting
            // a new entry above it would shift the case numbers of every entry that follows.
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.FEATURED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.HOT_TODAY.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.HOT_THIS_WEEK.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            // ObjectGenericSourceType.SEARCH is a different constant from
            // EngineReportAnalytics.Event.SEARCH further down. Each lives in its own table, so
            // their values 12 and 39 never collide.
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.SEARCH.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ObjectGenericSourceType[ObjectGenericSourceType.LINK.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        // GALLERY, CAMERA, EXTERNAL and FLICKR get 1 to 4. Other ContentSourceType constants read
        // 0.
        $SwitchMap$com$raldator$android$data$ContentSourceType = new int[ContentSourceType.values().length];
        try {
            $SwitchMap$com$raldator$android$data$ContentSourceType[ContentSourceType.GALLERY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ContentSourceType[ContentSourceType.CAMERA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ContentSourceType[ContentSourceType.EXTERNAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$data$ContentSourceType[ContentSourceType.FLICKR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // MANUAL, at 1, is the only RemixSourceType constant with a case.
        $SwitchMap$com$raldator$android$app$EngineReportAnalytics$RemixSourceType = new int[EngineReportAnalytics.RemixSourceType.values().length];
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$RemixSourceType[EngineReportAnalytics.RemixSourceType.MANUAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // NATIVE, FB, TWITTER and GOOGLE get 1 to 4 in that order. An account type without an
        // entry reads 0.
        $SwitchMap$com$raldator$android$common$protocol$TLAAccountType = new int[TLAAccountType.values().length];
        try {
            $SwitchMap$com$raldator$android$common$protocol$TLAAccountType[TLAAccountType.NATIVE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$common$protocol$TLAAccountType[TLAAccountType.FB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$common$protocol$TLAAccountType[TLAAccountType.TWITTER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$common$protocol$TLAAccountType[TLAAccountType.GOOGLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // This table maps forty-two Event constants to 1 through 42, in the order written. Any
        // Event constant without a write below reads 0.
        $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event = new int[EngineReportAnalytics.Event.values().length];
        try {
            // The JVM makes other threads wait until a class finishes initializing. A switch on
            // another thread therefore sees these tables only after the whole static block,
            // including this last table, has run.
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.APP_STARTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.APP_RATE_CLICKED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.LOGGED_IN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.LOGGED_OUT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // LOGIN_FAILED gets 5 because it is the fifth write in this table. Inserting a new
            // write above it would renumber this case and every one after it.
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.LOGIN_FAILED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SIGNED_UP.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SIGNUP_FAILED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SIGNUP_CANCELED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.INVITECODE_ACCEPTED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.INVITECODE_FAILED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.GROUP_JOINED.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.GROUP_SHARED.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.GROUP_INVITECODE_SHOWN.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            // If one constant such as this is missing from the loaded Event class, only slot
            // writes for that name are skipped. The later entries, 15 to 42, are still written,
            // because each has its own try.
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_CREATE_CHOOSING_IMAGE_CANCELED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_EDIT_NEW_STARTED.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_EDIT_EXISTING_STARTED.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_EDIT_EXISTING_CANCELED.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_SHARE_STARTED.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UPLOAD_STARTED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UPLOAD_SUCCEEDED.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UPLOAD_EXISTING_SUCCEEDED.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UPLOAD_FAILED.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UPLOAD_PAUSED.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UPLOAD_RESUMED.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            // SCENE_DELETED gets 25. A switch reading this table for that constant takes the
            // branch labelled 25.
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_DELETED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_VISITED.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_TOUCHED.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_UNTOUCHED.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SCENE_REMIX_STARTED.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.VIDEO_VISITED.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.VIDEO_TOUCHED.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.VIDEO_UNTOUCHED.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.CHANNEL_CREATED.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.CHANNEL_REMOVED.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.CHANNEL_RENAMED.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.CHANNEL_OBJECT_ADDED.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.CHANNEL_ARRANGED.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            // The constant is referenced by name exactly as the enum declares it. Renaming it in
            // the enum without changing this line stops the class from compiling. Against an
            // already built class, the rename would instead throw NoSuchFieldError here, and this
            // slot would stay 0.
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SLIDESHOW_VIDEWED.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.SEARCH.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.NUBBINS_OPENED.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.NUBBINS_CHOSEN.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            // GOT_CONTENT_EXTERNAL gets 42, the highest case number in any table here. This write
            // is the last step of class initialization.
            $SwitchMap$com$raldator$android$app$EngineReportAnalytics$Event[EngineReportAnalytics.Event.GOT_CONTENT_EXTERNAL.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
    }
}
