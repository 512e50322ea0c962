/*
 * Runs the scene editor screen: it loads or creates a local draft scene, loads the scene's main
 * image and the nubbins for its tags, and then hands all of them to the ViewSceneComposer. Params,
 * passed through onActivate, decide whether an existing draft is loaded by uuid or a new draft is
 * built from a picked image, a remote image or a remote scene; the build runs in TaskCreateScene.
 * The loading chain goes scheduleGettingScene, then scheduleGettingSceneImageMain, then
 * scheduleGettingNubbins, then afterNubbinsLoading, and each stage skips its own work while
 * sceneTask or imageTask is still set. Pending results from other activities, such as picked
 * media, trims and nubbins, wait in fields until afterNubbinsLoading applies them. Edits are saved
 * to drafts after a delay, or at once on deactivation.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.android.gallery3d.app.TrimVideo;
import com.raldator.android.R;
import com.raldator.android.RequestActivityCode;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.HelperViewController;
import com.raldator.android.views.NubbinProviderImpl;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.tagchild.YouTubeBase;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.protocol.TLVideoQuality;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FragmentEditScene extends BaseFragment {
	/**
	 * Every saved-state key starts with the class name and "#", so these entries cannot collide
	 * with keys written by the base fragment or by other fragments in the same Bundle.
	 */
	private static final String KEY_PREFIX = FragmentEditScene.class.getName() + "#";
	private static final String KEY_PARAMS = KEY_PREFIX + "params";
	private static final String KEY_CODE = KEY_PREFIX + "code_create";
	private static final String KEY_COMPOSER_STATE = KEY_PREFIX + "composer_state";
	private static final String KEY_CAMERA_URI = KEY_PREFIX + "camera_uri";
	private static final String KEY_CAMERA_PATH = KEY_PREFIX + "camera_path";

	/**
	 * Describes what the editor should open. Only the fields that matter for its mode are filled
	 * in, and acceptsAtLevel checks that those fields are present. Instances are parcelled into
	 * saved state and compared with equals in setParams, so any new field has to be added to
	 * toString, equals, copyFrom, writeToParcel and the Parcel constructor.
	 */
	public static class Params implements Parcelable, LevelFilter {
		public enum Mode {
			EDIT,
			CREATE_WITH_IMAGE,
			CREATE_WITH_REMOTE_IMAGE,
			CREATE_WITH_REMOTE_SCENE,
			CREATE_WITH_REMOTE_SCENE_COPY,
		}

		/**
		 * Each factory sets the mode together with the single field, or pair of fields, that
		 * acceptsAtLevel requires for that mode. Every other field stays null.
		 */
		public static Params ofEdit(String sceneUuid) {
			Params ret = new Params();
			ret.mode = Mode.EDIT;
			ret.uuid = sceneUuid;
			return ret;
		}

		public static Params ofImage(String imageUri, ContentSourceType imageSourceType) {
			Params ret = new Params();
			ret.mode = Mode.CREATE_WITH_IMAGE;
			ret.uri = imageUri;
			ret.sourceType = imageSourceType;
			return ret;
		}

		public static Params ofRemoteImage(String imageUri, ContentSourceType imageSourceType) {
			Params ret = new Params();
			ret.mode = Mode.CREATE_WITH_REMOTE_IMAGE;
			ret.uri = imageUri;
			ret.sourceType = imageSourceType;
			return ret;
		}

		public static Params ofRemoteScene(TLObjectBrief objBrief) {
			Params ret = new Params();
			ret.mode = Mode.CREATE_WITH_REMOTE_SCENE;
			ret.brief = objBrief;
			return ret;
		}

		public static Params ofRemoteSceneCopy(
				TLObjectBrief objBrief, ObjectGenericSourceType sourceType) {
			Params ret = new Params();
			ret.mode = Mode.CREATE_WITH_REMOTE_SCENE_COPY;
			ret.brief = objBrief;
			ret.sceneSource = sourceType;
			return ret;
		}

		public Mode mode;
		public String uuid;
		public String uri;
		public ContentSourceType sourceType;
		public TLObjectBrief brief;
		public ObjectGenericSourceType sceneSource;
		public ParamsContentExternal externalContent;
		public String refTag;
		public String refLink;

		public Params() {
		}

		@Override
		public String toString() {
			return "{"
					+ "n:" + mode
					+ ", uuid[" + uuid + "]"
					+ ", uri[" + uri + "]"
					+ ", scr.t:" + sourceType
					+ " , rm.s:" + CommonUtils.describe(brief)
					+ ", rm.s.s:" + sceneSource
					+ ", c.ext:" + externalContent
					+ ", ref.t[" + refTag + "]"
					+ ", ref.link[" + refLink + "]"
					+ "}";
		}

		/**
		 * Compares every field, including the reference fields, in a null-safe way. setParams
		 * relies on this to tell a repeated EDIT request for the same uuid apart from a new one.
		 */
		@Override
		public boolean equals(Object rhs) {
			if (this == rhs) {
				return true;
			}
			if (!(rhs instanceof Params)) {
				return false;
			}
			final Params other = (Params) rhs;
			if (mode != other.mode) {
				return false;
			}
			if (!TextUtils.equals(uuid, other.uuid)) {
				return false;
			}
			if (!TextUtils.equals(uri, other.uri)) {
				return false;
			}
			if (sourceType != other.sourceType) {
				return false;
			}
			if (!CommonUtils.equalsNullSafe(brief, other.brief)) {
				return false;
			}
			if (sceneSource != other.sceneSource) {
				return false;
			}
			if (!CommonUtils.equalsNullSafe(externalContent, other.externalContent)) {
				return false;
			}
			if (!TextUtils.equals(refTag, other.refTag)) {
				return false;
			}
			if (!TextUtils.equals(refLink, other.refLink)) {
				return false;
			}
			return true;
		}

		/**
		 * Copies the fields shallowly. The brief and the externalContent objects are shared with
		 * the source, not duplicated. Passing null clears every field, and passing the same
		 * instance does nothing.
		 */
		public void copyFrom(Params other) {
			if (this == other) {
				return;
			}
			if (other == null) {
				mode = null;
				uuid = null;
				uri = null;
				sourceType = null;
				brief = null;
				sceneSource = null;
				externalContent = null;
				refTag = null;
				refLink = null;
			} else {
				mode = other.mode;
				uuid = other.uuid;
				uri = other.uri;
				sourceType = other.sourceType;
				brief = other.brief;
				sceneSource = other.sceneSource;
				externalContent = other.externalContent;
				refTag = other.refTag;
				refLink = other.refLink;
			}
		}

		@Override
		public boolean accepts(Logger logger) {
			return acceptsAtLevel(logger, 0);
		}

		@Override
		public boolean acceptsAtLevel(Logger logger, int minLevel) {
			if (mode == null) {
				if (logger != null) {
					logger.debug("FragmentEditScene::Params::isValidWithOptions: no mode: " + this);
				}
				return false;
			}
			boolean result;
			switch (mode) {
				case EDIT:
					result = true;
					if (TextUtils.isEmpty(uuid)) {
						result = false;
						if (logger != null) {
							logger.debug("FragmentEditScene::Params::isValidWithOptions: [" + mode + "] no uuid: " + this);
						}
					}
					break;
				case CREATE_WITH_IMAGE:
				case CREATE_WITH_REMOTE_IMAGE:
					result = true;
					if (TextUtils.isEmpty(uri)) {
						result = false;
						if (logger != null) {
							logger.debug("FragmentEditScene::Params::isValidWithOptions: [" + mode + "] no uri: " + this);
						}
					} else if (sourceType == null) {
						result = false;
						if (logger != null) {
							logger.debug("FragmentEditScene::Params::isValidWithOptions: [" + mode + "] no image source type: " + this);
						}
					}
					break;
				case CREATE_WITH_REMOTE_SCENE:
					result = true;
					if (!CommonUtils.acceptsAtLevel(
							(LevelFilter) brief, TLALogger.getLogger(), 2)) {
						result = false;
						if (logger != null) {
							logger.debug("FragmentEditScene::Params::isValidWithOptions: [" + mode + "] invalid remote scene: " + this);
						}
					}
					break;
				case CREATE_WITH_REMOTE_SCENE_COPY:
					result = true;
					if (!CommonUtils.acceptsAtLevel(
							(LevelFilter) brief, TLALogger.getLogger(), 2)) {
						result = false;
						if (logger != null) {
							logger.debug("FragmentEditScene::Params::isValidWithOptions: [" + mode + "] invalid remote scene: " + this);
						}
					} else if (sceneSource == null) {
						result = false;
						if (logger != null) {
							logger.debug("FragmentEditScene::Params::isValidWithOptions: no scene source: " + CommonUtils.describe(this));
						}
					}
					break;
				default:
					result = false;
					break;
			}
			return result;
		}

		//
		// Parcelable
		//
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Each enum is written as its ordinal plus one, with 0 reserved for null. For example,
			// EDIT (ordinal 0) is written as 1 and read back as values()[0]. Reordering any of
			// these enums would make previously saved state decode to a different constant.
			dest.writeInt(mode != null ? mode.ordinal() + 1 : 0);
			dest.writeString(uuid);
			dest.writeString(uri);
			dest.writeInt(sourceType != null ? sourceType.ordinal() + 1 : 0);
			dest.writeValue(brief);
			dest.writeInt(sceneSource != null ? sceneSource.ordinal() + 1 : 0);
			dest.writeParcelable(externalContent, 0);
			dest.writeString(refTag);
			dest.writeString(refLink);
		}

		public static final Creator CREATOR = new ParamsCreator();

		/**
		 * Reads the fields back in exactly the order writeToParcel wrote them. An enum index of 0
		 * maps to null. sceneSource is left at its default null when its index is 0.
		 */
		Params(Parcel source) {
			final int modeIndex = source.readInt();
			if (modeIndex > 0) {
				mode = Mode.values()[modeIndex - 1];
			} else {
				mode = null;
			}
			uuid = source.readString();
			uri = source.readString();
			final int sourceTypeIndex = source.readInt();
			if (sourceTypeIndex > 0) {
				sourceType = ContentSourceType.values()[sourceTypeIndex - 1];
			} else {
				sourceType = null;
			}
			brief = (TLObjectBrief) source.readValue(TLObjectBrief.class.getClassLoader());
			final int viewSourceTypeIndex = source.readInt();
			if (viewSourceTypeIndex > 0) {
				sceneSource = ObjectGenericSourceType.values()[viewSourceTypeIndex - 1];
			}
			externalContent = source.readParcelable(ParamsContentExternal.class.getClassLoader());
			refTag = source.readString();
			refLink = source.readString();
		}
	}

	/**
	 * Describes media waiting to be attached to a new tag. It is built from an activity result or
	 * from external content, and scheduleSavingTagContent consumes it. A null uri means nothing
	 * usable was returned, and that case produces an error toast instead of a save.
	 */
	static class TagContent {
		public LocalTag.DesignType designType;
		public String uri;
		public ContentSourceType sourceType;
		public ParamsContentExternal externalContent;

		private TagContent() {
		}

		@Override
		public String toString() {
			return "{"
					+ "type:" + designType
					+ ", uri[" + uri + ']'
					+ ", scr.t:" + sourceType
					+ ", cont.ext:" + externalContent
					+ '}';
		}
	}

	/**
	 * Builds a new local draft scene for the creation modes and reports the outcome through a
	 * Sender callback. Calling run() cancels it, which follows the same cancel-by-run convention
	 * the fragment uses for every Action field. The fields completion, failureCode, scene and
	 * activeTask hold the state of the current attempt and are reset by start.
	 */
	static class TaskCreateScene implements Action {
		/**
		 * Classifies the outcome of a creation attempt. Every constant allows a retry except
		 * SCENE_NOT_FOUND and SCENE_ACCESS_DENIED, and updateErrorPane uses that flag to decide
		 * whether to offer a Retry button.
		 */
		public static enum Code {
			SUCCEEDED,
			FAILED,
			GET_IMAGE,
			SAVE_IMAGE,
			SAVE_SCENE,
			GET_SCENE,
			SCENE_NOT_FOUND(false),
			SCENE_ACCESS_DENIED(false),
			;
			public final boolean mCanRetry;

			Code(boolean canRetry) {
				mCanRetry = canRetry;
			}

			Code() {
				this(true);
			}
		}

		/**
		 * Carries the data sent to the callback: the failureCode that was current when the task
		 * finished, and the built scene, which may be null.
		 */
		public static class TaskResult {
			public Code code;
			public LocalScene scene;
		}

		/**
		 * Holds a private copy of the caller's Params. The fragment may later replace or change
		 * its own params, as afterNubbinsLoading does, and that must not affect a creation that is
		 * already running.
		 */
		private final Params params = new Params();
		private final TLAApplication app;
		private final Handler handler = new TaskCreateSceneHandler(this);
		private Sender callback;
		/**
		 * A null value means the attempt is still running. Any non-null value means a result is
		 * ready for finish to send.
		 */
		TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
		Code failureCode;
		LocalScene scene;
		Action activeTask;

		public TaskCreateScene(Params param, TLAApplication application) {
			params.copyFrom(param);
			app = application;
		}

		/**
		 * Begins a fresh attempt. takeCallback first cancels any earlier run and drops its
		 * callback. The state is then reset, and message 1 is posted to the handler instead of
		 * doing the work inside this call. Because takeCallback also clears queued messages,
		 * cancelling before that message is handled drops it.
		 */
		public Action start(Sender callback) {
			takeCallback();
			completion = null;
			failureCode = Code.FAILED;
			scene = null;
			this.callback = callback;
			handler.sendEmptyMessage(1);
			return this;
		}

		@Override
		public void run() {
			takeCallback();
		}

		/**
		 * Starts the branch for the current mode. The remote branches may be answered at once when
		 * the data provider returns no request, and in that case they are handled inline. If any
		 * path has already set completion by the end, whether through an error or a synchronous
		 * failure, finish reports it immediately. Otherwise completion stays null and a listener
		 * is expected to finish later.
		 */
		final void doStart() {
			if (params.mode == Params.Mode.CREATE_WITH_IMAGE) {
				LocalScene item = new LocalScene();
				item.visibility = app.getPrefs().isSharePublic()
						? TLObjectVisibility.PUBLIC
						: TLObjectVisibility.UNLISTED;
				item.putBooleanExtra("autotags_need", true);
				createDraft(item);
			} else if (params.mode == Params.Mode.CREATE_WITH_REMOTE_IMAGE) {
				// NOTE: new scene based on an existing remote image
				final LoadResult ret =
						app.getDataProvider().getBitmapFromNetwork(params.uri, new TaskCreateSceneFirstDataListener(this));
				activeTask = ret.request;
				// A null task means the data provider answered synchronously from ret.response, so
				// the result is handled inline without waiting for a callback.
				if (activeTask == null) {
					handleRemoteImage(
							ret.response != null
									? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL,
							ret.response);
				}
			} else if (params.mode == Params.Mode.CREATE_WITH_REMOTE_SCENE
					|| params.mode == Params.Mode.CREATE_WITH_REMOTE_SCENE_COPY) {
				// NOTE: draft copy of an existing remote scene
				final LoadResult ret =
						app.getDataProvider().getScene(params.brief, new TaskCreateSceneDataListener(this));
				activeTask = ret.request;
				if (activeTask == null) {
					handleRemoteScene(
							ret.response != null
									? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL,
							ret.response);
				}
			} else {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::doStart: unsupported mode " + params.mode);
				completion = TLRequestCompletion.ERROR_INTERNAL;
			}
			if (completion != null) {
				finish();
			}
		}

		/**
		 * Detaches the callback before sending, so a result is delivered at most once even if
		 * finish is reached again. A completion still null at this point is reported as
		 * ERROR_INTERNAL.
		 */
		final void finish() {
			final Sender target = takeCallback();
			if (completion == null) {
				completion = TLRequestCompletion.ERROR_INTERNAL;
			}
			final TaskResult result = new TaskResult();
			result.code = failureCode;
			result.scene = scene;
			if (target != null) {
				target.send(completion, new Response(new ResourceMeta(), result));
			}
		}

		/**
		 * Takes the callback and clears it, removes every pending handler message, and cancels the
		 * active sub-request by calling run(). start, run and finish all go through this method,
		 * so none of them leave a stale request or message behind.
		 */
		private Sender takeCallback() {
			final Sender ret = callback;
			callback = null;
			handler.removeCallbacksAndMessages(null);
			if (activeTask != null) {
				activeTask.run();
				activeTask = null;
			}
			return ret;
		}

		/**
		 * Stores the draft through the drafts provider using params.uri and params.sourceType. A
		 * null task means the save could not start, so the attempt fails right away with
		 * SAVE_SCENE. In the remote scene path, uri and sourceType are normally null, so this
		 * relies on the provider accepting a draft that has no local source.
		 */
		private void createDraft(LocalScene draft) {
			activeTask = app.getDataProvider().getDrafts().createContentFromSource(
					draft, params.uri, params.sourceType, new TaskCreateSceneDraftListener(this));
			if (activeTask == null) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::createDraft: failed");
				completion = TLRequestCompletion.ERROR_INTERNAL;
				failureCode = Code.SAVE_SCENE;
			}
		}

		/**
		 * Turns the fetched remote object into a draft. A transport failure passes its code
		 * through unchanged. Missing data becomes ERROR_INTERNAL. A response that arrived but is
		 * unusable, whether invalid, not found, denied, failed or not a scene, becomes SUCCESS
		 * together with a specific failureCode, so the fragment shows the matching message and not
		 * a generic error.
		 */
		final void handleRemoteScene(TLRequestCompletion code, Response response) {
			failureCode = Code.GET_SCENE;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: failed: code=" + code);
				completion = code;
				return;
			}
			final Response result = Response.castTo(TLApiObjectGenericResponse.class, response);
			if (!Response.isComplete(result)) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: no data");
				completion = TLRequestCompletion.ERROR_INTERNAL;
				return;
			}
			if (!CommonUtils.acceptsAtLevel((LevelFilter) result.payload, TLALogger.getLogger(), 0)) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: invalid data: " + CommonUtils.describe(result.payload));
				completion = TLRequestCompletion.SUCCESS;
				failureCode = Code.GET_SCENE;
				return;
			}
			final TLApiObjectGenericResponse payload = (TLApiObjectGenericResponse) result.payload;
			if (payload.mCode == TLApiCodeGetObject.NOT_FOUND) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: remote scene not found");
				completion = TLRequestCompletion.SUCCESS;
				failureCode = Code.SCENE_NOT_FOUND;
				return;
			}
			if (payload.mCode == TLApiCodeGetObject.ACCESS_DENIED) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: remote scene not accessible");
				completion = TLRequestCompletion.SUCCESS;
				failureCode = Code.SCENE_ACCESS_DENIED;
				return;
			}
			if (payload.mCode != TLApiCodeGetObject.SUCCEEDED) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: getting remote scene failed"
						+ " with code=" + payload.mCode);
				completion = TLRequestCompletion.SUCCESS;
				failureCode = Code.GET_SCENE;
				return;
			}
			if (!(payload.mObj instanceof TLScene)) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteScene: not a scene: " + CommonUtils.describe(result.payload));
				completion = TLRequestCompletion.SUCCESS;
				failureCode = Code.GET_SCENE;
				return;
			}
			// The second constructor argument is true only for the copy mode. In that mode the
			// title is also rebuilt through the copy-title format and the visibility follows the
			// user's share preference, not the source scene.
			final LocalScene item = new LocalScene(
					(TLScene) payload.mObj, params.mode == Params.Mode.CREATE_WITH_REMOTE_SCENE_COPY);
			if (params.mode == Params.Mode.CREATE_WITH_REMOTE_SCENE_COPY) {
				item.title = app.getString(
						R.string.screen_edit_scene_copy_title_fmt, CommonUtils.emptyIfNull(item.title));
				// Caps the formatted copy title at 60 characters. A 75 character result, for
				// example, keeps only its first 60 characters.
				if (item.title.length() > 60) {
					item.title = item.title.substring(0, 60);
				}
				item.visibility = app.getPrefs().isSharePublic()
						? TLObjectVisibility.PUBLIC : TLObjectVisibility.UNLISTED;
			}
			// Recomputes each tag's design type from its link, with sticky set to true, so that
			// YouTube and remote video links in the copied scene are recognised again.
			for (LocalTag tag : item.tags) {
				tag.designType = FragmentEditScene.designTypeForTag(tag, true);
			}
			createDraft(item);
		}

		/**
		 * Builds a draft around a fetched remote image. The image URL becomes the thumbnail, and
		 * the bitmap size is stored as scene_width and scene_height. The reference tag and link,
		 * plus the autotags_need flag, are stored as extras that afterNubbinsLoading turns into
		 * auto tags. EMPTY_BITMAP means not found and ends with SUCCESS, failureCode GET_IMAGE and
		 * no scene.
		 */
		final void handleRemoteImage(TLRequestCompletion code, Response response) {
			failureCode = Code.GET_IMAGE;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteImage: failed: code=" + code);
				completion = code;
				return;
			}
			final Response ret = Response.castTo(Bitmap.class, response);
			if (!Response.isComplete(ret)) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteImage: no data");
				completion = TLRequestCompletion.ERROR_INTERNAL;
				return;
			}
			if (ret.payload == AppConstants.EMPTY_BITMAP) {
				TLALogger.debug("FragmentEditScene::TaskCreateScene::handleRemoteImage: not found");
				completion = TLRequestCompletion.SUCCESS;
				return;
			}
			final LocalScene item = new LocalScene();
			item.visibility = app.getPrefs().isSharePublic()
					? TLObjectVisibility.PUBLIC : TLObjectVisibility.UNLISTED;
			item.putStringExtra("autotags_ref", params.refTag);
			item.putStringExtra("autotags_ref_link", params.refLink);
			item.putBooleanExtra("autotags_need", true);
			item.thumbnailUrl = params.uri;
			item.putLongExtra("scene_width", ((Bitmap) ret.payload).getWidth());
			item.putLongExtra("scene_height", ((Bitmap) ret.payload).getHeight());
			createDraft(item);
		}
	}

	/**
	 * Holds a trim result taken from the TRIM_VIDEO activity result. It waits in trimResult until
	 * afterNubbinsLoading applies it to the composer.
	 */
	private static class TrimResult {
		public String uri;
		public long startMs;
		public long endMs;
		public long durationMs;
	}

	private final ErrorPaneView errorPane = new ErrorPaneView();
	private final ViewSceneComposer.Listener composerListener =
			new FragmentEditSceneComposerListener(this);
	private final NubbinProviderImpl.Host nubbinsListener = new SceneHintHost(this);

	private final BaseFragment.FragmentHintHost hintsListener = new SceneHintProvider(this);
	final HintHelper hints = new HintHelper(hintsListener);
	final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
			new SceneGlobalLayoutListener(this);
	final CustomViewChromeClient viewsCallbacks = new FragmentOverlayHost(this);

	Params params;
	/**
	 * Holds the outcome of the last creation attempt. A null value means no attempt has finished
	 * yet. A non-null value stops scheduleGettingScene from starting another attempt, and it is
	 * saved across process restarts by its ordinal.
	 */
	TaskCreateScene.Code createCode;
	boolean sceneDeleted;
	boolean sceneDuplicate;
	LocalScene scene;
	/**
	 * Set whenever the draft has changes that have not been written yet. saveScene clears it once
	 * a save task has been issued, and onDeactivate saves immediately while it is set.
	 */
	boolean needsSave;
	private Handler saveHandler;
	/**
	 * Stays false until afterNubbinsLoading has created the tag nubbins and applied the composer
	 * state for the current scene. Every reset of the scene sets it back to false so that step
	 * runs again.
	 */
	boolean composerInitialized;
	boolean restoreComposerState;
	private Parcelable composerState;
	NubbinProviderImpl nubbinsController;
	String pendingNubbinUuid;
	/**
	 * Requests the welcome menu on the next afterNubbinsLoading, but only if a main image is
	 * present by then.
	 */
	boolean pendingComposerRefresh;
	private TagContent pendingTagContent; // pending GET_XXX, e.g gallery image for a new tag
	private TLSuggestVideo suggestedVideo; // pending suggested video
	private TrimResult trimResult; // pending video trim result
	/**
	 * Set only while goShare is running. While it is set, saveScene records needsSave and does not
	 * save.
	 */
	private boolean preparing;
	Action savingTask;
	/**
	 * Each Action field is non-null while its request is in flight and is cancelled by calling
	 * run() and then nulling the field. sceneTask and imageTask block most other scheduling until
	 * they finish.
	 */
	Action sceneTask;
	Action imageTask;
	Action contentTask;
	Action remoteCheckTask;
	Action duplicateCheckTask;
	/**
	 * Holds the temporary capture file offered to a camera app. It is kept until the next activity
	 * result, which consumes it, and is saved across restarts only in EDIT mode.
	 */
	private Uri cameraUri;
	private String cameraPath;
	boolean viewsReady;

	public FragmentEditScene() {
		super(false);
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
	}

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		setSticky(true);
		actionBar.setTitleRes(R.string.screen_edit_scene_title);
		setHasOptionsMenu(true);
		if (inState != null) {
			params = inState.getParcelable(KEY_PARAMS);
			if (params != null) {
				if (params.mode != Params.Mode.EDIT) {
					// KEY_CODE is only written when createCode was non-null. If it is absent,
					// createCode stays null so scheduleGettingScene retries the create.
					if (inState.containsKey(KEY_CODE)) {
						createCode = TaskCreateScene.Code.values()[inState.getInt(KEY_CODE)];
					}
				} else {
					cameraUri = inState.getParcelable(KEY_CAMERA_URI);
					cameraPath = inState.getString(KEY_CAMERA_PATH);
				}
			}
		}
		if (inState != null) {
			composerState = inState.getParcelable(KEY_COMPOSER_STATE);
		}
		nubbinsController = new NubbinProviderImpl(nubbinsListener);
		TLALogger.debug("FragmentEditScene::onCreate: params: " + params);
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup root, Bundle inState) {
		final View content = li.inflate(R.layout.fragment_edit_scene, root, false);
		return registerView(content);
	}

	@Override
	public void onViewCreated(View view, Bundle inState) {
		super.onViewCreated(view, inState);
		errorPane.attach(view.findViewById(R.id.pane_error));
		errorPane.getRetryButton().setVisibility(View.GONE);
		getComposer().helper.moveToState(HelperViewController.State.CREATED);
		view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void onActivate(Class fromFragment, Object options) {
		super.onActivate(fromFragment, options);
		final ViewSceneComposer composer = getComposer();
		// A saved composer state is reapplied only when the composer reports that a restore is
		// pending and it had already been initialised with this scene. Otherwise the first-time
		// path in afterNubbinsLoading applies the state.
		if (composer.isRestorePending()) {
			if (composerState != null && composerInitialized) {
				restoreComposerState = true;
			}
		}
		composer.setListener(composerListener);
		composer.helper.moveToState(HelperViewController.State.ACTIVATED);
		if (fromFragment != null) {
			scene = null;
			composerInitialized = false;
			restoreComposerState = false;
		}
		if (options instanceof Params) {
			setParams((Params) options);
		} else if (options instanceof TLSuggestVideo) {
			suggestedVideo = (TLSuggestVideo) options;
		} else if (options instanceof FragmentUserNubbins.NubbinResult) {
			final FragmentUserNubbins.NubbinResult res = (FragmentUserNubbins.NubbinResult) options;
			// check parameters
			if (!CommonUtils.acceptsAtLevel(res, TLALogger.getLogger(), 0)) {
				TLALogger.debug("FragmentEditScene::onActivate: got invalid nubbin");
			} else if (!nubbinsController.addPreloaded(res.nubbin.mBrief.mUuid, res.image, res.scale)) {
				TLALogger.debug("FragmentEditScene::onActivate: addPreloaded failed");
			} else {
				TLALogger.debug("FragmentEditScene::onActivate: got nubbin: " + res);
				pendingNubbinUuid = res.nubbin.mBrief.mUuid;
			}
		}
		getApp().getDataProvider().refreshAppFeatures();
		// start
		scheduleGettingScene();
		hints.requestShow();
	}

	@Override
	protected void onActivated() {
		hints.requestShow();
	}

	@Override
	public void onDeactivate(Class toFragment) {
		final ViewSceneComposer composer = getComposer();
		composer.setListener(null);
		composerState = composer.saveViewState();
		composer.helper.moveToState(HelperViewController.State.CREATED);
		composer.notifyBubbleSelectionChanged();
		if (needsSave) {
			saveScene(true, true, false);
		}
		super.onDeactivate(toFragment);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PARAMS, params);
		if (params != null) {
			if (params.mode != Params.Mode.EDIT) {
				if (createCode != null) {
					outState.putInt(KEY_CODE, createCode.ordinal());
				}
			} else {
				outState.putParcelable(KEY_CAMERA_URI, cameraUri);
				outState.putString(KEY_CAMERA_PATH, cameraPath);
			}
		}
		outState.putParcelable(KEY_COMPOSER_STATE, composerState);
	}

	@Override
	public void onDestroyView() {
		viewsCallbacks.reset();
		getComposer().helper.moveToState(HelperViewController.State.DESTROYED);
		nubbinsController.clear();
		errorPane.detach();
		ViewUtils.removeGlobalLayoutListenerCompat(getView(), layoutListener);
		viewsReady = false;
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int req, int res, Intent i) {
		TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated() + " req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
		boolean handled = false;
		final Uri cameraUri = this.cameraUri;
		final String cameraPath = this.cameraPath;
		this.cameraUri = null;
		this.cameraPath = null;
		if (req == RequestActivityCode.GALLERY.ordinal()) {
			TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
					+ " - gallery.image"
					+ " - req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			TagContent content = null;
			// A cancel leaves content null, so scheduleSavingTagContent does nothing. Any other
			// non-OK result still produces content with a null uri, which leads to an error toast.
			if (res == Activity.RESULT_CANCELED) {
				TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
						+ " - gallery.image"
						+ " - canceled"
						+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			} else {
				content = new TagContent();
				content.designType = LocalTag.DesignType.IMAGE;
				content.sourceType = ContentSourceType.GALLERY;
				if (res != Activity.RESULT_OK) {
					TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
							+ " - gallery.image"
							+ " - failed"
							+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
				} else {
					Uri data = null;
					if (i == null) {
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - gallery.image"
								+ " - no data"
								+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
					} else {
						data = i.getData();
						if (data == null) {
							TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
									+ " - gallery.image"
									+ " - no uri"
									+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
						}
					}
					// Camera apps writing to EXTRA_OUTPUT may return no data URI. Falling back to
					// the prepared cameraUri catches that case. The source is marked CAMERA
					// whenever the returned URI is that same file.
					if (data == null) {
						if (cameraUri != null) {
							content.sourceType = ContentSourceType.CAMERA;
							data = cameraUri;
						}
					} else {
						if (cameraUri != null && data.equals(cameraUri)) {
							content.sourceType = ContentSourceType.CAMERA;
						}
					}
					if (data == null) {
						// leave content.uri = null;
					} else {
						content.uri = data.toString();
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - gallery.image"
								+ " - desc: " + content);
					}
				}
			}
			pendingTagContent = content;
			scheduleSavingTagContent();
			handled = true;
		} else if (req == RequestActivityCode.PICK_VIDEO.ordinal()) {
			TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
					+ " - gallery.video"
					+ " - req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			TagContent content = null;
			if (res == Activity.RESULT_CANCELED) {
				TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
						+ " - gallery.video"
						+ " - canceled"
						+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			} else {
				content = new TagContent();
				content.designType = LocalTag.DesignType.VIDEO_TL_LOCAL;
				content.sourceType = ContentSourceType.GALLERY;
				Uri data = null;
				if (res != Activity.RESULT_OK) {
					TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
							+ " - gallery.video"
							+ " - failed"
							+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
				} else if (i == null) {
					TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
							+ " - gallery.video"
							+ " - no data"
							+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
				} else {
					data = i.getData();
					if (data == null) {
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - gallery.video"
								+ " - no uri"
								+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
					} else {
						content.uri = data.toString();
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - gallery.video"
								+ " - desc: " + content);
					}
				}
			}
			pendingTagContent = content;
			scheduleSavingTagContent();
			handled = true;
		} else if (req == RequestActivityCode.RECORD_VIDEO.ordinal()) {
			TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
					+ " - camera.video"
					+ " - req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			TagContent content = null;
			if (res == Activity.RESULT_CANCELED) {
				TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
						+ " - camera.video"
						+ " - canceled"
						+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			} else {
				content = new TagContent();
				content.designType = LocalTag.DesignType.VIDEO_TL_LOCAL;
				content.sourceType = ContentSourceType.CAMERA;
				if (res != Activity.RESULT_OK) {
					TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
							+ " - camera.video"
							+ " - failed"
							+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
				} else {
					Uri data = null;
					if (i == null) {
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - camera.video"
								+ " - no data"
								+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
					} else {
						data = i.getData();
						if (data == null) {
							TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
									+ " - camera.video"
									+ " - no uri"
									+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
						}
					}
					// A recorded video with no returned URI falls back to the prepared output
					// file, like the image path. The source type is already CAMERA.
					if (data == null && cameraUri != null) {
						data = cameraUri;
					}
					if (data == null) {
						// leave content.uri = null;
					} else {
						content.uri = data.toString();
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - camera.video"
								+ " - desc: " + content);
					}
				}
			}
			pendingTagContent = content;
			scheduleSavingTagContent();
			handled = true;
		} else if (req == RequestActivityCode.TRIM_VIDEO.ordinal()) {
			TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
					+ " - trim.video"
					+ " - req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			TrimResult result = null;
			if (res == Activity.RESULT_CANCELED) {
				TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
						+ " - trim.video"
						+ " - canceled"
						+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			} else if (res != Activity.RESULT_OK) {
				TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
						+ " - trim.video"
						+ " - failed"
						+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
			} else {
				final TrimResult parsed = new TrimResult();
				if (i == null) {
					TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
							+ " - trim.video"
							+ " - no data"
							+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
				} else {
					final Uri data = i.getData();
					if (data == null) {
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - trim.video"
								+ " - no uri"
								+ " -  req=" + req + " res=" + res + " i=" + i + " i.extars=" + DeviceUtils.describeExtras(i));
					} else {
						parsed.uri = data.toString();
						parsed.startMs = TrimVideo.a(i, 0L);
						parsed.endMs = TrimVideo.b(i, 0L);
						parsed.durationMs = TrimVideo.c(i, 0L);
						TLALogger.debug("FragmentEditScene::onActivityResult: ac=" + isActivated()
								+ " - trim.video"
								+ " - desc: " + parsed);
						result = parsed;
					}
				}
			}
			// A trim result is not applied here. It waits until the next afterNubbinsLoading run
			// hands it to the composer.
			trimResult = result;
			handled = true;
		}
		// File.createTempFile creates the capture file empty before the camera app runs. If
		// nothing was written, it is still zero bytes here and is deleted, so an abandoned capture
		// leaves no empty file in the shared folder. Errors are logged and otherwise ignored.
		try {
			if (!CommonUtils.isEmpty(cameraPath)) {
				final File file = new File(cameraPath);
				if (file.exists()) {
					if (file.length() <= 0L) {
						file.delete();
					}
				}
			}
		} catch (Throwable t) {
			TLALogger.error("FragmentEditScene::onActivityResult: file cleaning up failed", t);
		}
		if (!handled) {
			super.onActivityResult(req, res, i);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_edit_scene, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_next:
				goShare();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void stopAllTasks() {
		hints.stop();
		cancelSavingContent();
		clearPendingTagContent();
		clearSuggestedVideo();
		clearTrimResult();
		pendingNubbinUuid = null;
		cancelPendingSave();
		if (imageTask != null) {
			imageTask.run();
			imageTask = null;
		}
		if (sceneTask != null) {
			sceneTask.run();
			sceneTask = null;
		}
		if (remoteCheckTask != null) {
			remoteCheckTask.run();
			remoteCheckTask = null;
		}
		if (duplicateCheckTask != null) {
			duplicateCheckTask.run();
			duplicateCheckTask = null;
		}
		if (saveHandler != null) {
			saveHandler.removeCallbacksAndMessages(null);
		}
		super.stopAllTasks();
	}

	@Override
	protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
		if (params != null && !hasDialog()) {
			final boolean isEdit = (scene != null && scene.hasRemoteUuid());
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(isEdit
					? R.string.screen_edit_scene_cancel_existing_title
					: R.string.screen_edit_scene_cancel_new_title);
			builder.setMessage(isEdit
					? R.string.screen_edit_scene_cancel_existing_text
					: R.string.screen_edit_scene_cancel_new_text);
			builder.setPositiveButton(R.string.yes, new SceneBackConfirmListener(this));
			builder.setNegativeButton(R.string.no, null);
			if (showDialog(builder.create())) {
				return true;
			}
		}
		onCancelEditing();
		return false;
	}

	final ViewSceneComposer getComposer() {
		return (ViewSceneComposer) findChildView(R.id.imageview);
	}

	/**
	 * Reports loading only for work the user has to wait for: saving tag content, loading nubbins,
	 * or loading the scene or main image while there is no main image yet. Once an image is shown,
	 * a reload of the scene or image no longer counts.
	 */
	private boolean isBusy() {
		if (isSavingContent()) {
			return true;
		}
		if (nubbinsController.isAnyLoading()) {
			return true;
		}
		if (getComposer().getImageMain() == null) {
			if (sceneTask != null || imageTask != null) {
				return true;
			}
		}
		return false;
	}

	final void updateLoadingState() {
		int busyTextId = 0;
		boolean cancellable = false;
		final boolean busy = isBusy();
		if (!busy) {
			busyTextId = 0;
		} else {
			// The progress indicator is offered as cancellable only when no content save is
			// running and a scene exists.
			cancellable = !isSavingContent()
					&& scene != null;
			busyTextId = R.string.progress_loading_data;
		}
		if (busy) {
			setProgressMessage(getString(busyTextId), cancellable);
		} else {
			hideProgress();
			hints.requestShow();
		}
	}

	/**
	 * Chooses at most one error presentation, checking in this priority order: no parameters,
	 * busy, remote scene deleted, duplicate scene, image already shown, EDIT load failure,
	 * creation failure. Dialogs tagged Boolean.TRUE belong to this method and are dismissed on
	 * each call, so the shown error always matches the current state.
	 */
	final void updateErrorPane() {
		final boolean editMode = (params != null);
		int errorTextId = 0;
		boolean showErroPane = false;
		boolean showErrorDialog = false;
		boolean showRetry = false;
		if (!editMode) {
		} else if (isBusy()) {
		} else if (sceneDeleted) {
			errorTextId = R.string.error_scene_not_found;
			showErrorDialog = true;
		} else if (sceneDuplicate) {
			errorTextId = R.string.error_scene_duplicate;
			showErrorDialog = true;
		} else if (getComposer().getImageMain() != null) {
		} else if (params.mode == Params.Mode.EDIT) {
			errorTextId = R.string.error_scene_load_failed;
			showErroPane = true;
		} else {
			// A failed creation from a local image shows the inline pane. Remote creations show a
			// blocking dialog with a Retry button only when the code allows it. For example,
			// SCENE_ACCESS_DENIED shows the scene not found text with a single OK button.
			if (params.mode == Params.Mode.CREATE_WITH_IMAGE) {
				showErroPane = true;
			} else {
				showRetry = createCode.mCanRetry;
				showErrorDialog = true;
			}
			switch (createCode) {
				case GET_IMAGE:
					errorTextId = R.string.error_local_scene_create_failed_get_image;
					break;
				case SCENE_NOT_FOUND:
				case SCENE_ACCESS_DENIED:
					errorTextId = R.string.error_scene_not_found;
					break;
				default:
					errorTextId = R.string.error_local_scene_create_failed;
					break;
			}
		}
		if (showErroPane || showErrorDialog) {
			if (errorTextId <= 0) {
				errorTextId = R.string.error_internal;
			}
			TLALogger.debug("FragmentEditScene::updatePaneError: show.msg=" + showErroPane + " show.dlg=" + showErrorDialog + " code.cr=" + createCode);
		}
		if (!showErroPane) {
			errorPane.getErrorPane().setVisibility(View.GONE);
		} else {
			errorPane.getErrorTextView().setText(errorTextId);
			errorPane.getErrorPane().setVisibility(View.VISIBLE);
		}
		if (showErrorDialog || getDialogParams() == Boolean.TRUE) {
			dismissDialog();
		}
		if (showErrorDialog) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(errorTextId);
			int negativeTextId = R.string.cancel;
			if (showRetry) {
				builder.setPositiveButton(R.string.retry, new SceneErrorRetryListener(this));
			} else {
				negativeTextId = android.R.string.ok;
			}
			// The cancel listener receives whether the scene was deleted, so it can act
			// differently on that case.
			builder.setNegativeButton(negativeTextId, new SceneErrorCancelListener(
					this, sceneDeleted));
			final AlertDialog dialog = builder.create();
			// The dialog cannot be dismissed by back or by an outside touch. The user has to pick
			// one of its buttons.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			showDialog(dialog, Boolean.TRUE, null);
		}
	}

	/**
	 * Ignores invalid params. It also ignores a repeated EDIT request for the same target, so
	 * re-opening the same draft keeps the current state. Creation params always reset, so each
	 * request builds a new draft. A reset stops every task and clears the scene, the composer and
	 * the flags, so the loading chain starts from the beginning.
	 */
	private void setParams(final Params newParams) {
		if (!CommonUtils.acceptsAtLevel(newParams, TLALogger.getLogger(), 0)) {
			TLALogger.debug("FragmentEditScene::setParams: invalid value");
			return;
		}
		if (CommonUtils.equalsNullSafe(params, newParams)
				&& newParams.mode == Params.Mode.EDIT) {
			TLALogger.debug("FragmentEditScene::setParams: no change");
			return;
		}
		TLALogger.debug("FragmentEditScene::setParams: new[" + newParams + "]");
		params = newParams;
		stopAllTasks();
		scene = null;
		createCode = null;
		sceneDeleted = false;
		sceneDuplicate = false;
		composerState = null;
		pendingComposerRefresh = false;
		composerInitialized = false;
		restoreComposerState = false;
		getComposer().setImageMain(null);
		getComposer().setScene(null);
	}

	/**
	 * Starts obtaining the scene, and then always continues to the main image stage. A creation
	 * mode runs TaskCreateScene once, and a non-null createCode blocks any further attempt. EDIT
	 * mode loads the draft by uuid when there is no scene or the composer is showing a different
	 * one.
	 */
	final void scheduleGettingScene() {
		do {
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingScene: in progress");
				break;
			}
			if (params == null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingScene: no valid parameters");
				break;
			}
			if (params.mode != Params.Mode.EDIT) {
				if (createCode != null) {
					TLALogger.debug("FragmentEditScene::scheduleGettingScene: create"
							+ " - already tried"
							+ " (code=" + createCode + ")");
					break;
				}
				sceneTask = new TaskCreateScene(params, getApp()).start(new SceneCreateResponseHandler(this));
				if (sceneTask == null) {
					TLALogger.debug("FragmentEditScene::scheduleGettingScene: create - failed to start");
					createCode = TaskCreateScene.Code.FAILED;
					break;
				}
				break;
			}
			if (scene == null || getComposer().getScene() != scene) {
				final LoadResult ret = getApp().getDataProvider().getDrafts()
						.loadScene(params.uuid, new SceneGetResponseHandler(this));
				// The response may already be available synchronously. Applying it even when it is
				// empty replaces any stale scene with null instead of keeping the old one.
				setScene(ret.response); // set even if it failed
				sceneTask = ret.request;
			}
		} while (Boolean.FALSE);
		refreshSceneImageMain();
	}

	/**
	 * Takes a drafts response. Incomplete data and the LocalScene.EMPTY marker both leave no
	 * scene.
	 */
	void setScene(Response res) {
		LocalScene newScene = null;
		final Response ret = Response.castTo(LocalScene.class, res);
		if (!Response.isComplete(ret)) {
			TLALogger.debug("FragmentEditScene::setScene: no data");
		} else if (ret.payload == LocalScene.EMPTY) {
			TLALogger.debug("FragmentEditScene::setScene: scene not found");
		} else {
			newScene = (LocalScene) ret.payload;
		}
		setScene2(newScene);
	}

	/**
	 * Installs a scene as the one being edited. Null and EMPTY both clear it, and a real scene is
	 * wrapped in a new LocalScene(scene, true) instance owned by this fragment. Every call marks
	 * the scene clean and forces the composer to be set up again.
	 */
	void setScene2(LocalScene newScene) {
		if (newScene == null) {
			TLALogger.debug("FragmentEditScene::setScene: no scene");
		} else if (newScene == LocalScene.EMPTY) {
			TLALogger.debug("FragmentEditScene::setScene: scene not found");
			newScene = null;
		}
		if (newScene != null) {
			newScene = new LocalScene(newScene, true);
		}
		scene = newScene;
		needsSave = false;
		composerInitialized = false;
		restoreComposerState = false;
		getComposer().setScene(scene);
	}

	final void refreshSceneImageMain() {
		scheduleGettingSceneImageMain();
	}

	/**
	 * Loads the main image once a scene exists and no image is shown yet. A draft with mainContent
	 * reads its local source from the file cache. Otherwise the image comes from the network
	 * through thumbnailUrl. A mainContent with an empty source URI stops here. The method always
	 * continues to the nubbins stage.
	 */
	private void scheduleGettingSceneImageMain() {
		do {
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingSceneImageMain: scene being loaded");
				break;
			}
			if (imageTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingSceneImageMain: in progress");
				break;
			}
			if (scene == null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingSceneImageMain: no scene");
				break;
			}
			if (getComposer().getImageMain() != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingSceneImageMain: already loaded");
				break;
			}
			final SceneImageCallback callback = new SceneImageCallback(this);
			LoadResult ret = null;
			if (scene.mainContent != null) {
				if (TextUtils.isEmpty(scene.mainContent.sourceUri)) {
					TLALogger.debug("FragmentEditScene::scheduleGettingSceneImageMain: no uri to main image");
					break;
				}
				ret = getApp().getDataProvider().getFileCacheLocalItemBitmap(scene.mainContent.sourceUri, callback);
			} else {
				ret = getApp().getDataProvider().getBitmapFromNetwork(scene.thumbnailUrl, callback);
			}
			imageTask = ret.request;
			// The bitmap may arrive synchronously. If it does not, imageTask stays set and later
			// stages wait for it.
			setSceneImageMain(ret.response);
		} while (Boolean.FALSE);
		refreshNubbins();
	}

	void setSceneImageMain(Response res) {
		Bitmap ret = null;
		final Response image = Response.castTo(Bitmap.class, res);
		if (!Response.isComplete(image)) {
			TLALogger.debug("FragmentEditScene::setSceneImageMain: no data");
		} else if (image.payload == AppConstants.EMPTY_BITMAP) {
			TLALogger.debug("FragmentEditScene::setSceneImageMain: not found");
		} else {
			ret = (Bitmap) image.payload;
		}
		getComposer().setImageMain(ret);
	}

	final void refreshNubbins() {
		scheduleGettingNubbins();
	}

	/**
	 * Requests the nubbin of every tag, targeting the active user's target or PRODUCT when no user
	 * is active. The method always continues to afterNubbinsLoading, even when it skipped the
	 * load.
	 */
	private void scheduleGettingNubbins() {
		do {
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingNubbins: scene being loaded");
				break;
			}
			if (imageTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingNubbins: in progress");
				break;
			}
			if (scene == null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingNubbins: no scene");
				break;
			}
			final ArrayList<String> uuids = new ArrayList<String>(scene.tags.size());
			for (LocalTag tag : scene.tags) {
				uuids.add(tag.nubbin);
			}
			final TLApiTarget target;
			final TLObjectBrief user = getApp().getConnector().getBriefIfActive(false);
			if (user != null) {
				target = user.mTarget;
			} else {
				target = TLApiTarget.PRODUCT;
			}
			nubbinsController.loadNubbins(uuids, target);
		} while (Boolean.FALSE);
		afterNubbinsLoading();
	}

	/**
	 * Runs once the views, the scene, the main image and the nubbins are all ready, and then
	 * refreshes the loading and error state in every case. It sets up or restores the composer,
	 * attaches external content and pending results in a fixed order, and starts the
	 * remote-deleted and duplicate checks. Every pending field is cleared before it is applied, so
	 * each item is used at most once.
	 */
	final void afterNubbinsLoading() {
		do {
			if (!viewsReady) {
				TLALogger.debug("FragmentEditScene::afterNubbinsLoading: views not ready");
				break;
			}
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::afterNubbinsLoading: scene being loaded");
				break;
			}
			if (imageTask != null) {
				TLALogger.debug("FragmentEditScene::afterNubbinsLoading: main image being loaded");
				break;
			}
			if (nubbinsController.isAnyLoading()) {
				TLALogger.debug("FragmentEditScene::afterNubbinsLoading: nubbins being loaded");
				break;
			}
			final boolean isInitialized = composerInitialized;
			composerInitialized = true;
			final boolean needsRestore = restoreComposerState;
			restoreComposerState = false;
			final ViewSceneComposer composer = getComposer();
			// On the first run for a scene, nubbins are created and the saved view state is
			// applied. The auto tags are then added once, and the autotags_need flag is cleared
			// and saved right away, so later runs do not add them again.
			if (!isInitialized) {
				composer.createNubbinsForTags();
				composer.applyViewState(composerState);
				if (scene != null && scene.getBooleanExtra("autotags_need")) {
					scene.putBooleanExtra("autotags_need", false);
					needsSave = true;
					saveScene(false, false, true);
					// Adds a captured-date tag only when the main content carries a positive
					// meta.time_create value. A value of 0 means no capture time is known.
					if (scene.mainContent != null && scene.mainContent.getLongExtra("meta.time_create") > 0L) {
						composer.createAutoTag(getString(R.string.screen_edit_scene_autotag_captured,
								DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(scene.mainContent.getLongExtra("meta.time_create")))),
								null, null, Gravity.TOP | Gravity.RIGHT);
					}
					final String ref = scene.getStringExtra("autotags_ref");
					final String refLink = scene.getStringExtra("autotags_ref_link");
					if (!CommonUtils.isEmpty(ref)) {
						composer.createAutoTag(ref, refLink, "bwalert", Gravity.BOTTOM | Gravity.RIGHT);
					}
				}
			} else {
				if (needsRestore && composerState != null
						&& !composer.applyViewState(composerState)) {
					TLALogger.debug("FragmentEditScene::afterNubbinsLoading: restoring composer state failed");
				}
				composer.notifyBubbleHidden();
			}
			if (params != null && params.externalContent != null) {
				final ParamsContentExternal external = params.externalContent;
				if (scene == null) {
					params.externalContent = null;
				} else {
					// The params are switched to EDIT mode on this scene, so later activations
					// reopen this draft instead of building another one. The external content is
					// queued only when no other content is being saved or waiting. An image
					// becomes pendingTagContent, and anything else becomes a text tag straight
					// away.
					params = Params.ofEdit(scene.uuid);
					if (!isSavingContent() && pendingTagContent == null) {
						if (external.type == ParamsContentExternal.Type.IMAGE) {
							TagContent content = new TagContent();
							content.externalContent = external;
							content.sourceType = ContentSourceType.EXTERNAL;
							content.designType = LocalTag.DesignType.IMAGE;
							content.uri = external.uri;
							pendingTagContent = content;
						} else {
							composer.createTagForText(external.text, external.uri, true);
						}
						pendingComposerRefresh = false;
					}
				}
			}
			scheduleSavingTagContent();
			if (suggestedVideo != null) {
				final TLSuggestVideo video = suggestedVideo;
				suggestedVideo = null;
				composer.addVideo(video);
			}
			if (trimResult != null) {
				final TrimResult result = trimResult;
				trimResult = null;
				composer.setVideoTrim(result.uri, result.startMs, result.endMs, result.durationMs);
			}
			if (pendingNubbinUuid != null) {
				final String nubbinUuid = pendingNubbinUuid;
				pendingNubbinUuid = null;
				composer.setNubbinUrl(nubbinUuid);
			}
			if (pendingComposerRefresh && composer.getImageMain() != null) {
				composer.openWelcomeMenu();
			}
			pendingComposerRefresh = false;
			// Both checks run after all pending content has been applied. They start only when
			// isBusy is false, so a content save started above postpones them until a later run.
			scheduleCheckingRemoteScene(false);
			scheduleCheckingDuplicate();
		} while (Boolean.FALSE);
		updateLoadingState();
		updateErrorPane();
	}

	/**
	 * Moves to the share screen for the current draft. First it cancels every pending edit step,
	 * so nothing more changes the draft, and reports the number of tags. preparing holds back
	 * saves during the cleanup. It is cleared before navigating, so later saves go ahead, and the
	 * finally block clears it on every early exit.
	 */
	private void goShare() {
		preparing = true;
		try {
			do {
				if (sceneTask != null) {
					TLALogger.debug("FragmentEditScene::goShare: scene being loaded");
					break;
				}
				if (scene == null) {
					TLALogger.debug("FragmentEditScene::goShare: no scene");
					break;
				}
				// save & cancel all pending
				cancelPendingSave();
				cancelSavingContent();
				clearPendingTagContent();
				clearSuggestedVideo();
				clearTrimResult();
				pendingNubbinUuid = null;
				getComposer().clearBubbleState();
				// log
				final EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
				if (analytics != null) {
					EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
					record.event = EngineReportAnalytics.Event.SCENE_SHARE_STARTED;
					record.params.put("tag count", scene.tags.size());
					int videoTagCount = 0;
					record.params.put("video tag count", videoTagCount);
					analytics.reportRecord(record);
				}
				preparing = false;
				getAppActivity().getNavigator().go(FragmentShareScene.class, 0,
						FragmentShareScene.Params.withUuid(scene.uuid), null);
			} while (Boolean.FALSE);
		} finally {
			preparing = false;
		}
	}

	private Handler getSaveHandler() {
		if (saveHandler == null) {
			saveHandler = new SceneMessageHandler(this);
		}
		return saveHandler;
	}

	/**
	 * Cancels a save that is running or queued. An in-flight save being cancelled sets needsSave
	 * again, because its changes may not have been written.
	 */
	private void cancelPendingSave() {
		if (savingTask != null) {
			savingTask.run();
			savingTask = null;
			needsSave = true;
		}
		if (saveHandler != null) {
			saveHandler.removeMessages(1);
		}
	}

	/**
	 * Saves the draft with drafts.saveScene, or schedules that save. Without immediate, message 1
	 * is queued with a 30 second delay, and it is not queued again while one is waiting. For
	 * example, edits at 0 s and 10 s are both saved at 30 s, not at 40 s. overwrite cancels an
	 * in-flight save. Without overwrite, the running save is left alone.
	 */
	void saveScene(boolean overwrite, boolean immediate, boolean notifySubscribers) {
		do {
			if (scene == null) {
				TLALogger.debug("FragmentEditScene::saveScene: no scene");
				break;
			}
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::saveScene: getting scene now");
				break;
			}
			// The draft is marked dirty before the preparing check. A save refused during goShare
			// therefore still counts as pending.
			needsSave = true;
			if (preparing) {
				TLALogger.debug("FragmentEditScene::saveScene: preparing");
				break;
			}
			if (savingTask != null) {
				if (!overwrite) {
					break;
				}
				cancelPendingSave();
			}
			final Handler handler = getSaveHandler();
			if (!immediate) {
				// delayed save
				if (!handler.hasMessages(1)) {
					handler.sendEmptyMessageDelayed(1, 30 * 1000L);
				}
			} else {
				handler.removeMessages(1);
				final SaveSceneCallback callback = notifySubscribers
						? new SaveSceneCallback(this) : null;
				savingTask = getApp().getDataProvider().getDrafts().saveScene(scene, callback);
				// needsSave stays set only when a notifying save could not start. A save that
				// notifies no one clears it even when no task was returned.
				if (notifySubscribers && savingTask == null) {
					TLALogger.debug("FragmentEditScene::saveScene: update failed");
				} else {
					needsSave = false;
				}
			}
		} while (Boolean.FALSE);
	}

	@SuppressLint({"InlinedApi", "SimpleDateFormat"})
	void scheduleGettingTagContent(final LocalTag.DesignType tagType, final ContentSourceType sourceType) {
		TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: type=" + tagType + " src=" + sourceType);
		do {
			if (tagType != LocalTag.DesignType.IMAGE && tagType != LocalTag.DesignType.VIDEO_TL_LOCAL) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: invalid tag design type: " + tagType);
				break;
			}
			if (sourceType == null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: no source type");
				break;
			}
			if (sourceType == ContentSourceType.CAMERA && !DeviceUtils.hasCamera(getAppContext())) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: no camera found");
				break;
			}
			if (!isActivated()) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: not activated");
				break;
			}
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: getting scene is in progress");
				break;
			}
			if (imageTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: getting main image is in progress");
				break;
			}
			if (isSavingContent()) {
				TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: saving content is in progress");
				break;
			}
			// ok
			cancelSavingContent();
			clearPendingTagContent();
			Intent intent = null;
			// get intent
			final int reqcode;
			final int errcode;
			if (sourceType == ContentSourceType.GALLERY) {
				errcode = R.string.error_request_gallery_failed;
				intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				if (tagType == LocalTag.DesignType.IMAGE) {
					intent.setType("image/*");
					reqcode = RequestActivityCode.GALLERY.ordinal();
				} else {
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					reqcode = RequestActivityCode.PICK_VIDEO.ordinal();
				}
				intent = Intent.createChooser(intent, null);
				if (tagType == LocalTag.DesignType.IMAGE) {
					// NOTE: device camera; the chooser is started even if this part fails
					do {
						if (!DeviceUtils.hasCamera(getAppContext())) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - no camera");
							break;
						}
						final PackageManager pm = getAppActivity().getPackageManager();
						final Intent ii = new Intent();
						ii.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						final List<ResolveInfo> ris = pm.queryIntentActivities(ii, PackageManager.MATCH_DEFAULT_ONLY);
						if (CommonUtils.isEmpty(ris)) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - no camera target intent");
							break;
						}
						final ArrayList<Intent> theRestIntents = new ArrayList<Intent>(ris.size());
						for (ResolveInfo ri : ris) {
							if (ri.activityInfo == null) {
								continue;
							}
							final String packageName = ri.activityInfo.packageName;
							if (CommonUtils.isEmpty(packageName)) {
								continue;
							}
							final String className = ri.activityInfo.name;
							if (CommonUtils.isEmpty(className)) {
								continue;
							}
							final Intent theRestIntent = new LabeledIntent(ii, packageName, ri.loadLabel(pm), 0);
							theRestIntent.setClassName(packageName, className);
							theRestIntents.add(theRestIntent);
						}
						if (CommonUtils.isEmpty(theRestIntents)) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - nothing left");
							break;
						}
						// NOTE: additional checks
						if (!DeviceUtils.isStorageAvailable(true)) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - no storage");
							break;
						}
						File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						if (path == null) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - getExternalStoragePublicDirectory returned null");
							break;
						}
						path = new File(path, "RaldaTor");
						if (!path.exists()) {
							path.mkdirs();
						}
						// The temporary file name combines the timestamp with the unique digits
						// that createTempFile inserts before the suffix, so two captures in the
						// same second still get different files.
						final String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
						File f = null;
						try {
							f = File.createTempFile("Image_" + timestamp, ".jpg", path);
						} catch (Exception ex) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - createTempFile failed");
							break;
						}
						if (f == null) {
							TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: gallery.image - createTempFile returned null");
							break;
						}
						// The path and URI are kept so onActivityResult can fall back to this file
						// and delete it if it stays empty.
						cameraPath = f.getAbsolutePath();
						cameraUri = Uri.fromFile(f);
						for (Intent i : theRestIntents) {
							i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
						}
						intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, theRestIntents.toArray(new Parcelable[0]));
					} while (Boolean.FALSE);
				}
			} else {
				errcode = R.string.error_request_camera_video_failed;
				// For any source other than GALLERY, an image request has no capture path and
				// stops here.
				if (tagType == LocalTag.DesignType.IMAGE) {
					TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: taking image is not supported yet");
					break;
				}
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// The same clamped length limit is converted to milliseconds when the recorded
				// video is saved in scheduleSavingTagContent. MEDIUM quality leaves
				// EXTRA_VIDEO_QUALITY unset, so the camera app's default applies. HIGH sends 1 and
				// every other value sends 0.
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getApp().getPrefs().getVideoLengthLimitClamped());
				final TLVideoQuality videoQuality = getApp().getPrefs().getVideoQuality();
				if (videoQuality != TLVideoQuality.MEDIUM) {
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
							videoQuality == TLVideoQuality.HIGH ? 1 : 0);
				}
				reqcode = RequestActivityCode.RECORD_VIDEO.ordinal();
				// check intent
				if (intent.resolveActivity(getApp().getPackageManager()) == null) {
					TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: no camera app found");
					Toast.makeText(getAppContext(),
							getString(R.string.error_request_camera_video_failed),
							Toast.LENGTH_LONG).show();
					break;
				}
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				if (path == null) {
					TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: cam.video - getExternalStoragePublicDirectory returned null");
					break;
				}
				path = new File(path, "RaldaTor");
				if (!path.exists()) {
					path.mkdirs();
				}
				final String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
				File f = null;
				try {
					f = File.createTempFile("Video_" + timestamp, ".mp4", path);
				} catch (Exception ex) {
					TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: cam.video - createTempFile failed");
					break;
				}
				if (f == null) {
					TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: cam.video - createTempFile returned null");
					break;
				}
				cameraPath = f.getAbsolutePath();
				cameraUri = Uri.fromFile(f);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			}
			// A failure to launch is logged and shown as a toast with the error text chosen for
			// the source.
			try {
				startActivityForResult(intent, reqcode);
			} catch (Exception ex) {
				TLALogger.error("FragmentEditScene::scheduleGettingTagContent: startActivityForResult(t=" + tagType + ", s=" + sourceType + ") failed", ex);
				if (errcode > 0) {
					Toast.makeText(getAppContext(),
							getString(errcode), Toast.LENGTH_LONG).show();
				}
				break;
			}
			TLALogger.debug("FragmentEditScene::scheduleGettingTagContent: succeeded type=" + tagType + " src=" + sourceType);
		} while (Boolean.FALSE);
	}

	private void clearPendingTagContent() {
		pendingTagContent = null;
	}

	private boolean isSavingContent() {
		if (contentTask != null) {
			return true;
		}
		return false;
	}

	private void cancelSavingContent() {
		if (contentTask != null) {
			contentTask.run();
			contentTask = null;
		}
	}

	/**
	 * Turns pendingTagContent into a content save through the drafts provider. It runs only when
	 * the fragment is active and no scene or image load is running. Otherwise the content stays
	 * pending for a later call. Once past those checks the content is taken out, so an empty uri
	 * produces one error toast, and a save already in progress means this content is discarded
	 * rather than kept.
	 */
	private void scheduleSavingTagContent() {
		do {
			// check data
			if (pendingTagContent == null) {
				break;
			}
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: data: " + pendingTagContent);
			// check state
			if (!isActivated()) {
				TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: not activated");
				break;
			}
			if (sceneTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: getting scene is in progress");
				break;
			}
			if (imageTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: getting main image is in progress");
				break;
			}
			// reset data
			final TagContent content = pendingTagContent;
			pendingTagContent = null;
			if (isSavingContent()) {
				TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: saving content is in progress");
				break;
			}
			if (content.designType == LocalTag.DesignType.IMAGE) {
				if (TextUtils.isEmpty(content.uri)) {
					TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: [image] nothing selected: " + content);
					Toast.makeText(getAppContext(),
							getString(R.string.error_local_scene_create_failed_get_image),
							Toast.LENGTH_LONG).show();
					break;
				}
				contentTask = getApp().getDataProvider().getDrafts().createContent(
						content.uri, content.sourceType, new SaveImageContentCallback(this, content));
			} else if (content.designType == LocalTag.DesignType.VIDEO_TL_LOCAL) {
				if (TextUtils.isEmpty(content.uri)) {
					TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: [video] nothing selected: " + content);
					final int textId = content.sourceType == ContentSourceType.CAMERA
							? R.string.error_tag_content_create_failed_get_video_from_camera
							: R.string.error_tag_content_create_failed_get_video_from_gallery;
					Toast.makeText(getAppContext(),
							getString(textId),
							Toast.LENGTH_LONG).show();
					break;
				}
				// The length limit is multiplied by 1000 to get milliseconds. A limit of 30, for
				// example, is passed as 30000.
				contentTask = getApp().getDataProvider().getDrafts().createContentWithLength(
						content.uri, content.sourceType, 1000L * getApp().getPrefs().getVideoLengthLimitClamped(),
						new SaveVideoContentCallback(this, content));
			} else {
				TLALogger.debug("FragmentEditScene::scheduleSavingTagContent: invalid tag design type: " + content);
				break;
			}
			updateLoadingState();
		} while (Boolean.FALSE);
	}

	private void clearSuggestedVideo() {
		suggestedVideo = null;
	}

	/**
	 * Checks that a published scene still exists on the server. It runs only while the fragment is
	 * active and idle, with no other check running and the deletion not yet known. An immediate
	 * answer is applied right away, and the error pane is updated either way.
	 */
	private void scheduleCheckingRemoteScene(boolean force) {
		do {
			if (!isActivated()) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene: not activated");
				break;
			}
			if (remoteCheckTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene: in progress");
				break;
			}
			if (isBusy()) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene: others are in progress");
				break;
			}
			if (scene == null) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene: no scene");
				break;
			}
			// Only scenes already published, which have remoteUuid, are checked remotely for deletion.
			if (!scene.hasRemoteUuid()) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene: scene is new");
				break;
			}
			if (sceneDeleted) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene: already know scene deleted");
				break;
			}
			final LoadResult ret = getApp().getDataProvider().getSceneExists(
					scene.remoteUuid, new RemoteSceneCheckCallback(this), force);
			setRemoteSceneDeleted(ret.response);
			remoteCheckTask = ret.request;
		} while (Boolean.FALSE);
		updateLoadingState();
		updateErrorPane();
	}

	/**
	 * A complete Boolean answer of false means the remote scene no longer exists. An incomplete
	 * answer leaves sceneDeleted unchanged.
	 */
	void setRemoteSceneDeleted(Response res) {
		final Response exists = Response.castTo(Boolean.class, res);
		if (Response.isComplete(exists)) {
			sceneDeleted = !((Boolean) exists.payload).booleanValue();
		}
	}

	public static LocalTag.DesignType designTypeForTag(LocalTag tag, boolean sticky) {
		return tag != null ? designTypeForUrl(tag.link, sticky) : null;
	}

	/**
	 * An empty or null URL gives TEXT, and any other URL starts as LINK. A URL with a YouTube
	 * video id becomes YOUTUBE, which is checked first. Otherwise a URL that resolves to a VIDEO
	 * object becomes VIDEO_TL_REMOTE.
	 */
	public static LocalTag.DesignType designTypeForUrl(String url, boolean sticky) {
		LocalTag.DesignType ret = LocalTag.DesignType.TEXT;
		if (!CommonUtils.isEmpty(url)) {
			ret = LocalTag.DesignType.LINK;
			do {
				if (YouTubeBase.extractVideoId(url, sticky) != null) {
					ret = LocalTag.DesignType.YOUTUBE;
					break;
				}
				if (TLActivityBase.fetchObjectGenericBriefFromUri(url, TLObjectType.VIDEO, sticky) != null) {
					ret = LocalTag.DesignType.VIDEO_TL_REMOTE;
					break;
				}
			} while (Boolean.FALSE);
		}
		return ret;
	}

	/**
	 * Returns every distinct link that Linkify finds in the trimmed text, or null when the text is
	 * empty, blank, or contains no links. Keys in the HashMap remove duplicates, so text naming
	 * the same URL twice yields one entry. The order of the result is not defined.
	 */
	public static ArrayList<String> extractLinks(String text) {
		ArrayList<String> ret = null;
		do {
			if (CommonUtils.isEmpty(text)) {
				break;
			}
			text = text.trim();
			if (CommonUtils.isEmpty(text)) {
				break;
			}
			final SpannableString spannable = new SpannableString(text);
			if (!Linkify.addLinks(spannable, 1)) {
				break;
			}
			final URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
			if (spans == null || spans.length <= 0) {
				break;
			}
			final HashMap<String, String> links = new HashMap<String, String>(spans.length);
			for (URLSpan span : spans) {
				final String link = span.getURL();
				if (!CommonUtils.isEmpty(link)) {
					links.put(link, link);
				}
			}
			TLALogger.debug("FragmentEditScene::fetchLinksFromText: link: " + links);
			ret = new ArrayList<String>(links.values());
		} while (Boolean.FALSE);
		return ret;
	}

	private void clearTrimResult() {
		trimResult = null;
	}

	/**
	 * Checks whether a new draft built from a remote image duplicates an existing post. It only
	 * applies to scenes without a remote uuid that have a thumbnailUrl, which is the case for
	 * remote-image drafts, and it passes the active user's brief, which may be null.
	 */
	private void scheduleCheckingDuplicate() {
		do {
			if (!isActivated()) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: not activated");
				break;
			}
			if (duplicateCheckTask != null) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: in progress");
				break;
			}
			if (isBusy()) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: others are in progress");
				break;
			}
			if (scene == null) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: no scene");
				break;
			}
			if (scene.hasRemoteUuid()) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: scene is existing");
				break;
			}
			if (CommonUtils.isEmpty(scene.thumbnailUrl)) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: no remote main image URI");
				break;
			}
			if (sceneDuplicate) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate: it's duplicate");
				break;
			}
			duplicateCheckTask = getApp().getDataProvider().postByName(
					getApp().getConnector().getBriefIfActive(false),
					scene.thumbnailUrl, new DuplicateCheckCallback(this));
		} while (Boolean.FALSE);
		updateLoadingState();
		updateErrorPane();
	}

	/**
	 * Discards the current draft from local drafts, unless the scene is still being obtained.
	 * Leaving an existing published scene also reports an analytics event. Clearing scene
	 * afterwards stops later steps from saving the removed draft again.
	 */
	final void onCancelEditing() {
		TLALogger.debug("FragmentEditScene::onCancelEditing: will remove draft");
		do {
			if (sceneTask != null) {
				break;
			}
			if (scene == null) {
				break;
			}
			if (scene.hasRemoteUuid()) {
				final EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
				if (analytics != null) {
					analytics.reportEvent(EngineReportAnalytics.Event.SCENE_EDIT_EXISTING_CANCELED);
				}
			}
			getApp().getDataProvider().getDrafts().removeScene(scene, null);
			scene = null;
		} while (Boolean.FALSE);
	}

	/**
	 * Shows the nubbin picker dialog. The second item of the pair is passed to showDialog as its
	 * Action. The opened event is reported only if the dialog was actually shown.
	 */
	final void showNubbinPicker() {
		do {
			if (!isActivated()) {
				TLALogger.debug("FragmentEditScene::scheduleGettingNubbin: not activated");
				break;
			}
			final Pair pair = DialogUserNubbins.createDialog(
					new SceneNubbinSelectedCallback(this), this);
			if (pair == null) {
				TLALogger.debug("FragmentEditScene::scheduleGettingNubbin: createDialog failed");
				break;
			}
			if (!showDialog((Dialog) pair.first, null, (Action) pair.second)) {
				TLALogger.debug("FragmentEditScene::scheduleGettingNubbin: showDialog failed");
				break;
			}
			final EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
			if (analytics != null) {
				EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
				record.event = EngineReportAnalytics.Event.NUBBINS_OPENED;
				record.params.put("chosenCnt", getApp().getCounters().getChosenNubbinCount());
				analytics.reportRecord(record);
			}
		} while (Boolean.FALSE);
	}
}
