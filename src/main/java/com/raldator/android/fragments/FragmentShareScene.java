/*
 * Drives a screen where the user sets a title and the unlisted flag for a locally drafted scene
 * and then publishes it. Activation stores the scene uuid from Params and runs a chain of loads:
 * scene, then main image, then nubbins, then a server existence check or a duplicate check. Each
 * later stage starts only when the loadTask and imageTask handles are null. The Action fields
 * double as in-progress flags and are also what isBusy, updateProgress and updateErrorPane read to
 * pick the progress text and error display. Edits are read back from the views into the scene and
 * saved either at once or after a delay through a lazily created Handler. Publishing sets
 * uploadTask, which blocks saves and back navigation.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.NubbinProviderImpl;
import com.raldator.android.views.ViewScenePreshareViewer;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;

import java.util.ArrayList;

/**
 * Fragment for sharing a scene.
 */
public class FragmentShareScene extends BaseFragment
{
	/**
	 * The class name plus '#' prefixes the Bundle keys so they cannot clash with keys written by
	 * the base class or other fragments.
	 */
	private final static String KEY_PREFIX = FragmentShareScene.class.getName() + '#';
	private final static String KEY_PARAMS = KEY_PREFIX + "params";
	private final static String KEY_VIEWER_STATE = KEY_PREFIX + "viewer_state";

	/**
	 * Bound to the R.id.pane_error view in onViewCreated and unbound in onDestroyView; used only
	 * between those calls.
	 */
	private final ErrorPaneView errorPane = new ErrorPaneView();
	/**
	 * Listener objects are built once per fragment and hold a reference back to it, so the same
	 * instances can be attached and removed across view recreations.
	 */
	private final ViewScenePreshareViewer.Listener viewerListener = new PreshareViewerProvider(this);
	private final NubbinProviderImpl.Host nubbinsListener = new ShareSceneHost(this);
	private final InputFilter titleFilter = new TitleFilter(this);
	private final TextView.OnEditorActionListener editorListener = new TitleEditorActionListener(this);
	private final TextWatcher titleWatcher = new CounterTextWatcher(this);

	/**
	 * Package-private, like the task fields below, so that helper classes in this package can
	 * reach them.
	 */
	NubbinProviderImpl nubbinsController;
	private Params params;
	/**
	 * Viewer state captured in onDeactivate and handed to the viewer in refreshViewer once all
	 * loads finish; setParams drops it when the scene changes.
	 */
	private Parcelable viewerState;
	private Handler saveHandler;
	LocalScene scene;
	/**
	 * Each Action handle is non-null while its request is pending; stopAllTasks and
	 * cancelPendingSave run the handle and then null the field.
	 */
	Action loadTask;
	Action imageTask;
	Action remoteCheckTask;
	Action duplicateTask;
	Action uploadTask;
	/**
	 * Set from a complete server existence response; it outranks duplicateScene when
	 * updateErrorPane chooses a dialog.
	 */
	boolean sceneDeleted;
	boolean duplicateScene;
	Action saveTask;
	/**
	 * True only while schedulePreparingSceneToUpload runs; saveScene then marks the scene dirty
	 * but does not start a save.
	 */
	private boolean preparing;
	/**
	 * Edits not yet written to drafts; onDeactivate and the end of schedulePreparingSceneToUpload
	 * save again when this is set.
	 */
	boolean sceneDirty;

	public FragmentShareScene()
	{
		super(false);
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen title and options menu are set up once here, not on every activation.
		setSticky(true);
		actionBar.setTitleRes(R.string.screen_share_scene_title);
		setHasOptionsMenu(true);

		// Restored params are read before the default is created, so a null restored value still
		// leaves a non-null Params for later null-free use.
		if (savedInstanceState != null)
			this.params = savedInstanceState.getParcelable(KEY_PARAMS);

		if (this.params == null)
			this.params = new Params();

		if (savedInstanceState != null)
			this.viewerState = savedInstanceState.getParcelable(KEY_VIEWER_STATE);

		this.nubbinsController = new NubbinProviderImpl(this.nubbinsListener);

		TLALogger.debug("FragmentShareScene::onCreate: params: " + this.params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_share_scene, container, false);
		return registerView(v);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Retry is hidden because the only pane message here, a failed scene load, offers no retry
		// action.
		this.errorPane.attach(view.findViewById(R.id.pane_error));
		this.errorPane.getRetryButton().setVisibility(View.GONE);

		EditText title = getTitleField();
		// setFilters replaces the whole filter array, so any filters declared on the field in
		// layout no longer apply.
		title.setFilters(new InputFilter[] { this.titleFilter });
		title.setOnEditorActionListener(this.editorListener);
		title.addTextChangedListener(this.titleWatcher);
	}

