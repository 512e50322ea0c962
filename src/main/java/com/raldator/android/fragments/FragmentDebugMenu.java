/*
 * Builds a developer settings screen as a list fragment. Its rows come from the Item enum,
 * filtered by the current Mode, and clicking a row toggles a preference, opens a test screen,
 * starts a video capture, pick or trim flow, or starts a network job. refreshItems rebuilds the
 * ItemAdapter from current preference values. onListItemClick maps a row id back to its Item, acts
 * on it, and calls refreshItems again when a shown value changed. Video flows chain through
 * onActivityResult by request code: record or pick, then trim, then a background processing task.
 * The nested task classes page through a user's stream on one shared executor, and runningTask
 * holds the latest task so stopAllTasks can cancel it.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gallery3d.app.MovieActivity;
import com.android.gallery3d.app.TrimVideo;
import com.raldator.android.LoginExemptFragment;
import com.raldator.android.R;
import com.raldator.android.RequestActivityCode;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.ViewerVideoWebActivity;
import com.raldator.android.WebViewActivity2;
import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.AppEndpoints;
import com.raldator.android.app.AppExternalEvent;
import com.raldator.android.app.BaseFragment2;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.impl.VideoTrimmer;
import com.raldator.android.hints.Hint;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.SceneUpdateRequest;
import com.raldator.common.protocol.TLApiRequestAddObjectToChannel;
import com.raldator.common.protocol.TLApiRequestGetObjectChannelStatus;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.UserScenesRequest;
import com.raldator.common.protocol.UserTouchesRequest;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The SimpleDateFormat lint warning is suppressed because the edit-video path builds its file-name
 * timestamp with the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class FragmentDebugMenu extends BaseFragment2 implements LoginExemptFragment {

    /**
     * Fully qualified class name plus '#', so keys built from it, such as modeKey, cannot collide
     * with keys that other classes put in the same Bundle.
     */
    private static final String classPrefix = FragmentDebugMenu.class.getName() + '#';

    /**
     * Bundle key for the saved mode. The stored value is the Mode ordinal plus one, with 0 meaning
     * no mode, so a missing key (getInt returns 0) is treated like a null mode.
     */
    private static final String modeKey = classPrefix + "mode";

    /**
     * Static, so every instance of this fragment queues its video and channel tasks on the same
     * executor, which is created once when the class loads.
     */
    private static final Executor taskExecutor = ExecutorFactory.create(FragmentDebugMenu.class.getName(), 1, 1);

    /**
     * Latest task started from this screen. The channel and publish items refuse to start another
     * job while it is non-null, and stopAllTasks cancels and clears it.
     */
    BackgroundTask runningTask;

    /**
     * Created once per fragment and refilled in place by refreshItems, so the adapter handed to
     * setListAdapter stays the same object for the fragment's lifetime.
     */
    private final ItemAdapter adapter = new ItemAdapter();

    /**
     * After onCreate this has passed through defaultMode, so it holds BETA rather than DEBUG or
     * null. ItemAdapter reads it to decide which Item rows are listed.
     */
    private Mode currentMode;

    /**
     * Maps null and DEBUG to BETA and returns any other mode unchanged. With the two current Mode
     * values, every result is BETA.
     */
    private static Mode defaultMode(final Mode mode) {
        return mode == null || mode == Mode.DEBUG ? Mode.BETA : mode;
    }

    public FragmentDebugMenu() {
        super(false);

        // Sets the side-menu item id to NONE, so this fragment claims no side-menu entry of its
        // own.
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the mode saved by onSaveInstanceState. Example: BETA is saved as 2, the check 0
        // < 2 <= 2 passes, and values()[1] gives BETA. A stored 0, or a value outside the range,
        // leaves currentMode null.
        if (savedInstanceState != null) {
            final int modeIndex = savedInstanceState.getInt(modeKey);
            if (modeIndex > 0 && modeIndex <= Mode.values().length) {
                currentMode = Mode.values()[modeIndex-1];
            }
        }

        // Applied after the restore, so a null or DEBUG value becomes BETA before the title and
        // the item list are built.
        currentMode = defaultMode(currentMode);

        // The title and items are built before the adapter is attached, so the first display
        // already shows the filtered rows.
        updateTitle();
        refreshItems();
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the menu layout and registers the root view with the base fragment before
        // returning it.
        final View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        return registerView(view);
    }

    @Override
    public void onActivate(final Class eventType, final Object argument) {
        super.onActivate(eventType, argument);

        // Only a Mode argument changes this screen; other arguments are left to the base class.
        // setMode rebuilds the title and rows only when the mapped mode differs from the current
        // one.
        if (argument instanceof Mode) {
            setMode((Mode)argument);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Stores the ordinal plus one so that 0 can mean no mode; onCreate reverses this behind
        // its range check.
        bundle.putInt(modeKey, currentMode != null ? currentMode.ordinal() + 1 : 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set by each recognised request-code branch. Codes that none of the branches recognise
        // fall through to the base class at the end.
        boolean handled = false;

        TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " req=" + requestCode + " res=" + resultCode + " i=" + data
                + " i.extars=" + DeviceUtils.describeExtras(data));

        // Request codes are RequestActivityCode ordinals, matching those passed to
        // startActivityForResult in onListItemClick and in the branches below.
        if (requestCode == RequestActivityCode.RECORD_VIDEO.ordinal()) {
            TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - rec.vid - req=" + requestCode + " res=" + resultCode
                    + " i=" + data + " i.extars=" + DeviceUtils.describeExtras(data));

            // A non-OK result, a null Intent, or an Intent without a data Uri is only logged.
            // handled is still set, so the base class never sees this request code.
            if (resultCode != Activity.RESULT_OK) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - rec.vid - failed code=" + resultCode);
            } else if (data == null) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - rec.vid - no data");
            } else {
                final Uri uri = data.getData();
                if (uri == null) {
                    TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - rec.vid - no uri");
                } else {
                    try {
                        // The recorded clip is handed to TrimVideo.a with the EDIT_VIDEO request
                        // code, so its result returns through the EDIT_VIDEO branch below. A
                        // failure to start the activity is logged and not rethrown.
                        startActivityForResult(TrimVideo.a(getAppContext(), uri, 1000L, 10000L, 0L, 0L), RequestActivityCode.EDIT_VIDEO.ordinal());
                    } catch (Exception exception) {
                        TLALogger.error("FragmentDebugMenu::onActivityResult: ac=" + isActivated()
                                + " - rec.vid - startActivityForResult failed", exception);
                    }
                }
            }

            handled = true;
        } else if (requestCode == RequestActivityCode.PICK_VIDEO.ordinal()) {
            TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid - req=" + requestCode + " res=" + resultCode
                    + " i=" + data + " i.extars=" + DeviceUtils.describeExtras(data));

            if (resultCode != Activity.RESULT_OK) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid - failed code=" + resultCode);
            } else if (data == null) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid - no data");
            } else {
                final Uri uri = data.getData();
                if (uri == null) {
                    TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid - no uri");
                } else {
                    // The video info dump through VideoTrimmer runs only on API level 18 and
                    // above, the same guard used by DUMP_CODECS and by the trimming path.
                    if (Build.VERSION.SDK_INT >= 18) {
                        VideoTrimmer.dumpVideoInfo(getAppContext(), uri.toString(), "dbg");
                    }
                    try {
                        // Same hand-off as the recorded-video branch: a picked video also goes to
                        // TrimVideo and comes back under EDIT_VIDEO.
                        startActivityForResult(TrimVideo.a(getAppContext(), uri, 1000L, 10000L, 0L, 0L), RequestActivityCode.EDIT_VIDEO.ordinal());
                    } catch (Exception exception) {
                        TLALogger.error("FragmentDebugMenu::onActivityResult: ac=" + isActivated()
                                + " - pick.vid - startActivityForResult failed", exception);
                    }
                }
            }

            handled = true;
        } else if (requestCode == RequestActivityCode.PICK_VIDEO_TO_PLAY.ordinal()) {
            TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid.toplay - req=" + requestCode + " res="
                    + resultCode + " i=" + data + " i.extars=" + DeviceUtils.describeExtras(data));

            if (resultCode != Activity.RESULT_OK) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid.toplay - failed code=" + resultCode);
            } else if (data == null) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid.toplay - no data");
            } else {
                final Uri uri = data.getData();
                if (uri == null) {
                    TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - pick.vid.toplay - no uri");
                } else {
                    try {
                        // A picked video to play starts MovieActivity with startActivity rather
                        // than startActivityForResult, so no further result arrives for this path.
                        startActivity(MovieActivity.a(getAppContext(), uri, -1, true, 0L));
                    } catch (Exception exception) {
                        TLALogger.error("FragmentDebugMenu::onActivityResult: ac=" + isActivated()
                                + " - pick.vid.toplay - startActivity failed", exception);
                    }
                }
            }

            handled = true;
        } else if (requestCode == RequestActivityCode.EDIT_VIDEO.ordinal()) {
            TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - edit.vid - req=" + requestCode + " res=" + resultCode
                    + " i=" + data + " i.extars=" + DeviceUtils.describeExtras(data));

            // Canceled is checked before the general non-OK case, so backing out of the trimmer
            // only logs, while any other non-OK code also shows a toast.
            if (resultCode == Activity.RESULT_CANCELED) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - edit.vid - canceled");
            } else if (resultCode != Activity.RESULT_OK) {
                TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - edit.vid - res=" + resultCode + " i="
                        + data + " i.extars=" + DeviceUtils.describeExtras(data));
                Toast.makeText(getAppContext(), "Video selection failed", Toast.LENGTH_LONG).show();
            } else if (Build.VERSION.SDK_INT >= 18) {
                try {
                    // getExternalStoragePublicDirectory can return null. In that case nothing is
                    // processed and only a log entry is written.
                    final File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    if (moviesDir == null) {
                        TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated()
                                + " - edit.vid - getExternalStoragePublicDirectory returned null");
                    } else {
                        final File outputDir = new File(moviesDir, "SampleApp");
                        // The SampleApp subdirectory under the public Movies directory is created
                        // on demand. The result of mkdirs is not checked, so a failure here only
                        // shows up when createTempFile throws below.
                        if (!outputDir.exists()) {
                            outputDir.mkdirs();
                        }

                        // The pattern yields year, month, day, hour, minute and second joined by
                        // underscores, formatted in the default locale.
                        final String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

                        final File outputFile;
                        try {
                            // createTempFile inserts generated characters between the
                            // Video_<timestamp> prefix and the .mp4 suffix, so two results within
                            // the same second still get distinct files.
                            outputFile = File.createTempFile("Video_" + timestamp, ".mp4", outputDir);
                        } catch (Exception exception) {
                            TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated()
                                    + " - edit.vid - createTempFile failed");
                            // the result is handled, so it must not reach super
                            return;
                        }

                        if (outputFile == null) {
                            TLALogger.debug("FragmentDebugMenu::onActivityResult: ac=" + isActivated()
                                    + " - edit.vid - createTempFile returned null");
                        } else {
                            // The two values read from the result Intent, each with a 0 default,
                            // are passed to ProcessVideoTask as start and end, together with the
                            // source Uri and the output file.
                            final long start = TrimVideo.a(data, 0L);
                            final long end = TrimVideo.b(data, 0L);
                            final Uri uri = data.getData();

                            final BackgroundTask task = new ProcessVideoTask(this, uri, outputFile, start, end);
                            // The task is queued on the shared executor and kept in runningTask so
                            // stopAllTasks can cancel it. The progress message is shown only after
                            // the task is queued.
                            task.execute(taskExecutor, new Void[0]);
                            runningTask = task;
                            setProgressMessage("Processing video", false);
                        }
                    }
                } catch (Throwable throwable) {
                    // Catching Throwable keeps any error in the directory, file or task setup from
                    // escaping onActivityResult; it is only logged.
                    TLALogger.error("FragmentDebugMenu::onActivityResult: ac=" + isActivated() + " - edit.vid - failed", throwable);
                }
            } else {
                Toast.makeText(getAppContext(),
                        "Video selection: st=" + TrimVideo.a(data, 0L) + " end=" + TrimVideo.b(data, 0L), Toast.LENGTH_LONG).show();
            }

            handled = true;
        }

        // Only request codes that none of the branches above recognised reach the base
        // implementation.
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void stopAllTasks() {
        // Cancels and forgets this screen's task before the base class stops its own. Clearing the
        // field also lets the channel and publish items start a new job later.
        if (runningTask != null) {
            runningTask.cancel();
            runningTask = null;
        }

        super.stopAllTasks();
    }

    /**
     * Returns true only when the mode actually changed. A null argument is ignored, and any other
     * value is first mapped through defaultMode, so asking for DEBUG while in BETA is reported as
     * no change.
     */
    private boolean setMode(final Mode newMode) {
        boolean changed = false;

        TLALogger.debug("FragmentDebugMenu::setMode: new=" + newMode + " was=" + currentMode);

        if (newMode == null) {
            TLALogger.debug("FragmentDebugMenu::setMode: no mode");
        } else {
            final Mode newModeEx = defaultMode(newMode);

            TLALogger.debug("FragmentDebugMenu::setMode: new=" + newModeEx + "(" + newMode + ") was=" + currentMode);

            if (currentMode == newModeEx) {
                TLALogger.debug("FragmentDebugMenu::setMode: no change");
            } else {
                currentMode = newModeEx;

                // The title and rows both depend on currentMode, so both are rebuilt right after
                // it is assigned.
                updateTitle();
                refreshItems();

                changed = true;
            }
        }

        return changed;
    }

    private void updateTitle() {
        final StringBuilder builder = new StringBuilder();
        // A null mode is titled as DEBUG here. The switch has no default branch, so any other Mode
        // value would contribute only the version part.
        final Mode mode = currentMode != null ? currentMode : Mode.DEBUG;
        switch (mode) {
            case DEBUG:
                builder.append("Debug Menu");
                break;
            case BETA:
                builder.append("Beta settings");
                break;
        }

        final TLAApplication app = getApp();

        // Appends the version as " <name>(<code>)", giving a title of the form "Beta settings
        // <name>(<code>)".
        builder.append(" ").append(app.getVersionName()).append("(").append(app.getVersionCode()).append(")");

        actionBar.setTitle(builder.toString());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The row id is the Item ordinal, as returned by ItemAdapter.getItemId, so it indexes
        // Item.values() directly. findItem then confirms that the Item is currently listed; if it
        // is not, itemEntry is null and no case runs.
        final Item item = Item.values()[(int)id];
        final ItemEntry itemEntry = adapter.findItem(item);

        // Set by cases that change a value shown in a subtitle, or that swap which member of a
        // paired Item is listed, so the rows are rebuilt once after the switch.
        boolean needUpdateList = false;

        if (itemEntry != null) {
            TLALogger.debug("FragmentDebugMenu::onListItemClick: item: " + itemEntry);

            switch (item) {
            case SWITCH_TARGET: {
                final TLApiTarget prevTarget = getApp().getDebugFeatures().api;
                // PRODUCT flips to SANDBOX, and any other target, including SANDBOX, flips to
                // PRODUCT. refreshItems uses the same rule for the row title, so the dialog names
                // the same target as the row.
                final TLApiTarget newTarget = prevTarget == TLApiTarget.PRODUCT ? TLApiTarget.SANDBOX : TLApiTarget.PRODUCT;

                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("Do you really want to switch to " + newTarget.name() + "?");
                dialog.setNegativeButton("Oh heck, no!", null);
                // The switch itself is left to SwitchTargetListener, which receives this fragment.
                // The negative button has no listener and only dismisses the dialog.
                dialog.setPositiveButton("Sure!", new SwitchTargetListener(this));
                dialog.show();
                break;
            }

            case CRASH: {
                TLALogger.debug("FragmentDebugMenu::onListItemClick: will crash");
                // Deliberately throws an uncaught error to crash the app from the menu.
                throw new IllegalAccessError("Fake crash for TestFlight");
            }

            case LOGOUT: {
                getApp().getConnector().logout();
                break;
            }

            case RESET_SEEN_SCENES: {
                getApp().getPrefs().setRemoteSeenScenes(null);
                break;
            }

            case TEST_CANVAS: {
                getAppActivity().getNavigator().go(HelloWorldFragment.class, 0, null, null);
                break;
            }

            case TEST_PROGRESS: {
                getAppActivity().getNavigator().go(FragmentTestProgress.class, 0, null, null);
                break;
            }

            case CHECK_NETWORK_ENABLE:
            case CHECK_NETWORK_DISABLE: {
                // Each enable/disable pair writes one boolean, true for the first item of the
                // pair. refreshItems lists only the item that would flip the current state, so
                // needUpdateList swaps the row after the click.
                getApp().getDataProvider().getNetworkChecker().setEnabled(item == Item.CHECK_NETWORK_ENABLE);
                needUpdateList = true;
                break;
            }

            case NETWORK_TYPE_TREAT_ALL_AS_MOBILE:
            case NETWORK_TYPE_DETECT_PROPERLY: {
                // After the preference changes, the app receives a CONNECTIVITY_STATE_CHANGED
                // event so that its handlers can evaluate the network type again under the new
                // rule.
                getApp().getPrefs().setTreatAllNetworksAsMobile(item == Item.NETWORK_TYPE_TREAT_ALL_AS_MOBILE);
                getApp().onAppEvent(AppExternalEvent.CONNECTIVITY_STATE_CHANGED, null, false);
                needUpdateList = true;
                break;
            }

            case SANDBOX_SIGNUP_1: {
                // SANDBOX_SIGNUP_1 stores the literal password "1", while the passwordless item
                // below stores null.
                getApp().getPrefs().setSandboxSignupPassword("1");
                needUpdateList = true;
                break;
            }
            case SANDBOX_SIGNUP_PASSWORDLESS: {
                getApp().getPrefs().setSandboxSignupPassword(null);
                needUpdateList = true;
                break;
            }

            case HINT_RESTORE_ALL: {
                getApp().getHintsManager().restoreAll();
                break;
            }

            case HINT_RESTORE_NEWS: {
                getApp().getHintsManager().restoreHint(Hint.NEWS_TOUCHES);
                break;
            }

            case HINT_RESTORE_SHARE: {
                getApp().getHintsManager().restoreHint(Hint.WEB_SCENE_SHARE);
                break;
            }

            case HINT_RESTORE_ONE: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getAppActivity());
                builder.setTitle("Choose a hint to restore");

                // Each name is stored at its Hint's ordinal, so a position picked in the dialog
                // equals the ordinal of that Hint.
                final Hint hints[] = Hint.values();
                final String hintNames[] = new String[hints.length];

                for (final Hint hint : hints) {
                    hintNames[hint.ordinal()] = hint.name();
                }

                builder.setItems(hintNames, new HintPickerListener(this));

                showDialog(builder.create());

                break;
            }

            case YOUTUBE_SEARCH: {
                getAppActivity().getNavigator().go(YouTubeSearchFragment.class, 0, null, null);
                break;
            }

            case CHECK_HARDWAREACCELERATION: {
                // isHardwareAccelerated exists from API 11 on; below that, clicking this item does
                // nothing.
                if (Build.VERSION.SDK_INT >= 11) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("H/W Acc status");
                    builder.setMessage(getView().isHardwareAccelerated() ? "OK" : "None");
                    builder.create().show();
                }

                break;
            }

            case RECORD_VIDEO: {
                final Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Per the MediaStore contract, the duration limit extra is in seconds and quality
                // 1 requests high quality.
                videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                String errorMessage = null;

                // resolveActivity returns null when no installed activity handles video capture,
                // so an explanatory dialog is shown instead. A failed startActivityForResult is
                // only logged and shows no dialog, because errorMessage stays null.
                if (videoCaptureIntent.resolveActivity(getApp().getPackageManager()) == null) {
                    TLALogger.debug("FragmentDebugMenu::onListItemClick: [" + item + "] no camera app");
                    errorMessage = "No camera app found!";
                } else {
                    try {
                        startActivityForResult(videoCaptureIntent, RequestActivityCode.RECORD_VIDEO.ordinal());
                    } catch (Exception exception) {
                        TLALogger.error("FragmentDebugMenu::onListItemClick: ["+ item + "] startActivityForResult failed", exception);
                    }
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Record video");
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }

                break;
            }

            case PLAY_VIDEO:
            case PICK_VIDEO: {
                final Intent videoIntent = new Intent();
                videoIntent.setAction(Intent.ACTION_GET_CONTENT);
                videoIntent.setType("video/*");
                videoIntent.addCategory(Intent.CATEGORY_OPENABLE);

                // Both items use the same chooser and differ only in the request code. That code
                // decides in onActivityResult whether the video is trimmed (PICK_VIDEO) or played
                // (PICK_VIDEO_TO_PLAY).
                final Intent videoPickerIntent = Intent.createChooser(videoIntent, null);

                try {
                    startActivityForResult(
                            videoPickerIntent,
                            (item == Item.PICK_VIDEO ? RequestActivityCode.PICK_VIDEO : RequestActivityCode.PICK_VIDEO_TO_PLAY).ordinal());
                } catch (Exception exception) {
                    TLALogger.error("FragmentDebugMenu::onListItemClick: ["+ item + "] startActivityForResult failed", exception);
                }

                break;
            }

            case VIDEO_TAGS_ALLOW:
            case VIDEO_TAGS_DISALLOW: {
                getApp().getPrefs().setVideoTagsAllowed(item == Item.VIDEO_TAGS_ALLOW);
                needUpdateList = true;
                break;
            }

            case SLIDESHOW_ALLOW:
            case SLIDESHOW_DISALLOW: {
                getApp().getPrefs().setSlideshowAllowed(item == Item.SLIDESHOW_ALLOW);
                needUpdateList = true;
                break;
            }

            case TOUCHES_TO_CHANNEL: {
                // A new job starts only when runningTask is null and the copied account is logged
                // in. The touches user id and the channel id come from the product or sandbox
                // endpoint set, chosen by the account's target; if either is empty the click does
                // nothing.
                if (runningTask == null) {
                    final TLAAccount account = getApp().getConnector().getAccountCopy();
                    if (account != null && account.state == TLAAccountState.LOGGED_IN) {
                        final AppEndpoints appEndpoints = getApp().getDebugFeatures();
                        final String userId = account.brief.mTarget == TLApiTarget.PRODUCT ? appEndpoints.touches : appEndpoints.touchesSandbox;
                        final String channelId = account.brief.mTarget == TLApiTarget.PRODUCT ? appEndpoints.channel : appEndpoints.channelSandbox;

                        if (!CommonUtils.isEmpty(userId) && !CommonUtils.isEmpty(channelId)) {
                            // The task is an InflateResponseHandler instance, held through its
                            // TouchesToChannelTask type and built with this fragment, the
                            // application, both ids and the account copy.
                            final TouchesToChannelTask task = new InflateResponseHandler(this, getApp(), userId, channelId, account);
                            task.execute(taskExecutor, new Void[0]);
                            runningTask = task;
                            setProgressMessage("Inflating bubble", false);
                        }
                    }
                }

                break;
            }

            case MYIMAGES_TO_CHANNEL: {
                if (runningTask == null) {
                    final TLAAccount account = getApp().getConnector().getAccountCopy();
                    if (account != null && account.state == TLAAccountState.LOGGED_IN) {
                        final AppEndpoints appEndpoints = getApp().getDebugFeatures();
                        // Unlike the touches job, the user id here is the account's own uuid, so
                        // only the channel id comes from the endpoints, and it must be non-empty.
                        final String channelId = account.brief.mTarget == TLApiTarget.PRODUCT ? appEndpoints.channel : appEndpoints.channelSandbox;

                        if (!CommonUtils.isEmpty(channelId)) {
                            final MyImagesToChannelTask task = new InflateTaskHandler(this, getApp(), account.brief.mUuid, channelId, account);
                            task.execute(taskExecutor, new Void[0]);
                            runningTask = task;
                            setProgressMessage("Inflating bubble", false);
                        }
                    }
                }

                break;
            }

            case MYIMAGES_TO_PUBLIC: {
                if (runningTask == null) {
                    final TLAAccount account = getApp().getConnector().getAccountCopy();
                    if (account != null && account.state == TLAAccountState.LOGGED_IN) {
                        // Publishing needs no channel id, only a logged-in account and no task
                        // held in runningTask.
                        final MyImagesToPublicTask task = new PublishResponseHandler(this, getApp(), account.brief.mUuid, account);
                        task.execute(taskExecutor, new Void[0]);
                        runningTask = task;
                        setProgressMessage("Inflating bubble", false);
                    }
                }

                break;
            }

            case SHOW_API_CALL_COUNTERS: {
                final String title = "API call counters";
                // The HTML is built at click time from a snapshot of the counters and shown
                // through WebViewActivity2 under an about: URL.
                final FragmentWebView.Params params = new FragmentWebView.Params("about:api_call_counters", title, buildApiCallCountersHtml());
                WebViewActivity2.showFromFragment(this, params, null);
                break;
            }

            case TILE_IN_LANDSCAPE_ENABLE:
            case TILE_IN_LANDSCAPE_DISABLE: {
                getApp().getPrefs().setTileInLandscape(item == Item.TILE_IN_LANDSCAPE_ENABLE);
                needUpdateList = true;
                break;
            }

            case SEARCHSUMMARY_LAYOUTMODE: {
                // Cycles the stored layout index through the LayoutMode values with wrap-around:
                // with N values, index N-1 becomes 0 and every other index goes up by one.
                final int newLayoutModeIndex = (getApp().getPrefs().getSearchSummaryLayoutMode() + 1) % FragmentSearchSummary.LayoutMode.values().length;
                getApp().getPrefs().setSearchSummaryLayoutMode(newLayoutModeIndex);
                needUpdateList = true;
                break;
            }

            case DUMP_CODECS: {
                if (Build.VERSION.SDK_INT >= 18) {
                    VideoTrimmer.dumpCodecsAvailable();
                }
                break;
            }

            case MY_NUBBINS: {
                // The login check comes first, so the nubbins list is opened only when the
                // connector reports a logged-in user whose brief can be passed to the Params.
                if (!getApp().getConnector().isLoggedIn(false)) {
                    Toast.makeText(getAppContext(), "Please login first!", Toast.LENGTH_SHORT).show();
                } else {
                    final TLObjectBrief me = getApp().getConnector().getBriefIfActive(false);
                    final FragmentUserNubbins.Params params = FragmentUserNubbins.Params.forList(me);
                    getAppActivity().getNavigator().go(FragmentUserNubbins.class, 0, params, null);
                }
                break;
            }

            case MY_NUBBINS_DIALOG:
                // createDialog returns null on failure. Otherwise the pair's first element is
                // shown as the dialog and its second element is passed to showDialog as an Action.
                final Pair<? extends Dialog, ?> result = DialogUserNubbins.createDialog(new NubbinSelectListener(this), this);
                if (result == null) {
                    TLALogger.debug("FragmentDebugMenu::onListItemClick: [" + item + "]: createDialog failed");
                } else if (!showDialog(result.first, null, (Action) result.second)) {
                    TLALogger.debug("FragmentDebugMenu::onListItemClick: [" + item + "]: showDialog failed");
                }
                break;

            case DUMP_SIGNUP_REQS: {
                // This case and the similar ones below each flip one stored boolean and rebuild
                // the rows, so the subtitle shows the new value.
                getApp().getPrefs().setDumpSignupReqs(!getApp().getPrefs().isDumpSignupReqs());
                needUpdateList = true;
                break;
            }

            case SIGNUP_INVITE_CODE_VALIDATE_BACKEND: {
                getApp().getPrefs().setSignupValidateInviteCode(!getApp().getPrefs().isSignupValidateInviteCode());
                needUpdateList = true;
                break;
            }

            case SIGNUP_INVITE_CODE_VALIDATE_DEEP: {
                getApp().getPrefs().setSignupValidateInviteCodeDeep(!getApp().getPrefs().isSignupValidateInviteCodeDeep());
                needUpdateList = true;
                break;
            }

            case SIGNUP_SIMULATE_ANYWAY: {
                getApp().getPrefs().setSignupSimAnyway(!getApp().getPrefs().isSignupSimAnyway());
                needUpdateList = true;
                break;
            }

            case SIGNUP_SIMULATE_LOGIN_CODE: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getAppActivity());
                builder.setTitle("Choose a code");

                int codeCount = 0;

                // Codes that have a brief are counted first, so the arrays can be sized with one
                // extra slot at index 0, which holds SUCCEEDED. If no code has a brief, no dialog
                // is shown.
                final HelperLogin.Code codes[] = HelperLogin.Code.values();
                for (final HelperLogin.Code code : codes) {
                    if (code.hasBrief()) {
                        ++codeCount;
                    }
                }

                if (codeCount > 0) {
                    final HelperLogin.Code codeRefs[] = new HelperLogin.Code[codeCount + 1];
                    final String codeNames[] = new String[codeCount + 1];

                    codeRefs[0] = HelperLogin.Code.SUCCEEDED;
                    codeNames[0] = HelperLogin.Code.SUCCEEDED.name();

                    final int codeIndex = 1;
                    for (final HelperLogin.Code code : codes) {
                        if (code.hasBrief()) {
                            codeRefs[codeIndex] = code;
                            codeNames[codeIndex] = code.name();
                        }
                    }

                    // codeRefs and codeNames are written at the same indices, and
                    // LoginCodeListener receives codeRefs alongside the dialog built from
                    // codeNames.
                    builder.setItems(codeNames, new LoginCodeListener(this, codeRefs));
                    showDialog(builder.create());
                }

                break;
            }

            case VIDEO_LENGTH_LIMIT: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Video Length Limit");
                builder.setMessage("Enter desired limit, seconds:");

                final AlertDialog dialog = builder.create();

                // The EditText is created with the dialog's context and prefilled with the current
                // limit. It accepts digits only and is passed to InputNumberListener for the OK
                // button.
                final EditText edit = new EditText(dialog.getContext());
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                edit.setText(Integer.toString(getApp().getPrefs().getVideoLengthLimit()));
                dialog.setView(edit);

                dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener)null);
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new InputNumberListener(this, edit));

                showDialog(dialog);

                break;
            }

            case SCENE_THUMB_STAT_SHOW: {
                final String title = "Scene Thumbnail statistics";
                // Built the same way as the API counters page: the table is generated once at
                // click time and handed to the web view activity as a ready string.
                final FragmentWebView.Params params = new FragmentWebView.Params("about:scene_thumb_stat_by_size", title, buildSceneThumbnailStatHtml());
                WebViewActivity2.showFromFragment(this, params, null);
                break;
            }

            case SCENE_THUMB_STAT_RESET: {
                getApp().getDataProvider().flushPending();
                break;
            }

            case THUMBNAILS_WITH_NUBBINS: {
                getApp().getPrefs().setAllowThumbnailWithNubbins(!getApp().getPrefs().isAllowThumbnailWithNubbins());
                needUpdateList = true;
                break;
            }

            case SETTINGS_SHOW_AVATAR: {
                getApp().getPrefs().setSettingsShowAvatar(!getApp().getPrefs().isSettingsShowAvatar());
                needUpdateList = true;
                break;
            }

            case VIDEO_SHOW_TOTMIT: {
                // Opens the video viewer for a fixed product-side video object id, marked as
                // coming from a link; the returned ShowType is only logged.
                final ParamsViewerObjectGeneric params = ParamsViewerObjectGeneric.forBrief(
                        new TLObjectBrief(TLApiTarget.PRODUCT, TLObjectType.VIDEO, "624950692070555649", null, null),
                        ObjectGenericSourceType.LINK);

                final TLActivityBase.ShowType type = ViewerVideoWebActivity.showFromProvider(this, params, null, null);
                TLALogger.debug("FragmentDebugMenu::onListItemClick: [" + item + "]: shown=" + type);
                break;
            }

            case VIDEO_SHOW_GARIK: {
                final ParamsViewerObjectGeneric params = ParamsViewerObjectGeneric.forBrief(
                        new TLObjectBrief(TLApiTarget.PRODUCT, TLObjectType.VIDEO, "599286390278062080", null, null),
                        ObjectGenericSourceType.LINK);

                final TLActivityBase.ShowType type = ViewerVideoWebActivity.showFromProvider(this, params, null, null);
                TLALogger.debug("FragmentDebugMenu::onListItemClick: [" + item + "]: shown=" + type);
                break;
            }

            case NATIVE_SCENE_VIEWER: {
                getApp().getPrefs().setUseNativeSceneViewer(!getApp().getPrefs().isUseNativeSceneViewer());
                needUpdateList = true;
                break;
            }

            case NATIVE_SCENE_VIEWER_BUBBLE_FULLSCREEN: {
                getApp().getPrefs().setUseNativeSceneViewerBubbleFullscreen(!getApp().getPrefs().isUseNativeSceneViewerBubbleFullscreen());
                needUpdateList = true;
                break;
            }

            case NATIVE_SCENE_VIEWER_BUBBLE_FULLSCREEN_NAV: {
                getApp().getPrefs().setUseNativeSceneViewerBubbleFullscreenNav(!getApp().getPrefs().isUseNativeSceneViewerBubbleFullscreenNav());
                needUpdateList = true;
                break;
            }

            case TEST_TAG_VIEW: {
                getAppActivity().getNavigator().go(FragmentTestIFrame.class, 0, null, null);
                break;
            }

            case SCENE_VIEWER_FOOTER_LAYOUT: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getAppActivity());
                builder.setTitle("Choose a layout");

                final LayoutFooterViewerScene values[] = LayoutFooterViewerScene.values();
                final String valueNames[] = new String[values.length];

                for (final LayoutFooterViewerScene layout : values) {
                    // Names are stored by ordinal, so a dialog position equals the ordinal of the
                    // matching LayoutFooterViewerScene value.
                    valueNames[layout.ordinal()] = layout.name();
                }

                builder.setItems(valueNames, new SceneChoiceClickListener(this));

                showDialog(builder.create());

                break;
            }

            case BETA_SETTINGS:
                // The value written through setShowDebugMenuDebug is the negation of
                // isShowDebugMenu, the same getter that supplies the BETA_SETTINGS subtitle.
                getApp().getPrefs().setShowDebugMenuDebug(!getApp().getPrefs().isShowDebugMenu());
                needUpdateList = true;
                break;

            case TAG_TEXT_LENGTH_MAX: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Max. tag text length");
                builder.setMessage("Enter desired limit:");

                final AlertDialog dialog = builder.create();

                final EditText edit = new EditText(dialog.getContext());
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Prefilled with the current maximum tag text length; DebugTextClickListener
                // receives the field for the OK button.
                edit.setText(Integer.toString(getApp().getPrefs().getTagTextLengthMax()));
                dialog.setView(edit);

                dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DebugTextClickListener(this, edit));

                showDialog(dialog);

                break;
            }

            case FLICKR_PHOTOS_SEARCH: {
                final FragmentFlickrPhotosSearch.Params params = FragmentFlickrPhotosSearch.Params.of("birds");
                getAppActivity().getNavigator().go(FragmentFlickrPhotosSearch.class, 0, params, null);
                break;
            }

            case FIND_IMAGE_BUTTON: {
                // This item holds a three-state override: toggleBoolean steps it through null,
                // TRUE, FALSE and back to null. While it is null, the subtitle shows the regular
                // isShowFindImageButton value in angle brackets.
                getApp().getPrefs().setShowFindImageButtonDebug(toggleBoolean(getApp().getPrefs().getShowFindImageButtonDebug()));
                needUpdateList = true;
                break;
            }
            default:
                break;
            }
        }

        if (needUpdateList) {
            refreshItems();
        }
    }

    /**
     * Clears and refills the adapter in a fixed order. Every row passes through
     * addItemWithSubtitle, so Items not available in currentMode are skipped. Boolean and number
     * preferences become subtitles through toString, and each paired item contributes only the
     * member that would flip the current state. notifyDataSetChanged at the end redraws the list
     * once, after all rows are added.
     */
    final void refreshItems() {
        final ItemAdapter itemAdapter = adapter;

        itemAdapter.clear();
        // Example: with the override null and the preference true, the subtitle reads "<true>";
        // with an override of FALSE, it reads "false".
        itemAdapter.addItemWithSubtitle(Item.FIND_IMAGE_BUTTON, describeFlag(getApp().getPrefs().isShowFindImageButton(), getApp().getPrefs().getShowFindImageButtonDebug()));
        itemAdapter.addItemWithSubtitle(Item.NATIVE_SCENE_VIEWER, Boolean.toString(getApp().getPrefs().isUseNativeSceneViewer()));
        itemAdapter.addItemWithSubtitle(Item.NATIVE_SCENE_VIEWER_BUBBLE_FULLSCREEN, Boolean.toString(getApp().getPrefs().isUseNativeSceneViewerBubbleFullscreen()));
        itemAdapter.addItemWithSubtitle(Item.NATIVE_SCENE_VIEWER_BUBBLE_FULLSCREEN_NAV, Boolean.toString(getApp().getPrefs().isUseNativeSceneViewerBubbleFullscreenNav()));
        itemAdapter.addItemWithSubtitle(Item.TAG_TEXT_LENGTH_MAX, Integer.toString(getApp().getPrefs().getTagTextLengthMax()));
        itemAdapter.addItem(Item.SHOW_API_CALL_COUNTERS);
        itemAdapter.addItem(Item.SCENE_THUMB_STAT_SHOW);
        itemAdapter.addItem(Item.SCENE_THUMB_STAT_RESET);
        itemAdapter.addItemWithSubtitle(Item.THUMBNAILS_WITH_NUBBINS, Boolean.toString(getApp().getPrefs().isAllowThumbnailWithNubbins()));
        if (Build.VERSION.SDK_INT >= 18) {
            itemAdapter.addItem(Item.DUMP_CODECS);
        }
        itemAdapter.addItemWithSubtitle(Item.VIDEO_LENGTH_LIMIT, Integer.toString(getApp().getPrefs().getVideoLengthLimit()));
        itemAdapter.addItem(Item.CRASH);
        itemAdapter.addItem(Item.HINT_RESTORE_ALL);
        itemAdapter.addItem(Item.HINT_RESTORE_ONE);
        itemAdapter.addItem(getApp().getPrefs().isTreatAllNetworksAsMobile() ? Item.NETWORK_TYPE_DETECT_PROPERLY : Item.NETWORK_TYPE_TREAT_ALL_AS_MOBILE);
        itemAdapter.addItem(getApp().getDataProvider().getNetworkChecker().isEnabled() ? Item.CHECK_NETWORK_DISABLE : Item.CHECK_NETWORK_ENABLE);
        itemAdapter.addItem(Item.TOUCHES_TO_CHANNEL);
        itemAdapter.addItem(Item.MYIMAGES_TO_CHANNEL);
        itemAdapter.addItem(Item.MYIMAGES_TO_PUBLIC);

        // addItem returns null when the mode filters SWITCH_TARGET out, so the title is set only
        // on a listed entry. The Item title is a format string: with the current target PRODUCT,
        // it becomes "Switch to SANDBOX".
        final ItemEntry switchTargetEntry = itemAdapter.addItem(Item.SWITCH_TARGET);
        if (switchTargetEntry != null) {
            final TLApiTarget prevTarget = getApp().getDebugFeatures().api;
            final TLApiTarget newTarget = prevTarget == TLApiTarget.PRODUCT ? TLApiTarget.SANDBOX : TLApiTarget.PRODUCT;

            switchTargetEntry.title = String.format(switchTargetEntry.item.mTitle, newTarget.name());
        }

        itemAdapter.addItemWithSubtitle(Item.DUMP_SIGNUP_REQS, Boolean.toString(getApp().getPrefs().isDumpSignupReqs()));
        itemAdapter.addItemWithSubtitle(Item.SIGNUP_INVITE_CODE_VALIDATE_BACKEND, Boolean.toString(getApp().getPrefs().isSignupValidateInviteCode()));
        itemAdapter.addItemWithSubtitle(Item.SIGNUP_INVITE_CODE_VALIDATE_DEEP, Boolean.toString(getApp().getPrefs().isSignupValidateInviteCodeDeep()));
        itemAdapter.addItemWithSubtitle(Item.SIGNUP_SIMULATE_ANYWAY, Boolean.toString(getApp().getPrefs().isSignupSimAnyway()));
        final HelperLogin.Code loginCode = getApp().getPrefs().getSimLoginCode();
        // A null simulated login code is shown as "-".
        itemAdapter.addItemWithSubtitle(Item.SIGNUP_SIMULATE_LOGIN_CODE, loginCode != null ? loginCode.name() : "-");
        itemAdapter.addItemWithSubtitle(Item.SETTINGS_SHOW_AVATAR, Boolean.toString(getApp().getPrefs().isSettingsShowAvatar()));
        itemAdapter.addItem(Item.VIDEO_SHOW_TOTMIT);
        itemAdapter.addItem(Item.VIDEO_SHOW_GARIK);
        itemAdapter.addItemWithSubtitle(Item.BETA_SETTINGS, Boolean.toString(getApp().getPrefs().isShowDebugMenu()));

        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the new API target to preferences, applies it to the live endpoints object and, when a
     * session is active, logs out so that session does not carry over to the new target. A null
     * target, or the target already in use, changes nothing.
     */
    void switchToTarget(final TLApiTarget target) {
        TLALogger.debug("FragmentDebugMenu::switchToTarget: t=" + target);

        if (target == null) {
            TLALogger.debug("FragmentDebugMenu::switchToTarget: no target");
        } else {
            final AppEndpoints endpoints = getApp().getDebugFeatures();
            if (target == endpoints.api) {
                TLALogger.debug("FragmentDebugMenu::switchToTarget: target is already in use");
            } else {
                getApp().getPrefs().setApiTarget(target);

                endpoints.api = target;

                if (getApp().getConnector().getBriefIfActive(false) != null) {
                    getApp().getConnector().logout();
                }
            }
        }
    }

    /**
     * Builds a five-column table with one row per ApiCallCounter. The snapshot is indexed by
     * TLHttpCallCounter.Table ordinal, and each entry's counts array by ApiCallCounter ordinal. So
     * the snapshot needs an entry at the TOTAL, MAX, CURRENT and LAST ordinals, and each counts
     * array needs a slot for every ApiCallCounter value.
     */
    private String buildApiCallCountersHtml() {
        final StringBuilder b = new StringBuilder();

        final TLHttpCallCounter.CallCounts[] calls = getApp().getEngineHttp().callCounter.snapshot();

        b.append("<html>");
        b.append("<body>");
        b.append("<table>");

        b.append("<tr>");
        // Locale.US keeps the formatting independent of the device locale.
        b.append(String.format(Locale.US, "<td>%s</td>", "Category"));
        b.append(String.format(Locale.US, "<td>%s</td>", "Total"));
        b.append(String.format(Locale.US, "<td>%s</td>", "Max"));
        b.append(String.format(Locale.US, "<td>%s</td>", "Current"));
        b.append(String.format(Locale.US, "<td>%s</td>", "Last"));
        b.append("</tr>");

        for (final ApiCallCounter counter : ApiCallCounter.values()) {
            final int index = counter.ordinal();

            b.append("<tr>");
            b.append(String.format(Locale.US, "<td>%s</td>", counter.name()));
            b.append(String.format(Locale.US, "<td>%s</td>", Long.toString(calls[TLHttpCallCounter.Table.TOTAL.ordinal()].counts[index])));
            b.append(String.format(Locale.US, "<td>%s</td>", Long.toString(calls[TLHttpCallCounter.Table.MAX.ordinal()].counts[index])));
            b.append(String.format(Locale.US, "<td>%s</td>", Long.toString(calls[TLHttpCallCounter.Table.CURRENT.ordinal()].counts[index])));
            b.append(String.format(Locale.US, "<td>%s</td>", Long.toString(calls[TLHttpCallCounter.Table.LAST.ordinal()].counts[index])));
            b.append("</tr>");
        }

        b.append("</table>");
        b.append("</body>");
        b.append("</html>");

        return b.toString();
    }

    /**
     * Returns the override as "true" or "false" when it is set. When it is null, returns the
     * fallback preference in angle brackets, so false becomes "<false>".
     */
    private static String describeFlag(final boolean prefs, final Boolean value) {
        return value == null ? ("<" + prefs + '>') : value.toString();
    }

    /**
     * Cycles a nullable flag in three steps: null gives TRUE, TRUE gives FALSE, and FALSE gives
     * null, because neither branch assigns in that case.
     */
    private static Boolean toggleBoolean(final Boolean value) {
        Boolean newValue = null;

        if (value == null) {
            newValue = Boolean.TRUE;
        } else if (value) {
            newValue = Boolean.FALSE;
        }

        return newValue;
    }

    /**
     * Builds a two-column table pairing each TLThumbnailSize name with data[ordinal], so the array
     * from getSelectionIds needs one slot per size value.
     */
    private String buildSceneThumbnailStatHtml() {
        final StringBuilder stringBuilder = new StringBuilder();
        final int[] data = getApp().getDataProvider().getSelectionIds();

        TLALogger.debug("FragmentDebugMenu::generateSceneThumbnailStatBySizeHtml: data: " + Arrays.toString(data));

        stringBuilder.append("<html>");
        stringBuilder.append("<body>");
        stringBuilder.append("<table>");

        stringBuilder.append("<tr>");
        stringBuilder.append(String.format(Locale.US, "<td>%s</td>", "Size"));
        stringBuilder.append(String.format(Locale.US, "<td>%s</td>", "Count"));
        stringBuilder.append("</tr>");

        for (final TLThumbnailSize size : TLThumbnailSize.values()) {
            final int index = size.ordinal();

            stringBuilder.append("<tr>");
            stringBuilder.append(String.format(Locale.US, "<td>%s</td>", size.name()));
            stringBuilder.append(String.format(Locale.US, "<td>%s</td>", Integer.toString(data[index])));
            stringBuilder.append("</tr>");
        }

        stringBuilder.append("</table>");
        stringBuilder.append("</body>");
        stringBuilder.append("</html>");

        return stringBuilder.toString();
    }

    /**
     * Background job that collects every page of a user's touches stream, asks which of those
     * items the channel lacks, and adds the missing ones in one request. Its result is the number
     * of items added: 0 when a step fails, nothing was fetched, or nothing is missing.
     */
    static class TouchesToChannelTask extends BackgroundTask {
        private final TLAApplication app;
        private final ProtocolContext api;
        private final TLAAccount account;
        private final TLHttpClient http;

        private final String uuid;
        private final String channelId;

        @Override
        protected Object doInBackground(Object[] params) throws InterruptedException {
            // Bridges the untyped doInBackground to the typed worker. The cast needs the task to
            // be executed with a Void array, as the click handler does with new Void[0].
            return doInBackgroundOrFail((Void[])params);
        }

        public TouchesToChannelTask(final TLAApplication app, final String uuid, final String channelId, final TLAAccount account) {
            this.app = app;
            // The API context and HTTP client are read from the application once, when the task is
            // built on the caller's thread.
            this.api = app.getConnector().api;
            this.http = app.getEngineHttp();
            this.uuid = uuid;
            this.channelId = channelId;
            this.account = account;
        }

        /**
         * Runs on the executor thread. Request failures are logged with a dump of the request
         * rather than thrown, so only an InterruptedException from a sleep leaves the method.
         */
        protected Integer doInBackgroundOrFail(Void... params) throws InterruptedException {
            int added = 0;

            // 1. Get user's touches

            TLApiRequestGetSceneStreamBase.Response touches = null;
            // Paging cursor: null for the first request, then the stream id of the last item of
            // the previous page.
            String startId = null;
            while (true) {
                final UserTouchesRequest touchesRequest = new UserTouchesRequest(api, account.brief.mTarget);
                touchesRequest.setUserId(uuid);
                touchesRequest.setAccessToken(account.accessToken);
                if (!CommonUtils.isEmpty(startId)) {
                    touchesRequest.setStartId(startId);
                }
                // A failed page ends paging but keeps the pages fetched so far, so the channel
                // step still runs on a partial list.
                if (http.execute(touchesRequest) != TLRequestCompletion.SUCCESS) {
                    TLALogger.debug("FragmentDebugMenu::TaskTouchesToChannel::doInBackgroundOrFail: getting touches failed");
                    touchesRequest.dump(false);
                    break;
                }
                final TLApiRequestGetSceneStreamBase.Response currentTouches = (TLApiRequestGetSceneStreamBase.Response) touchesRequest.getResponse();
                // The first page's response object becomes the accumulator, and later pages are
                // appended to its mList.
                if (touches == null) {
                    touches = currentTouches;
                } else {
                    touches.mList.addAll(currentTouches.mList);
                }

                if (!currentTouches.mHasMore) {
                    break;
                }

                // The next cursor is looked up in the response's stream-id map by the last item's
                // uuid, falling back to the uuid itself when the map has no non-empty entry.
                // Example: if the last item has uuid U and the map lacks U, the next request
                // starts from U.
                final TLObjectGeneric object = (TLObjectGeneric) currentTouches.mList.get(currentTouches.mList.size() - 1);
                final TLObjectBrief brief = object.getBrief();
                startId = (String) currentTouches.mMapStreamIds.get(brief.mUuid);
                if (CommonUtils.isEmpty(startId)) {
                    startId = brief.mUuid;
                }

                // Pauses one second between page requests. An interrupt during the sleep
                // propagates out of doInBackground as InterruptedException.
                Thread.sleep(1000);
            }

            // The channel steps run only when at least one touch was collected; otherwise the
            // result stays 0.
            if (touches != null && !CommonUtils.isEmpty(touches.mList)) {
                // 2. Figure out which touches are missing from the channel

                final List<String> touchIds = new ArrayList<>(touches.mList.size());

                for (final TLObjectGeneric object : (List<TLObjectGeneric>) touches.mList) {
                    touchIds.add(object.getBrief().mUuid);
                }

                // One status request carries all collected ids, and its result's missing
                // collection lists those the channel does not yet contain.
                final TLApiRequestGetObjectChannelStatus channelStatus = new TLApiRequestGetObjectChannelStatus(api, account.brief.mTarget);
                channelStatus.setObjectId(channelId);
                channelStatus.addItemIds(touchIds);
                channelStatus.setAccessToken(account.accessToken);
                if (http.execute(channelStatus) != TLRequestCompletion.SUCCESS) {
                    TLALogger.debug("FragmentDebugMenu::TaskTouchesToChannel::doInBackgroundOrFail: getting scene statuses failed");
                    channelStatus.dump(false);
                } else {
                    final TLApiRequestGetObjectChannelStatus.ChannelStatusResult channelStatusResult = (TLApiRequestGetObjectChannelStatus.ChannelStatusResult) channelStatus.getResponse();
                    if (!channelStatusResult.missing.isEmpty()) {
                        // 3. Add the missing ones to the channel
                        StringBuilder missingIdsJoined = new StringBuilder();

                        // Joins the ids with commas and no spaces; for example, missing ids a, b
                        // and c become "a,b,c".
                        for (final String missingId : channelStatusResult.missing) {
                            if (missingIdsJoined.length() > 0) {
                                missingIdsJoined.append(',');
                            }
                            missingIdsJoined.append(missingId);
                        }

                        final TLApiRequestAddObjectToChannel addToPublic = new TLApiRequestAddObjectToChannel(api, account.brief.mTarget);
                        // The after id is sent as the literal "last", together with the target
                        // channel id and the joined item ids, all under the account's access
                        // token.
                        addToPublic.setAfterId("last");
                        addToPublic.setChannelId(channelId);
                        addToPublic.setItemIds(missingIdsJoined.toString());
                        addToPublic.setAccessToken(account.accessToken);
                        if (http.execute(addToPublic) != TLRequestCompletion.SUCCESS) {
                            TLALogger.debug("FragmentDebugMenu::TaskTouchesToChannel::doInBackgroundOrFail: adding scenes failed");
                            addToPublic.dump(false);
                        } else {
                            // The count of missing ids is reported only on success; a failed add
                            // leaves added at 0.
                            added = channelStatusResult.missing.size();
                        }
                    }
                }
            }

            return Integer.valueOf(added);
        }
    }

    /**
     * Background job that pages through the user's scenes the same way as the touches job, then
     * sends one update request for each scene that is not yet PUBLIC. It returns the number of
     * scenes updated: all of them, or only those before the first failed update.
     */
    static class MyImagesToPublicTask extends BackgroundTask {
        private final TLAApplication app;
        private final ProtocolContext api;
        private final TLAAccount account;
        private final TLHttpClient http;

        private final String uuid;

        @Override
        protected Object doInBackground(Object[] params) throws InterruptedException {
            return doInBackgroundOrFail((Void[])params);
        }

        public MyImagesToPublicTask(final TLAApplication app, final String uuid, final TLAAccount account) {
            this.app = app;
            this.api = app.getConnector().api;
            this.http = app.getEngineHttp();
            this.uuid = uuid;
            this.account = account;
        }

        /**
         * Like the touches job, this method logs request failures instead of throwing them, and
         * only an interrupt during a sleep escapes.
         */
        protected Integer doInBackgroundOrFail(Void... params) throws InterruptedException {
            int added = 0;

            // 1. Get user's scenes

            TLApiRequestGetSceneStreamBase.Response scenes = null;
            String startId = null;
            while (true) {
                final UserScenesRequest scenesRequest = new UserScenesRequest(api, account.brief.mTarget);
                scenesRequest.setUserId(uuid);
                scenesRequest.setAccessToken(account.accessToken);
                if (!CommonUtils.isEmpty(startId)) {
                    scenesRequest.setStartId(startId);
                }
                if (http.execute(scenesRequest) != TLRequestCompletion.SUCCESS) {
                    TLALogger.debug("FragmentDebugMenu::TaskMyImagesToPublic::doInBackgroundOrFail: getting images failed");
                    scenesRequest.dump(false);
                    break;
                }
                // Pages are merged into the first response, and the cursor comes from the last
                // item's stream id or uuid, exactly as in the touches job.
                final TLApiRequestGetSceneStreamBase.Response currentScenes = (TLApiRequestGetSceneStreamBase.Response) scenesRequest.getResponse();
                if (scenes == null) {
                    scenes = currentScenes;
                } else {
                    scenes.mList.addAll(currentScenes.mList);
                }

                if (!currentScenes.mHasMore) {
                    break;
                }

                final TLObjectGeneric object = (TLObjectGeneric) currentScenes.mList.get(currentScenes.mList.size() - 1);
                final TLObjectBrief brief = object.getBrief();
                startId = (String) currentScenes.mMapStreamIds.get(brief.mUuid);
                if (CommonUtils.isEmpty(startId)) {
                    startId = brief.mUuid;
                }

                Thread.sleep(1000);
            }

            // Nothing is updated when no scene was fetched; the result stays 0.
            if (scenes != null && !CommonUtils.isEmpty(scenes.mList)) {
                TLALogger.debug("FragmentDebugMenu::TaskMyImagesToPublic::doInBackgroundOrFail: got scenes.cnt=" + scenes.mList.size());

                // 2. Make every scene that isn't public yet public

                for (final TLObjectGeneric object : (List<TLObjectGeneric>) scenes.mList) {
                    // Only TLScene objects are updated. Other object types in the stream are
                    // skipped and not counted.
                    if (object instanceof TLScene) {
                        final TLScene sceneInfo = (TLScene)object;

                        if (sceneInfo.mVisibility != TLObjectVisibility.PUBLIC) {
                            // The scene object from the fetched list is changed in place and then
                            // passed whole to setScene, so its other fields are sent with the
                            // values that were read.
                            sceneInfo.mVisibility = TLObjectVisibility.PUBLIC;
                            sceneInfo.mFlags = 0x00000004;

                            final SceneUpdateRequest updateScene = new SceneUpdateRequest(api, account.brief.mTarget);
                            updateScene.setScene(sceneInfo);
                            updateScene.setAccessToken(account.accessToken);
                            if (http.execute(updateScene) != TLRequestCompletion.SUCCESS) {
                                TLALogger.debug("FragmentDebugMenu::TaskMyImagesToPublic::doInBackgroundOrFail: updating scene failed");
                                updateScene.dump(false);
                                // The first failed update stops the loop. Scenes after it are left
                                // untouched, and the count covers only the earlier successes.
                                break;
                            }

                            // A 250 ms pause follows each successful update, spacing out the
                            // requests.
                            Thread.sleep(250);

                            ++added;
                        }
                    }
                }
            }

            return Integer.valueOf(added);
        }
    }

    /**
     * Same three steps as TouchesToChannelTask, but the source is the user's scene stream: page
     * through all scenes, ask the channel which are missing, and add those in one comma-joined
     * request. It returns how many were added.
     */
    static class MyImagesToChannelTask extends BackgroundTask {
        private final TLAApplication app;
        private final ProtocolContext api;
        private final TLAAccount account;
        private final TLHttpClient http;

        private final String uuid;
        private final String channelId;

        @Override
        protected Object doInBackground(Object[] params) throws InterruptedException {
            return doInBackgroundOrFail((Void[])params);
        }

        public MyImagesToChannelTask(final TLAApplication app, final String uuid, final String channelId, final TLAAccount account) {
            this.app = app;
            this.api = app.getConnector().api;
            this.http = app.getEngineHttp();
            this.uuid = uuid;
            this.channelId = channelId;
            this.account = account;
        }

        /**
         * Request failures are logged with a dump rather than thrown; an interrupt during the
         * one-second sleep between pages ends the task.
         */
        protected Integer doInBackgroundOrFail(Void... params) throws InterruptedException {
            int added = 0;

            // 1. Get user's scenes

            TLApiRequestGetSceneStreamBase.Response scenes = null;
            String startId = null;
            while (true) {
                final UserScenesRequest scenesRequest = new UserScenesRequest(api, account.brief.mTarget);
                scenesRequest.setUserId(uuid);
                scenesRequest.setAccessToken(account.accessToken);
                if (!CommonUtils.isEmpty(startId)) {
                    scenesRequest.setStartId(startId);
                }
                if (http.execute(scenesRequest) != TLRequestCompletion.SUCCESS) {
                    TLALogger.debug("FragmentDebugMenu::TaskMyImagesToChannel::doInBackgroundOrFail: getting images failed");
                    scenesRequest.dump(false);
                    break;
                }
                final TLApiRequestGetSceneStreamBase.Response currentScenes = (TLApiRequestGetSceneStreamBase.Response) scenesRequest.getResponse();
                if (scenes == null) {
                    scenes = currentScenes;
                } else {
                    scenes.mList.addAll(currentScenes.mList);
                }

                if (!currentScenes.mHasMore) {
                    break;
                }

                final TLObjectGeneric object = (TLObjectGeneric) currentScenes.mList.get(currentScenes.mList.size() - 1);
                final TLObjectBrief brief = object.getBrief();
                startId = (String) currentScenes.mMapStreamIds.get(brief.mUuid);
                if (CommonUtils.isEmpty(startId)) {
                    startId = brief.mUuid;
                }

                Thread.sleep(1000);
            }

            // The channel status and add requests are sent only when at least one scene was
            // fetched; otherwise the result stays 0.
            if (scenes != null && !CommonUtils.isEmpty(scenes.mList)) {
                TLALogger.debug("FragmentDebugMenu::TaskMyImagesToChannel::doInBackgroundOrFail: got scenes.cnt=" + scenes.mList.size());

                // 2. Figure out which scenes are missing from the channel

                final List<String> sceneIds = new ArrayList<>(scenes.mList.size());

                for (final TLObjectGeneric object : (List<TLObjectGeneric>) scenes.mList) {
                    sceneIds.add(object.getBrief().mUuid);
                }

                final TLApiRequestGetObjectChannelStatus channelStatus = new TLApiRequestGetObjectChannelStatus(api, account.brief.mTarget);
                channelStatus.setObjectId(channelId);
                channelStatus.addItemIds(sceneIds);
                channelStatus.setAccessToken(account.accessToken);
                if (http.execute(channelStatus) != TLRequestCompletion.SUCCESS) {
                    TLALogger.debug("FragmentDebugMenu::TaskMyImagesToChannel::doInBackgroundOrFail: getting scene statuses failed");
                    channelStatus.dump(false);
                } else {
                    final TLApiRequestGetObjectChannelStatus.ChannelStatusResult channelStatusResult = (TLApiRequestGetObjectChannelStatus.ChannelStatusResult) channelStatus.getResponse();
                    if (!channelStatusResult.missing.isEmpty()) {
                        // 3. Add the missing ones to the channel
                        StringBuilder missingIdsJoined = new StringBuilder();

                        // Builds the same comma-joined id list as the touches job, so three
                        // missing ids x, y and z are sent as "x,y,z".
                        for (final String missingId : channelStatusResult.missing) {
                            if (missingIdsJoined.length() > 0) {
                                missingIdsJoined.append(',');
                            }
                            missingIdsJoined.append(missingId);
                        }

                        final TLApiRequestAddObjectToChannel addToPublic = new TLApiRequestAddObjectToChannel(api, account.brief.mTarget);
                        addToPublic.setAfterId("last");
                        addToPublic.setChannelId(channelId);
                        addToPublic.setItemIds(missingIdsJoined.toString());
                        addToPublic.setAccessToken(account.accessToken);
                        if (http.execute(addToPublic) != TLRequestCompletion.SUCCESS) {
                            TLALogger.debug("FragmentDebugMenu::TaskMyImagesToChannel::doInBackgroundOrFail: adding scenes failed");
                            addToPublic.dump(false);
                        } else {
                            // The number of added scenes is reported only when the add request
                            // succeeds; otherwise 0 is returned.
                            added = channelStatusResult.missing.size();
                        }
                    }
                }
            }

            return Integer.valueOf(added);
        }
    }

    /**
     * Rows of the menu. The ordinal doubles as the row id that onListItemClick turns back into an
     * Item, so both sides stay consistent even if constants are reordered. mTitle is shown unless
     * an entry overrides it, and for SWITCH_TARGET it is a format string with one %s.
     */
    enum Item {
        SWITCH_TARGET("Switch to %s"),
        CRASH("Test crash"),
        LOGOUT("Logout"),
        RESET_SEEN_SCENES("Reset seen scenes"),
        TEST_CANVAS("Test canvas"),
        TEST_PROGRESS("Test progress"),
        CHECK_NETWORK_ENABLE("Enable checking network"),
        CHECK_NETWORK_DISABLE("Disable checking network"),
        SANDBOX_SIGNUP_1("Sign Up sandbox with \"1\""),
        SANDBOX_SIGNUP_PASSWORDLESS("Sing Up sandbox passwordless"),
        HINT_RESTORE_ALL("Restore all hints"),
        HINT_RESTORE_NEWS("Restore news hints"),
        HINT_RESTORE_SHARE("Restore share hints"),
        HINT_RESTORE_ONE("Restore hint.."),
        YOUTUBE_SEARCH("Search YouTube"),
        CHECK_HARDWAREACCELERATION("Check h/w acceleration"),
        RECORD_VIDEO("Record video"),
        PICK_VIDEO("Pick video"),
        PLAY_VIDEO("Play video"),
        NETWORK_TYPE_TREAT_ALL_AS_MOBILE("Treat all networks as mobile"),
        NETWORK_TYPE_DETECT_PROPERLY("Detect network type properly"),
        VIDEO_TAGS_ALLOW("Allow video tags"),
        VIDEO_TAGS_DISALLOW("Disallow video tags"),
        VIDEO_LENGTH_LIMIT("Video length limit"),
        SLIDESHOW_ALLOW("Allow slide show"),
        SLIDESHOW_DISALLOW("Disallow slide show"),
        TOUCHES_TO_CHANNEL("Touches to channel"),
        MYIMAGES_TO_CHANNEL("My Images to channel"),
        MYIMAGES_TO_PUBLIC("My Images to public"),
        SHOW_API_CALL_COUNTERS("Show API call counters"),
        TILE_IN_LANDSCAPE_ENABLE("Enable tile in landscape"),
        TILE_IN_LANDSCAPE_DISABLE("Disable tile in landscape"),
        SEARCHSUMMARY_LAYOUTMODE("Search Summary layout mode"),
        DUMP_CODECS("Dump codecs"),
        MY_NUBBINS("My nubbins"),
        MY_NUBBINS_DIALOG("My nubbins dialog"),
        DUMP_SIGNUP_REQS("Dump signup requests"),
        SIGNUP_INVITE_CODE_VALIDATE_BACKEND("Validate signup-time invite codes via back-end"),
        SIGNUP_INVITE_CODE_VALIDATE_DEEP("Validate signup-time invite codes in deep"),
        SIGNUP_SIMULATE_ANYWAY("Simulate signup codes anyway"),
        SIGNUP_SIMULATE_LOGIN_CODE("Simulate login code"),
        SCENE_THUMB_STAT_SHOW("Show scene thumbnail statistics"),
        SCENE_THUMB_STAT_RESET("Resets scene thumbnail statistics"),
        THUMBNAILS_WITH_NUBBINS("Thumbnails with nubbins"),
        SETTINGS_SHOW_AVATAR("Settings: show avatar"),
        VIDEO_SHOW_TOTMIT("Show Tomtit"),
        VIDEO_SHOW_GARIK("Show Sample"),
        /**
         * The only constant with a threshold; BETA lets it pass isAvailableIn in both modes.
         */
        NATIVE_SCENE_VIEWER("Native scene viewer", Mode.BETA),
        NATIVE_SCENE_VIEWER_BUBBLE_FULLSCREEN("Native scene: full-screen bubbles"),
        NATIVE_SCENE_VIEWER_BUBBLE_FULLSCREEN_NAV("Native scene: navigation in full-screen bubbles"),
        TEST_TAG_VIEW("Test tag view"),
        SCENE_VIEWER_FOOTER_LAYOUT("Scene viewer footer layout"),
        BETA_SETTINGS("Beta settings state"),
        TAG_TEXT_LENGTH_MAX("Max. tag text length"),
        FLICKR_PHOTOS_SEARCH("Flickr photos search"),
        FIND_IMAGE_BUTTON("Find image button"),;

        public final String mTitle;

        /**
         * Highest Mode in which the item is still listed. null is treated as ordinal 0, the first
         * mode.
         */
        public final Mode mModeThreshold;

        Item(final String title) {
            this(title, null);
        }

        Item(final String title, final Mode modeThreshold) {
            mTitle = title;
            mModeThreshold = modeThreshold;
        }

        // An item without a threshold is available in the first mode only
        public boolean isAvailableIn(final Mode mode) {
            // Example: with DEBUG (ordinal 0) every item passes, since each threshold ordinal is
            // at least 0. With BETA (ordinal 1) only items whose threshold is BETA pass. A null
            // mode admits every item.
            return mode == null || (mModeThreshold != null ? mModeThreshold.ordinal() : 0) >= mode.ordinal();
        }
    }

    /**
     * Order matters: ordinals are compared in Item.isAvailableIn and saved as ordinal plus one in
     * the instance state, so adding or reordering values changes both.
     */
    public enum Mode {
        DEBUG,
        BETA,
    }

    /**
     * One listed row: the Item plus an optional title override and a subtitle. A null title falls
     * back to Item.mTitle, and an empty subtitle hides the subtitle view.
     */
    private static class ItemEntry {
        public final Item item;
        public String title;
        public String subtitle;

        public ItemEntry(final Item item) {
            this.item = item;
        }

        @Override
        public String toString() {
            return "{item:" + item + ", title[" + title + "], " + "subtitle[" + subtitle + "]" + "}";
        }
    }

    /**
     * A non-static inner class because it reads currentMode, getLayoutInflater and registerView
     * from the enclosing fragment.
     */
    private class ItemAdapter extends BaseAdapter {

        public final ArrayList<ItemEntry> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the Item ordinal rather than the position. This lets onListItemClick recover
            // the Item even though filtered lists skip constants.
            return items.get(position).item.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemEntry item = items.get(position);

            View view = convertView;
            // Only newly inflated rows are registered with the fragment; recycled views were
            // registered when they were first created.
            if (view == null) {
                view = getLayoutInflater(null).inflate(R.layout.debug_menu_item2, parent, false);

                registerView(view);
            }

            final TextView title = (TextView)view.findViewById(R.id.debug_menu_item_title);
            final TextView subtitle = (TextView)view.findViewById(R.id.debug_menu_item_subtitle);

            // Both text views are set on every call, because a recycled view may still carry
            // another row's text and subtitle visibility.
            title.setText(item.title != null ? item.title : item.item.mTitle);
            if (!CommonUtils.isEmpty(item.subtitle)) {
                subtitle.setText(item.subtitle);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Linear scan that returns the first entry for the Item, or null when it is not listed.
         * refreshItems adds each Item at most once.
         */
        public ItemEntry findItem(final Item item) {
            ItemEntry entry = null;

            for (final ItemEntry itemEntry : items) {
                if (itemEntry.item == item) {
                    entry = itemEntry;
                    break;
                }
            }

            return entry;
        }

        /**
         * Empties the list without notifying observers; refreshItems calls notifyDataSetChanged
         * after refilling.
         */
        public void clear() {
            items.clear();
        }

        public ItemEntry addItem(final Item item) {
            return addItemWithSubtitle(item, null);
        }

        /**
         * Returns null and adds nothing when item is null or not available in currentMode.
         * Otherwise it appends a new entry and returns it, so callers can adjust it, as
         * refreshItems does with the SWITCH_TARGET title. It does not notify the list itself.
         */
        public ItemEntry addItemWithSubtitle(final Item item, final String subtitle) {
            ItemEntry entry = null;

            if (item != null && item.isAvailableIn(currentMode)) {
                entry = new ItemEntry(item);
                entry.subtitle = subtitle;

                items.add(entry);
            }

            return entry;
        }

    }

}
