package com.raldator.android.data.impl.sync;

import android.text.TextUtils;

import com.raldator.android.app.AppCounters;
import com.raldator.android.app.AppPreferences;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.LocalSceneSyncUploadTask;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

/** The upload queue state. */
class SyncPropertyQueueUpload extends SyncProperty 
implements AppPreferences.UploadOnWifiListener 
{
	/** The overall upload state. */
	private StateQueue state = StateQueue.IDLE;
	/** Are there unpaused scenes waiting while the queue is not running? */
	private boolean paused;
	/** The selected scene. */
	private TLObjectBrief brief;
	/** The upload configuration. */
	private SyncConfigData configuration;
	/** The current account. */
	private TLAAccount account;
	/** The task to manage. */
	private LocalSceneSyncUploadTask task;
	/** The owner context. */
	final SyncManagerImpl2 context;
	/** The buffer source shared with the upload tasks. */
	private final WeakByteBufferPool requestHolder = new WeakByteBufferPool();
	/**
	 * Creates to queue state object.
	 * @param context the context
	 */
	public SyncPropertyQueueUpload(SyncManagerImpl2 context) {
		this.context = context;
	}
	/**
	 * Recheck the queue state after a selection/config change.
	 * Scene flags: bit 1 marks a paused scene, bit 4 a wifi-only scene.
	 */
	@Override
	void recheck() {
		StateQueue n = StateQueue.IDLE;
		TLObjectBrief b = null;
		SyncConfigData c = null;
		TLAAccount a = null;
		
		// Before any selection is read, the flags assume a reset: a non-null stored brief,
		// configuration or account counts as changed when the context is not started.
		boolean bChanged = !CommonUtils.equalsNullSafe(brief, null);
		boolean cChanged = configuration != null;
		boolean aChanged = account != null;
		boolean pChanged = false;
		boolean paused2 = false;
		
		if (!context.isStarted()) {
			b = null;
			c = null;
			a = null;
			paused2 = false;
		} else {
			b = context.accountUser.getBrief();
			bChanged = !CommonUtils.equalsNullSafe(brief, b);
			
			if (b != null) {
				if (context.config.getSyncData() != null) {
					TLObjectBrief b2 = context.config.getUser();
					if (CommonUtils.equalsNullSafe(b, b2)) {
						c = context.config.getSyncData();
						cChanged = configuration != c;
						// Only a configuration read for the same scene as the current selection is
						// used; a config left from another selection keeps the queue idle.
						if (c != null && !c.uploadScenes.isEmpty()) {
							// is there any scene which is not paused?
							for (LocalScene ls : c.uploadScenes.values()) {
								synchronized (ls) {
									// paused scene? Skip.
									if ((ls.tagFlags & 1) != 0) {
										continue;
									}
									// Despite its name, paused2 is true when at least one scene is
									// NOT paused, so there is work waiting.
									paused2 = true;
									break;
								}
							}
							// we have waiting scenes, network and an account ready to use for the selection
							if (paused2
									&& context.network.getCachedState() != SyncManagerImpl.StateNetwork.NONE
									&& !context.networkPause.isPaused()
									&& context.tokenAccess.getAccount() != null
									&& CommonUtils.equalsNullSafe(b, context.tokenAccess.getScene())) {
								a = context.tokenAccess.getAccount();
								aChanged = account != a;
								if (a != null) {
									// without the setting, wifi is only required when all scenes are wifi-only
									boolean allWifiOnly = true;
									// When uploads are blocked by the setting, allWifiOnly stays
									// true and wifi becomes mandatory; otherwise one unpaused scene
									// without bit 4 lets the queue run on any network.
									if (!context.context.getApplication().getPrefs().isUploadOnWifi()) {
										for (LocalScene ls : c.uploadScenes.values()) {
											synchronized (ls) {
												// paused or wifi-only scene? Skip.
												if ((ls.tagFlags & (1 | 4)) != 0) {
													continue;
												}
											}
											allWifiOnly = false;
											break;
										}
									}
									
									// Example: two scenes flagged 4 and 0, on mobile data and with
									// the setting off, give allWifiOnly false, so the queue runs
									// and only the unflagged scene is picked below.
									if (!allWifiOnly || context.network.getCachedState() == SyncManagerImpl.StateNetwork.WIFI) {
										n = StateQueue.RUNNING;
									}
								}
							}
						}
					}
				}
			}
		}
		
		boolean cxl = false;
		// A live task with no reason to run is cancelled and reported as STOPPING until
		// onTaskCompleted clears task and calls recheck again.
		if (n != StateQueue.RUNNING) {
			if (task != null) {
				cxl = true;
				n = StateQueue.STOPPING;
			}
		} else {
			// A running task is cancelled when the selection or configuration object changed,
			// because it uploads a scene of the old set.
			cxl = (bChanged || cChanged) && task != null;
			
			if (task == null) {
				// s can stay null if every scene is skipped here, for example a wifi-only scene
				// while the network check above passed for another reason; the task is still
				// created with it.
				LocalScene s = null;
				for (LocalScene ls : c.uploadScenes.values()) {
					// skip paused scenes
					if ((ls.tagFlags & 1) != 0) {
						continue;
					}
					// skip wifi-only scenes
					if ((ls.tagFlags & 4) != 0) {
						if (context.network.getCachedState() != SyncManagerImpl.StateNetwork.WIFI) {
							continue;
						}
					}
					s = ls;
					break;
				}
				
				TLALogger.warn("SyncPropertyQueueUpload::recheck: scheduling task");
				
				LocalSceneSyncUploadTask t = new UploadTask(
						this,
						context.context.getDataProvider(), 
						context.host,
						requestHolder, 
						s, 
						a,
						context.context.getApplication().isDebugEnabled(),
						context.context.getApplication().getPrefs().getVideoQualityOrDefault(),
						context.context.getApplication().getPrefs().getVideoLengthLimitClamped() * 1000L,
						context.context.getApplication().getPrefs().getTagTextLengthMaxClamped()
				);
				// task is assigned after execute; completion is delivered through onPostExecute,
				// which sets task back to null.
				t.execute(SyncManagerImpl2.uploadExecutor, new Void[0]);
				task = t;
			}
			// While running, paused is reported false even though waiting scenes exist.
			paused2 = false;
		}
		
		// isAborted avoids cancelling the same task twice.
		if (cxl && !task.isAborted()) {
			task.cancel();
		}
		
		// pChanged must be computed before paused is overwritten below.
		pChanged = paused != paused2;
		
		if (state != n || pChanged || bChanged || cChanged || aChanged) {
			TLALogger.debug("SyncPropertyQueueUpload::recheck: new=" + n + " was=" + state 
					+ " pause=" + paused2 + " (was=" + paused + ")"
					+ " user.ch=" + bChanged
					+ " cfg.ch=" + cChanged
					+ " acc.ch=" + aChanged
			);
			state = n;
			paused = paused2;
			brief = b;
			configuration = c;
			account = a;
			
			if (pChanged) {
				// A flip of the paused flag discards the upload progress state before listeners
				// are told.
				context.config.refreshSceneUploads();
			}
			
			notifyDependents();
		}
	}
	/**
	 * Process the result of the UploadTask.
	 * @param scene the upload scene
	 * @param acc   the account in action
	 * @param result the result of the task
	 * @param excVal task exception state via value == null
	 * @param abort the task was stopped
	 * @param cancel the scheduled to cancel flag
	 */
	void onTaskCompleted(LocalScene scene, TLAAccount acc, int result, boolean excVal, boolean abort, boolean cancel) {
		TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: scene: " + CommonUtils.describe(scene)
				+ " res=" + Integer.toHexString(result)
				+ " exc=" + excVal
				+ " stopped=" + abort
				+ " sched.cancel=" + cancel
		);
		TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: scene: " + scene
				+ " res=" + Integer.toHexString(result)
				+ " exc=" + excVal
				+ " stopped=" + abort
				+ " sched.cancel=" + cancel
		);
		// Cleared first so the recheck at the end may schedule the next task.
		task = null;
		
		boolean retry = true;
		
		// report only for scenes of the current selection
		if (context.accountUser.getBrief() != null
			&& TextUtils.equals(scene.account, context.accountUser.getBrief().mUuidLocal)) {
			EngineReportAnalytics analytics = context.context.getApplication().getEngineReportAnalytics();
			if (analytics != null) {
				EngineReportAnalytics.EventRecord r = null;
				
				if (scene.state == LocalObject.State.REMOTE) {
					TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: analytics - completed with uploading: scene: " + CommonUtils.describe(scene)
							+ " res=" + Integer.toHexString(result)
							+ " exc=" + excVal
							+ " stopped=" + abort
							+ " sched.cancel=" + cancel
					);
					TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: analytics - completed with uploading: scene: " + scene
							+ " res=" + Integer.toHexString(result)
							+ " exc=" + excVal
							+ " stopped=" + abort
							+ " sched.cancel=" + cancel
					);
					r = new EngineReportAnalytics.EventRecord();
					r.event = EngineReportAnalytics.Event.SCENE_UPLOAD_SUCCEEDED;
					// Bytes rounded up to whole KiB, e.g. 1025 bytes gives (1025 + 1023) / 1024 =
					// 2.
					r.params.put("total size", (LocalSceneSyncUploadTask.sceneUploadBytes(scene) + 1024L - 1L) / 1024L);
					AppCounters counters = context.context.getApplication().getCounters();
					counters.incrementCntUploaded();
					counters.addUploadingTags(scene.getUploadingTags(true));
				} else if (scene.state == LocalObject.State.UPLOADING_FAILED) {
					TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: analytics - uploading failed: scene: " + CommonUtils.describe(scene)
							+ " res=" + Integer.toHexString(result)
							+ " exc=" + excVal
							+ " stopped=" + abort
							+ " sched.cancel=" + cancel
					);
					TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: analytics - uploading failed: scene: " + scene
							+ " res=" + Integer.toHexString(result)
							+ " exc=" + excVal
							+ " stopped=" + abort
							+ " sched.cancel=" + cancel
					);
					r = new EngineReportAnalytics.EventRecord();
					r.event = EngineReportAnalytics.Event.SCENE_UPLOAD_FAILED;
					r.params.put("reason", scene.getStringExtra("scene.stop.reason"));
				} else if (scene.state == LocalObject.State.UPLOADING 
						&& !cancel && !excVal 
						&& (scene.tagFlags & 1) != 0) {
					TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: analytics - uploading paused: scene: " + CommonUtils.describe(scene)
							+ " res=" + Integer.toHexString(result)
							+ " exc=" + excVal
							+ " stopped=" + abort
							+ " sched.cancel=" + cancel
					);
					TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: analytics - uploading paused: scene: " + scene
							+ " res=" + Integer.toHexString(result)
							+ " exc=" + excVal
							+ " stopped=" + abort
							+ " sched.cancel=" + cancel
					);
					r = new EngineReportAnalytics.EventRecord();
					r.event = EngineReportAnalytics.Event.SCENE_UPLOAD_PAUSED;
					r.params.put("reason", scene.getStringExtra("scene.stop.reason"));
					r.params.put("pause number", scene.getLongExtra("scene.pause.number"));
				}
				if (r != null) {
					context.setAnalyticsEventSceneParams(r, scene);
					analytics.reportRecord(r);
					if (r.event == EngineReportAnalytics.Event.SCENE_UPLOAD_SUCCEEDED && scene.getBooleanExtra("scene_exists")) {
						EngineReportAnalytics.EventRecord r2 = new EngineReportAnalytics.EventRecord();
						r2.event = EngineReportAnalytics.Event.SCENE_UPLOAD_EXISTING_SUCCEEDED;
						r2.params.putAll(r.params);
						analytics.reportRecord(r2);
					}
				}
			}
		}
		
		// The order matters: a scheduled cancel wins over abort, and both skip the retry marking.
		if (cancel) {
			TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: scheduled to cancel: scene: " + CommonUtils.describe(scene)
					+ " res=" + Integer.toHexString(result)
					+ " exc=" + excVal
			);
			TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: scheduled to cancel: scene: " + scene
					+ " res=" + Integer.toHexString(result)
					+ " exc=" + excVal
			);
			retry = false;
			context.config.removeUpstreamScene(scene.uuid, null, null);
		} else 
		if (abort) {
			TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: stopped: scene: " + CommonUtils.describe(scene)
					+ " res=" + Integer.toHexString(result)
					+ " exc=" + excVal
					+ " sched.cancel=" + cancel
			);
			TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: stopped: scene: " + scene
					+ " res=" + Integer.toHexString(result)
					+ " exc=" + excVal
					+ " sched.cancel=" + cancel
			);
			retry = false;
		} else if (scene.state != LocalObject.State.UPLOADING) {
			TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: completed with uploading: scene: " + CommonUtils.describe(scene)
					+ " res=" + Integer.toHexString(result)
					+ " exc=" + excVal
					+ " sched.cancel=" + cancel
			);
			TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: completed with uploading: scene: " + 
					scene
					+ " res=" + Integer.toHexString(result)
					+ " exc=" + excVal
					+ " sched.cancel=" + cancel
			);
			context.config.keepUpstreamScene(scene.uuid);
			context.context.getDataProvider().startSync();
		} else if (excVal) { 
			TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: failed due to exception: scene: " + CommonUtils.describe(scene)
					+ " res=" + Integer.toHexString(result)
			);
			TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: failed due to exception: scene: " + scene
					+ " res=" + Integer.toHexString(result)
			);
			
			// An exception pauses the scene only in memory, so recheck skips it instead of looping
			// on the same failure; resumeUpstreamScene clears the bit.
			if ((scene.tagFlags & 1) == 0) {
				TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: failed due to exception: scene: " + CommonUtils.describe(scene)
						+ " res=" + Integer.toHexString(result)
						+ " - set pause in-memory"
				);
				TLALogger.debugSensitive("SyncPropertyQueueUpload::onTaskCompleted: failed due to exception: scene: " + scene
						+ " res=" + Integer.toHexString(result)
						+ " - set pause in-memory"
				);
				scene.tagFlags |= 1;
			}
		} else if ((result & 8) != 0) {
			TLALogger.debug("SyncPropertyQueueUpload::onTaskCompleted: token became invalid");
			TLAAccount invalid = new TLAAccount(acc);
			invalid.state = TLAAccountState.TOKEN_INVALID;
			context.context.getApplication().getConnector().markTokensInvalid(invalid);
		}
		
		// Every outcome except cancel and abort refreshes the scene's upload status, including a
		// finished one.
		if (retry) {
			context.config.refreshSceneUpload(scene.uuid);
		}
		// recheck state, it may start a new task
		recheck();
	}
	/**
	 * Resume a stopped upstream operation on the given scene temporarily.
	 * @param brief the optional scene to resume
	 */
	public void resumeUpstreamScene(TLObjectBrief brief) {
		boolean needNotify = false;
		TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: scene: " 
				+ CommonUtils.describe(brief)
		);
		TLALogger.debugSensitive("SyncPropertyQueueUpload::resumeUpstreamScene: scene: " 
				+ brief
		);

		if (brief == null) {
			TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: no scene");
		} else 
			if (!CommonUtils.acceptsAtLevel(brief, TLALogger.getLogger(), 0)) {
				TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: invalid scene: "
						+ CommonUtils.describe(brief)
				);
				TLALogger.debugSensitive("SyncPropertyQueueUpload::resumeUpstreamScene: invalid scene: "
						+ brief
				);
		} else if (!context.isStarted()) {
			TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: not started");
		} else if (configuration == null) {
			TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: no configuration");
		} else {
			LocalScene scene = SyncConfigData.findScene(configuration.uploadScenes, brief.mUuidLocal, brief.mUuid, null);
	
			if (scene == null) {
				TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: scene not uploading: "
						+ CommonUtils.describe(brief)
				);
				TLALogger.debugSensitive("SyncPropertyQueueUpload::resumeUpstreamScene: scene not uploading: "
						+ brief
				);
			} else {
				// A scene that is being uploaded now is never unpaused here; only the pause gate
				// is woken.
				if (task != null && task.scene == scene) {
					// the task is still running, do nothing
					TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: scene is in progress now: "
							+ CommonUtils.describe(brief)
					);
					TLALogger.debugSensitive("SyncPropertyQueueUpload::resumeUpstreamScene: scene is in progress now: "
							+ brief
					);
				} else {
					synchronized (scene) {
						// The flag is read and cleared under the scene's lock, the same lock
						// recheck uses when reading tagFlags.
						if ((scene.tagFlags & 1) != 0) {
							TLALogger.debug("SyncPropertyQueueUpload::resumeUpstreamScene: unpause scene in-memory: "
									+ CommonUtils.describe(brief)
							);
							TLALogger.debugSensitive("SyncPropertyQueueUpload::resumeUpstreamScene: unpause scene in-memory: "
									+ brief
							);
							scene.tagFlags &= ~1;
							needNotify = true;
							
							EngineReportAnalytics analytics = context.context.getApplication().getEngineReportAnalytics();
							if (analytics != null) {
								long num = scene.getLongExtra("scene.pause.number");
								// Resume is reported only after at least one recorded pause.
								if (num > 0L) {
									EngineReportAnalytics.EventRecord r = new EngineReportAnalytics.EventRecord();
									r.event = EngineReportAnalytics.Event.SCENE_UPLOAD_RESUMED;
									r.params.put("reason", scene.getStringExtra("scene.stop.reason"));
									r.params.put("resume number", num);
									context.setAnalyticsEventSceneParams(r, scene);
									analytics.reportRecord(r);
								}
							}
						}
					}
				}
				
				context.networkPause.resume();
				if (needNotify) {
					// A running or stopping queue reconsiders scenes when its current task
					// completes, so only an idle queue is rechecked now.
					if (state == StateQueue.IDLE) {
						recheck();
					}
				}
			}
		}
	}
	/**
	 * Request the termination of the upstream operation.
	 * @param scene the scene to delete
	 * @return true if the scene is not being uploaded currently
	 */
	public boolean removeUpstreamScene(LocalScene scene) {
		boolean result = true;
		if (isUploading(scene)) {
			TLALogger.debug("SyncPropertyQueueUpload::removeUpstreamScene: schedule canceling scene currently being uploaded: "
					+ CommonUtils.describe(scene)
			);
			TLALogger.debugSensitive("SyncPropertyQueueUpload::removeUpstreamScene: schedule canceling scene currently being uploaded: "
					+ scene
			);
			// scheduleCancel only schedules the cancel; the scene is removed later through the cancel
			// branch of onTaskCompleted.
			task.scheduleCancel();
			result = false;
		}
		return result;
	}
	/**
	 * Is the given scene the currently uploaded scene?
	 * @param scene the scene
	 * @return true if so
	 */
	public boolean isUploading(LocalScene scene) {
		return scene != null 
				&& task != null 
				&& task.scene == scene;
	}
	/**
	 * Is the current upload has been scheduled to be cancelled.
	 * @param scene the scene
	 * @return true if so
	 */
	public boolean isCancelable(LocalScene scene) {
		return isUploading(scene) && task.isCancelled();
	}
	/** Rechecks the queue when the settings change. */
	@Override
	public void onUploadOnWifiChanged() {
		recheck();
	}
	/**
	 * @return the upload queue state
	 */
	public StateQueue getState() {
		return state;
	}
	/**
	 * @return the upload paused state.
	 */
	public boolean getPaused() {
		return paused;
	}
	
}