	@Override
	public void onActivate(Class caller, Object params)
	{
		super.onActivate(caller, params);
		// The viewer listener is attached on every activation because the view may have been
		// recreated since the last one.
		getPreshareViewer().setListener(this.viewerListener);

		// Only a Params instance changes the target scene; any other object keeps the current
		// params, and loading then proceeds with them.
		if (params instanceof Params)
			setParams((Params)params);

		getApp().getDataProvider().releaseUserVideos();

		scheduleGettingScene();
	}

	@Override
	public void onDeactivate(Class caller)
	{
		// The viewer state is captured before the save so that refreshViewer can restore it on the
		// next activation.
		this.viewerState = getPreshareViewer().saveState();

		// see if view contents were changed
		readSceneFromViews();

		// clear=true cancels a save already in flight and restarts it with the latest edits;
		// immediate=true skips the 30-second delay because the screen is leaving.
		if (this.sceneDirty)
			saveScene(true, true, false);

		super.onDeactivate(caller);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PARAMS, this.params);
		outState.putParcelable(KEY_VIEWER_STATE, this.viewerState);
	}

	@Override
	public void onDestroyView()
	{
		EditText title = getTitleField();
		// Listeners are removed before the view goes away so that text updates during teardown do
		// not reach this fragment.
		title.removeTextChangedListener(this.titleWatcher);
		title.setOnEditorActionListener(null);

		this.nubbinsController.clear();

		this.errorPane.detach();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_share_scene, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// fill menu items only after view is created
		View view= getView();
		// Before onViewCreated there is no title field to measure, so the menu keeps its inflated
		// state.
		if (view == null)
			return;

		MenuItem save = menu.findItem(R.id.menu_save);
		if (save != null)
		{
			// enable or disable items depending on data
			EditText title = getTitleField();
			String text = title.getText().toString();
			// Same 60-character limit that schedulePreparingSceneToUpload enforces; for example, a
			// 61-character title disables Save.
			save.setEnabled(text.length() <= 60);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.menu_save:
				schedulePreparingSceneToUpload();
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void stopAllTasks()
	{
		// The pending save is dealt with first so that its handle is run and sceneDirty is set
		// again, keeping the edits for a later save.
		cancelPendingSave();

		if (this.uploadTask != null)
		{
			this.uploadTask.run();
			this.uploadTask = null;
		}

		if (this.imageTask != null)
		{
			this.imageTask.run();
			this.imageTask = null;
		}

		if (this.loadTask != null)
		{
			this.loadTask.run();
			this.loadTask = null;
		}

		if (this.remoteCheckTask != null)
		{
			this.remoteCheckTask.run();
			this.remoteCheckTask = null;
		}

		if (this.duplicateTask != null)
		{
			this.duplicateTask.run();
			this.duplicateTask = null;
		}

		// Clears every queued message, including the delayed save that cancelPendingSave already
		// removed.
		if (this.saveHandler != null)
			this.saveHandler.removeCallbacksAndMessages(null);

		super.stopAllTasks();
	}

	@Override
	protected boolean handleGoBack(FragmentNavigator.GoBackSource source)
	{
		boolean handled = false;

		// While a publish is pending, back navigation is swallowed; otherwise it returns false so
		// the navigator's default handling applies.
		if (this.uploadTask != null)
		{
			TLALogger.debug("FragmentShareScene::handleUserGoBack: preparing to upload - do not go back");
			handled = true; // user cannot cancel upload
		}

		return handled;
	}

	private ViewScenePreshareViewer getPreshareViewer()
	{
		return (ViewScenePreshareViewer)findChildView(R.id.imageview);
	}

	private static EditText findTitleField(View parent)
	{
		return (EditText)parent.findViewById(R.id.title_field);
	}

	final EditText getTitleField()
	{
		return findTitleField(getView());
	}

	private TextView findTitleCounter(View parent)
	{
		return (TextView)parent.findViewById(R.id.title_counter);
	}

	final TextView getTitleCounter()
	{
		return findTitleCounter(getView());
	}

	private static CompoundButton findUnlistSwitch(View parent)
	{
		return (CompoundButton)parent.findViewById(R.id.unlist_switch);
	}

	private CompoundButton getUnlistSwitch()
	{
		return findUnlistSwitch(getView());
	}

	private boolean isBusy()
	{
		// Once the main image is present, a pending scene or image request no longer counts as
		// busy, so the viewer can stay interactive; an upload or any nubbin load always counts.
		return this.uploadTask != null || this.nubbinsController.isAnyLoading()
			|| (getPreshareViewer().getImageMain() == null && (this.loadTask != null || this.imageTask != null));
	}

	final void updateProgress()
	{
		// messageId 0 is never passed to getString, because visible stays false unless isBusy sets
		// both together.
		int messageId = 0;
		boolean visible = false;
		boolean percentage = false;

		if (isBusy())
		{
			visible = true;
			messageId = this.uploadTask != null ? R.string.progress_preparing_data : R.string.progress_loading_data;
			// A percentage is shown only while loading an already known scene, not while preparing
			// an upload.
			percentage = this.uploadTask == null && this.scene != null;
		}

		if (visible)
			setProgressMessage(getString(messageId), percentage);
		else
			hideProgress();
	}

	final void updateErrorPane()
	{
		// Checks run in order busy, deleted, duplicate, missing scene; the first match wins, and
		// being busy suppresses every error.
		int messageId = R.string.error_internal;
		boolean showMessage = false;
		boolean showDialog = false;

		if (isBusy())
		{
			// no error now
		}
		else if (this.sceneDeleted)
		{
			messageId = R.string.error_scene_not_found;
			showDialog = true;
		}
		else if (this.duplicateScene)
		{
			messageId = R.string.error_scene_duplicate;
			showDialog = true;
		}
		else if (this.scene == null)
		{
			messageId = R.string.error_scene_load_failed;
			showMessage = true;
		}

		if (showMessage || showDialog)
		{
			if (messageId <= 0)
				messageId = R.string.error_internal;

			TLALogger.debug("FragmentShareScene::updatePaneError: show.msg=" + showMessage + " show.dlg=" + showDialog);
		}

		// The inline pane is only for a failed scene load; deleted and duplicate cases use a modal
		// dialog instead.
		if (!showMessage)
		{
			this.errorPane.getErrorPane().setVisibility(View.GONE);
		}
		else
		{
			if (messageId <= 0)
				messageId = R.string.error_internal;

			this.errorPane.getErrorTextView().setText(messageId);
			this.errorPane.getErrorPane().setVisibility(View.VISIBLE);
		}

		// Any previous dialog is dismissed on every call, so repeated refreshes leave at most one
		// dialog from here.
		dismissDialog();

		if (showDialog)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(messageId);
			// Both dialog cases set one of these flags, so whenever a dialog is shown here,
			// finishActivity is true.
			boolean finishActivity = this.sceneDeleted || this.duplicateScene;
			builder.setPositiveButton(android.R.string.ok, new CancelClickListener(this, finishActivity));

			AlertDialog dialog = builder.create();
			// Non-cancelable so that only the OK button, via CancelClickListener, can close it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			showDialog(dialog);
		}
	}

	private void setParams(Params params)
	{
		// An invalid Params (empty uuid) or one equal to the current uuid is ignored, so
		// reactivating on the same scene keeps the loaded state.
		if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0))
			TLALogger.debug("FragmentShareScene::setParams: invalid value");
		else if (CommonUtils.equalsNullSafe(this.params, params))
			TLALogger.debug("FragmentShareScene::setParams: no change");
		else
		{
			TLALogger.debug("FragmentShareScene::setParams: new[" + params + "]");
			// Copied into the existing object instead of replacing the reference.
			this.params.copyFrom(params);
			// Tasks are stopped before the state is reset so that late results for the old uuid
			// cannot be applied afterwards.
			stopAllTasks();

			this.scene = null;
			this.sceneDeleted = false;
			this.duplicateScene = false;
			this.viewerState = null;
			getPreshareViewer().setImageMain(null);
			getPreshareViewer().setScene(null);
		}
	}

	// schedule getting scene from data loader
	final void scheduleGettingScene()
	{
		if (this.loadTask != null)
			TLALogger.debug("FragmentShareScene::scheduleGettingScene: in progress");
		else if (!CommonUtils.acceptsAtLevel(this.params, null, 0))
			TLALogger.debug("FragmentShareScene::scheduleGettingScene: no valid parameters");
		else
		{
			// LoadResult carries both an immediately available response and a request handle; the
			// response is applied first, then the handle is stored as loadTask.
			LoadResult result = getApp().getDataProvider().getDrafts().loadScene(this.params.uuid,
				new GetSceneCallback(this));
			onSceneLoaded(result.response);
			this.loadTask = result.request;
		}

		// Runs even when no load was started, so the image, nubbin and check stages and the
		// progress and error displays always reflect the current state.
		refreshAll();
	}

	void onSceneLoaded(Response response)
	{
		// An incomplete response, or the LocalScene.EMPTY marker for a missing scene, both lead to
		// applyScene(null).
		Response scene = Response.castTo(LocalScene.class, response);
		LocalScene data = null;

		if (!Response.isComplete(scene))
			TLALogger.debug("FragmentShareScene::setScene: no data");
		else if (scene.payload == LocalScene.EMPTY)
			TLALogger.debug("FragmentShareScene::setScene: scene not found");
		else
			data = (LocalScene)scene.payload;

		applyScene(data);
	}

	private void applyScene(LocalScene scene)
	{
		if (scene == null)
		{
			TLALogger.debug("FragmentShareScene::setScene: no scene");
			this.scene = null;
		}
		else if (scene == LocalScene.EMPTY)
		{
			TLALogger.debug("FragmentShareScene::setScene: scene not found");
			this.scene = null; // use null instead of empty object
		}
		else
			this.scene = new LocalScene(scene, true);

		// The views are refilled from the scene, so any unsaved text in the title field is
		// discarded here.
		this.sceneDirty = false;
		getPreshareViewer().setScene(this.scene);

		getTitleField().setText(this.scene != null ? this.scene.title : null);

		if (this.scene != null)
			getUnlistSwitch().setChecked(this.scene.visibility != TLObjectVisibility.PUBLIC);
	}

	// schedule getting scene image (must be done after getting scene)
	final void refreshAll()
	{
		scheduleGettingSceneImageMain();
		updateProgress();
		updateErrorPane();
	}

	private void scheduleGettingSceneImageMain()
	{
		if (this.loadTask != null)
			TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain: scene being loaded");
		else if (this.imageTask != null)
			TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain: in progress");
		else if (this.scene == null)
			TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain: no scene");
		else if (getPreshareViewer().getImageMain() != null)
			TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain: already loaded");
		else
		{
			GetSceneImageCallback callback = new GetSceneImageCallback(this);
			LoadResult result;

			// A local main content item is read through the file cache by its sourceUri; without
			// one, the network thumbnailUrl is fetched. If mainContent exists but has an empty
			// sourceUri, no request starts and imageTask stays null.
			if (this.scene.mainContent != null)
			{
				if (TextUtils.isEmpty(this.scene.mainContent.sourceUri))
					TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain: no uri to main image");
				else
				{
					result = getApp().getDataProvider().getFileCacheLocalItemBitmap(this.scene.mainContent.sourceUri, callback);
					setSceneImageMain(result.response);
					this.imageTask = result.request;
				}
			}
			else // use thumbnail
			{
				result = getApp().getDataProvider().getBitmapFromNetwork(this.scene.thumbnailUrl, callback);
				setSceneImageMain(result.response);
				this.imageTask = result.request;
			}
		}

		// Always continues the chain, so that nubbins can load even when no image request was
		// needed.
		refreshNubbins();
	}

	void setSceneImageMain(Response response)
	{
		Response bitmap = Response.castTo(Bitmap.class, response);
		Bitmap image = null;

		if (!Response.isComplete(bitmap))
			TLALogger.debug("FragmentShareScene::setSceneImageMain: no data");
		else if (bitmap.payload == AppConstants.EMPTY_BITMAP)
			TLALogger.debug("FragmentShareScene::setSceneImageMain: not found");
		else
			image = (Bitmap)bitmap.payload;

		getPreshareViewer().setImageMain(image);
	}

	// schedule getting all nubbins required for the scene - this usually follows from getting scene
	final void refreshNubbins()
	{
		scheduleGettingNubbins();
	}

	private void scheduleGettingNubbins()
	{
		if (this.loadTask != null)
			TLALogger.debug("FragmentShareScene::scheduleGettingNubbins: scene being loaded");
		else if (this.imageTask != null)
			TLALogger.debug("FragmentShareScene::scheduleGettingNubbins: in progress");
		else if (this.scene == null)
			TLALogger.debug("FragmentShareScene::scheduleGettingNubbins: no scene");
		else
		{
			// One uuid is added per tag, so two tags on the same nubbin add the same uuid twice.
			ArrayList<String> uuids = new ArrayList<String>(this.scene.tags.size());

			for (LocalTag tag : this.scene.tags)
				uuids.add(tag.nubbin);

			TLObjectBrief brief = getApp().getConnector().getBriefIfActive(false);
			// Without an active account brief, nubbins are loaded for TLApiTarget.PRODUCT.
			TLApiTarget target = brief != null ? brief.mTarget : TLApiTarget.PRODUCT;
			this.nubbinsController.loadNubbins(uuids, target);
		}

		refreshViewer();
	}

	final void refreshViewer()
	{
		// The viewer is built only after the scene, image and every nubbin have finished, because
		// createNubbins and restoreState need that data.
		if (this.loadTask == null && this.imageTask == null && !this.nubbinsController.isAnyLoading())
		{
			ViewScenePreshareViewer viewer = getPreshareViewer();
			viewer.createNubbins();
			viewer.restoreState(this.viewerState);

			// when viewer data is ready, schedule checking whether scene exists on server or not
			scheduleCheckingRemoteScene(false);

			// now ready to check duplicate - requires image URI set
			scheduleCheckingDuplicate();
		}

		updateProgress();
		updateErrorPane();
	}

	// schedule preparing scene to upload (share to community)
	private void schedulePreparingSceneToUpload()
	{
		this.preparing = true;

		try
		{
			if (this.loadTask != null)
				TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload: scene being loaded");
			else if (this.uploadTask != null)
				TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain: in progress");
			else if (this.scene == null)
				TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload: no scene");
			else
			{
				cancelPendingSave();
				readSceneFromViews();

				// The title is read from the views first, so this check sees what is on screen;
				// for example, 61 characters logs and skips the upload, and the save at the end of
				// this method then stores the edit.
				if (!TextUtils.isEmpty(this.scene.title) && this.scene.title.length() > 60)
					TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload: too long title ("
						+ this.scene.title.length() + ", max=60)");
				else
				{
					// set default title if unnamed
					if (TextUtils.isEmpty(this.scene.title))
					{
						this.scene.title = getString(R.string.scene_title_default);
						this.scene.uploadFlags |= 1; // title changed
					}

					// hasRemoteUuid separates a scene already on the server, which is uploaded with a
					// protocol query, from a new scene, where query stays null.
					boolean upload = this.scene.hasRemoteUuid();

					// upload is false for a new scene, so query stays null and publishScene gets
					// no protocol scene.
					if (!upload)
					{
						// new scene: remember the chosen visibility as the public-by-default setting
						getApp().getPrefs().setSharePublic(this.scene.visibility == TLObjectVisibility.PUBLIC);
					}
					else
					{
						TLObjectBrief account = getApp().getConnector().getBriefIfActive(false);
						// Without an active account no brief can be built, so the upstream resume
						// is skipped, but publishing still goes ahead.
						if (account != null)
						{
							TLObjectBrief brief = new TLObjectBrief();
							brief.mType = TLObjectType.SCENE;
							brief.mTarget = account.mTarget;
							brief.mUuid = this.scene.remoteUuid;
							getApp().getDataProvider().getSettingsStore().resumeUpstreamScene(brief);
						}
					}

					TLScene query = null;

					if (upload)
					{
						// prepare protocol objects for upload
						TLObjectBrief brief = getApp().getConnector().getBriefIfActive(false);
						query = this.scene.toProtocolScene(LocalObject.ExportType.UI, brief);
					}

					// update number of uploads
					this.scene.putLongExtra("num_upload", getApp().getCounters().getNumUpload() + 1);

					// schedule delivering user content to server
					this.uploadTask = getApp().getDataProvider().getDrafts().publishScene(this.scene,
						new PrepareSceneCallback(this, query));

					// Setting uploadTask makes isBusy true, so this shows the preparing message
					// and handleGoBack starts refusing back navigation.
					updateProgress();
				}
			}
		}
		finally
		{
			// Cleared in finally so that an exception during preparation cannot leave saveScene
			// permanently blocked.
			this.preparing = false;
		}

		// check again if save have not happened in meanwhile
		if (this.uploadTask == null && this.sceneDirty)
			saveScene(false, true, true);
	}

	private Handler getSaveHandler()
	{
		// Created on first use and then reused, so hasMessages and removeMessages always act on
		// one queue.
		if (this.saveHandler == null)
			this.saveHandler = new SceneHandler(this);

		return this.saveHandler;
	}

	private void cancelPendingSave()
	{
		if (this.saveTask != null)
		{
			this.saveTask.run();
			this.saveTask = null;
			// The cancelled save is treated as never done, so the scene stays marked for a later
			// save.
			this.sceneDirty = true;
		}

		if (this.saveHandler != null)
			this.saveHandler.removeMessages(1); // delayed save message
	}

	void saveScene(boolean clear, boolean immediate, boolean report)
	{
		// Guards run in this order; with no scene, or while a load or upload is pending, nothing
		// is marked dirty or saved.
		if (this.scene == null)
			TLALogger.debug("FragmentShareScene::saveScene: no scene");
		else if (this.loadTask != null)
			TLALogger.debug("FragmentShareScene::saveScene: getting scene now");
		else if (this.uploadTask != null)
			TLALogger.debug("FragmentShareScene::saveScene: preparing scene now");
		else
		{
			// Marked dirty before any further check, so that a skipped or deferred save is retried
			// later by onDeactivate or after preparation.
			this.sceneDirty = true;

			if (this.preparing)
				TLALogger.debug("FragmentShareScene::saveScene: preparing");
			else
			{
				// When a save is already running, clear=true restarts it with current data;
				// clear=false leaves it running, and sceneDirty stays true.
				if (this.saveTask != null)
				{
					if (clear)
						cancelPendingSave();
					else
						return;
				}

				Handler handler = getSaveHandler();

				if (immediate)
				{
					handler.removeMessages(1);
					SaveSceneCompletionCallback callback = report ? new SaveSceneCompletionCallback(this) : null;
					this.saveTask = getApp().getDataProvider().getDrafts().saveScene(this.scene, callback);

					// When the drafts store returns no handle and reporting was requested, the
					// scene stays dirty; in every other case the flag is cleared.
					if (report && this.saveTask == null)
						TLALogger.debug("FragmentShareScene::saveScene: update failed");
					else
						this.sceneDirty = false;
				}
				else
				{
					// An already queued message is not replaced, so repeated edits do not push the
					// deadline beyond 30000 ms, which is 30 seconds from the first request.
					if (!handler.hasMessages(1))
						handler.sendEmptyMessageDelayed(1, 30000);
				}
			}
		}
	}

	private boolean readSceneFromViews()
	{
		boolean changed = false;

		if (this.scene != null)
		{
			EditText text = getTitleField();
			String title = text.getText().toString();

			if (!TextUtils.equals(this.scene.title, title))
			{
				this.scene.title = title;
				this.scene.uploadFlags |= 1; // title changed
				changed = true;
			}

			// Switch checked maps to UNLISTED and unchecked to PUBLIC; a PRIVATE scene is kept
			// only by the server-scene rule below.
			CompoundButton swtch = getUnlistSwitch();
			TLObjectVisibility visibility =
				swtch.isChecked() ? TLObjectVisibility.UNLISTED : TLObjectVisibility.PUBLIC;

			// For a server scene that is PRIVATE, a checked switch keeps PRIVATE rather than
			// UNLISTED; unchecking it makes the scene PUBLIC. A new scene takes whatever the
			// switch shows.
			if (this.scene.hasRemoteUuid())
			{
				// a remote private scene stays private unless switched to public
				if (this.scene.visibility == TLObjectVisibility.PRIVATE && visibility != TLObjectVisibility.PUBLIC)
					visibility = this.scene.visibility;
			}

			if (this.scene.visibility != visibility)
			{
				this.scene.visibility = visibility;
				this.scene.uploadFlags |= 4; // visibility changed
			}
		}

		// Only a title change sets the return value and sceneDirty; a change only in visibility
		// updates the scene and uploadFlags but returns false.
		if (changed)
			this.sceneDirty = true;

		return changed;
	}

	private void scheduleCheckingRemoteScene(boolean force)
	{
		// The server check runs only for an activated, idle screen with a scene that has a remote
		// uuid and is not already known to be deleted.
		if (!isActivated())
			TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene: not activated");
		else if (this.remoteCheckTask != null)
			TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene: in progress");
		else if (isBusy())
			TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene: others are in progress");
		else if (this.scene == null)
			TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene: no scene");
		else if (!this.scene.hasRemoteUuid())
			TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene: scene is new");
		else if (this.sceneDeleted)
			TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene: already know scene deleted");
		else
		{
			CheckRemoteSceneCallback callback = new CheckRemoteSceneCallback(this);
			LoadResult result = getApp().getDataProvider().getSceneExists(this.scene.remoteUuid, callback, force);
			// An immediately available answer is applied at once; an incomplete one leaves
			// sceneDeleted unchanged until a later response arrives.
			setSceneDeleted(result.response);
			this.remoteCheckTask = result.request;
		}

		updateProgress();
		updateErrorPane();
	}

	void setSceneDeleted(Response response)
	{
		Response exists = Response.castTo(Boolean.class, response);
		// Only a complete Boolean answer changes the flag; for example, a payload of false sets
		// sceneDeleted to true.
		if (Response.isComplete(exists))
			this.sceneDeleted = !(Boolean)exists.payload;
	}

	/**
	 * The duplicate check applies only to new scenes with no remoteUuid and a non-empty thumbnailUrl.
	 * It is not repeated once a duplicate is known.
	 */
	private void scheduleCheckingDuplicate()
	{
		if (!isActivated())
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: not activated");
		else if (this.duplicateTask != null)
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: in progress");
		else if (isBusy())
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: others are in progress");
		else if (this.scene == null)
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: no scene");
		else if (this.scene.hasRemoteUuid())
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: scene is existing");
		else if (CommonUtils.isEmpty(this.scene.thumbnailUrl))
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: no remote main image URI");
		else if (this.duplicateScene)
			TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate: it's duplicate");
		else
		{
			// The account brief may be null when no account is active; it is passed through as it
			// is.
			TLObjectBrief brief = getApp().getConnector().getBriefIfActive(false);
			CheckDuplicateCallback callback = new CheckDuplicateCallback(this);
			this.duplicateTask = getApp().getDataProvider().postByName(brief,
				this.scene.thumbnailUrl, callback);
		}

		updateProgress();
		updateErrorPane();
	}

	/**
	 * Parameters for the fragment.
	 */
	public static class Params implements Parcelable, LevelFilter
	{
		public String uuid;

		public static Params withUuid(String uuid)
		{
			Params params = new Params();
			params.uuid = uuid;
			return params;
		}

		public Params()
		{
			super();
		}

		@Override
		public String toString()
		{
			return "{" +
				"uuid[" + this.uuid + ']' +
				'}';
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;

			if (!(obj instanceof Params))
				return false;

			Params params = (Params)obj;
			// Two Params are equal when their uuids match as strings, and two null uuids count as
			// equal.
			return TextUtils.equals(this.uuid, params.uuid);
		}

		public void copyFrom(Params params)
		{
			// Copying from itself is a no-op, and a null source clears the uuid.
			if (params != this)
			{
				if (params == null)
					this.uuid = null;
				else
					this.uuid = params.uuid;
			}
		}

		@Override
		public boolean accepts(Logger logger)
		{
			return acceptsAtLevel(logger, 0);
		}

		@Override
		public boolean acceptsAtLevel(Logger logger, int minimum)
		{
			// The minimum level is not consulted; the only rule is a non-empty uuid, and the
			// reason is logged only when a logger is given.
			boolean valid = false;

			if (TextUtils.isEmpty(this.uuid))
			{
				if (logger != null)
					logger.debug("FragmentShareScene::Params::isValidWithOptions: no uuid: " + this);
			}
			else
				valid = true;

			return valid;
		}

		// Parcelable

		Params(Parcel in)
		{
			// Reads exactly the single string that writeToParcel writes, so both must change
			// together.
			this.uuid = in.readString();
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(this.uuid);
		}

		public static final Creator<Params> CREATOR = new ShareSceneParamsCreator();
	}
}
