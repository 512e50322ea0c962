/*
 * Holds the state shared by the viewers of one object: its brief, the object itself, its source
 * type and the attribute set that drives the menu. updateObjectAttrs derives the attributes from
 * the object, or from a remote response, and the current user. The user's touch state is loaded
 * with scheduleGetTouchData and changed with scheduleSetTouchData, both through the data
 * provider's hideObject, and setTouchData feeds the result back into the attributes and a local
 * touch count. Subclasses decide when their view is ready, redraw after each load attempt, and
 * show the image handed to setObject. The state survives re-creation through the Bundle given to
 * the constructor and saveInstanceState.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.raldator.android.R;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLApiRequestGenericObjectTouchBase;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.util.EnumSet;

/**
 * Base of the viewers of one server object (a scene or a video): it keeps the object, the
 * attributes that say what the user may do with it, and the user's touch state, loaded and set
 * through the data provider.
 */
public abstract class HelperViewObjectGenericViewerBase extends ViewAttacher {

	/**
	 * Callbacks through which the viewer reaches its host: the application, the host's activation
	 * state, notifications when attributes or the object change, and actions for opening or
	 * playing content.
	 */
	public interface ViewHost {
		TLAApplication getApplication();

		boolean isActivated();

		/** True while the host shows its own progress, so the viewer shows no error. */
		boolean handleTouch(boolean proceed);

		/** The viewer's loading state changed. */
		void dismiss();

		void onAttrsChanged();

		void onObjectChanged();

		void showUri(String uri);

		void playYouTubeVideo(String videoId);

		void playVideoStream(String uri);

		void openObjectView(String uri, boolean withThumbnail, String thumbnailUri, ViewContentImage view);

		void onDone();

		void setLoading(boolean busy);
	}

	/**
	 * Flags derived in updateObjectAttrs and applyTouchAttrs. CANNOT_REMIX_BACKEND is never added
	 * here, but it survives each recompute.
	 */
	public enum ObjectAttr {
		CAN_TOUCH,
		SHOW_TOUCH_BACKEND,
		SHOW_UNTOUCH_BACKEND,
		CAN_ADD_TO_CHANNEL,
		CAN_EDIT,
		CAN_DELETE,
		CAN_REMIX,
		SHOW_REMIX,
		CANNOT_REMIX_BACKEND,
		DELETED,
		PRIVATE,
		OTHER,
	}

	private static final String KEY_PREFIX = HelperViewObjectGenericViewerBase.class.getName() + "#";
	private static final String KEY_BRIEF = KEY_PREFIX + "brief";
	private static final String KEY_OBJECT = KEY_PREFIX + "object";
	private static final String KEY_SOURCE_TYPE = KEY_PREFIX + "source_type";

	/**
	 * The hex of hashCode() tells instances apart in the debug logs.
	 */
	protected final String instanceId = Integer.toHexString(hashCode());

	private final ViewHost viewHost;
	private final TLObjectType objectType;
	/** The attributes this viewer may ever show; null allows all. */
	private final EnumSet<ObjectAttr> allowedAttrs;
	protected final CustomViewChromeClient chromeClient;
	protected final ErrorPaneView callbackSlot = new ErrorPaneView();

	protected TLObjectBrief objectBrief;
	protected TLObjectGeneric object;
	protected ObjectGenericSourceType sourceType;
	protected final EnumSet<ObjectAttr> attrs = EnumSet.noneOf(ObjectAttr.class);

	/**
	 * touchRequest and setRequest are the in-flight load and set; cancelTouchRequests runs them
	 * and drops them. A non-null touchResult blocks any further load.
	 */
	Action touchRequest;
	TLRequestCompletion touchResult;
	Action setRequest;
	private TLApiRequestGenericObjectTouchBase.Response touchState;
	/**
	 * Starts at the object's index and moves by one for each state change the user's own request
	 * causes.
	 */
	private int touchCount;

	public HelperViewObjectGenericViewerBase(ViewHost host, TLObjectType objectType, EnumSet<ObjectAttr> allowedAttrs, CustomViewChromeClient chromeClient, Bundle state) {
		this.viewHost = host;
		this.objectType = objectType;
		this.allowedAttrs = allowedAttrs;
		this.chromeClient = chromeClient;

		if (state != null) {
			objectBrief = (TLObjectBrief) state.getSerializable(KEY_BRIEF);
			object = (TLObjectGeneric) state.getSerializable(KEY_OBJECT);
			sourceType = (ObjectGenericSourceType) state.getSerializable(KEY_SOURCE_TYPE);
			// The count is reset to the object's index, so after a restore getStatusChange()
			// reports 0.
			if (object != null) {
				touchCount = object.getIndex();
			}
			if (objectBrief != null) {
				// The attributes are rebuilt from the restored object without notifying the host.
				updateObjectAttrs(false, null);
			}
		}
	}

	public void saveInstanceState(Bundle outState) {
		outState.putSerializable(KEY_BRIEF, objectBrief);
		outState.putSerializable(KEY_OBJECT, object);
		outState.putSerializable(KEY_SOURCE_TYPE, sourceType);
	}

	public TLObjectBrief getObjectBrief() {
		return objectBrief;
	}

	public ObjectGenericSourceType getSourceType() {
		return sourceType;
	}

	public EnumSet<ObjectAttr> getAttrs() {
		return attrs;
	}

	/** The change the user's own touches made here bring to the object's touch count (-1, 0 or 1). */
	public int getStatusChange() {
		// For example, an index of 5 with a count of 6 after the user touches the object gives +1.
		return object != null ? touchCount - object.getIndex() : 0;
	}

	/**
	 * Shows another object: what was derived from the old one is cleared first. The brief comes
	 * from the object when none is given; the image, if any, is what the caller already has.
	 */
	public void setObject(TLObjectBrief brief, TLObjectGeneric newObject, ObjectGenericSourceType newSourceType, Bitmap image) {
		if (brief == null && newObject != null) {
			brief = newObject.getBrief();
		}
		// The object is compared by identity and the brief by value. If nothing changed, no
		// attributes are cleared and no image is shown.
		if (object == newObject && sourceType == newSourceType && CommonUtils.equalsNullSafe(objectBrief, brief)) {
			return;
		}

		// clearAttrs runs while the old object is still set. The touch state is not reset here;
		// clearTouchState does that.
		clearAttrs();
		objectBrief = brief;
		object = newObject;
		sourceType = newSourceType;
		touchCount = newObject != null ? newObject.getIndex() : 0;

		showBitmap(image);
	}

	/** Activation: failures of the network are forgotten so the touch data is tried again. */
	public void activate() {
		// Only network errors are retried. Any other stored result still blocks reloading until
		// clearTouchState.
		if (touchResult == TLRequestCompletion.ERROR_NETWORK) {
			touchResult = null;
		}
	}

	/** The host resumed. */
	public void resume() {
	}

	/** The host paused. */
	public void pause() {
	}

	public void cancelRequests() {
		cancelTouchRequests();
	}

	private void cancelTouchRequests() {
		if (touchRequest != null) {
			// Running the stored Action is how a request is cancelled; the field is then cleared
			// so a new request can start.
			touchRequest.run();
			touchRequest = null;
		}
		if (setRequest != null) {
			setRequest.run();
			setRequest = null;
		}
	}

	/** Shows the menu items for what the attributes allow. */
	public void prepareMenu(Menu menu) {
		// Share and add-to-channel both follow CAN_ADD_TO_CHANNEL. Remix is shown for SHOW_REMIX
		// but enabled only with CAN_REMIX and without CANNOT_REMIX_BACKEND.
		setMenuItemVisible(menu, R.id.menu_share, attrs.contains(ObjectAttr.CAN_ADD_TO_CHANNEL));
		setMenuItemVisible(menu, R.id.menu_addtochannel, attrs.contains(ObjectAttr.CAN_ADD_TO_CHANNEL));
		setMenuItemVisible(menu, R.id.menu_edit_object, attrs.contains(ObjectAttr.CAN_EDIT));
		setMenuItemVisible(menu, R.id.menu_delete, attrs.contains(ObjectAttr.CAN_DELETE));
		setMenuItemVisible(menu, R.id.menu_remix_scene, attrs.contains(ObjectAttr.SHOW_REMIX));
		MenuItem remix = menu.findItem(R.id.menu_remix_scene);
		if (remix != null) {
			remix.setEnabled(attrs.contains(ObjectAttr.CAN_REMIX) && !attrs.contains(ObjectAttr.CANNOT_REMIX_BACKEND));
		}
	}

	private static void setMenuItemVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	/**
	 * Works out the attributes from the object, or from the object of a remote response when one
	 * is given. The touch state and the remix check of the backend are kept. With notify the host
	 * hears of a change.
	 */
	protected final void updateObjectAttrs(boolean notify, Response response) {
		TLObjectGeneric obj = object;
		TLApiCodeGetObject code = null;
		// An object in a complete response replaces the local one only for this computation; the
		// object field is left unchanged.
		Response remote = Response.castTo(TLApiObjectGenericResponse.class, response);
		if (Response.isComplete(remote)) {
			TLApiObjectGenericResponse payload = (TLApiObjectGenericResponse) remote.payload;
			code = payload.mCode;
			if (payload.mObj != null) {
				obj = payload.mObj;
			}
		}
		// A placeholder counts as no object, so only DELETED, PRIVATE or OTHER can result.
		if (obj != null && obj.isPlaceholder()) {
			obj = null;
		}

		// The old set is copied before it is rebuilt, so a change can be detected at the end.
		EnumSet<ObjectAttr> old = EnumSet.copyOf(attrs);
		attrs.retainAll(EnumSet.of(ObjectAttr.CANNOT_REMIX_BACKEND));

		TLObjectBrief brief = getObjectBrief();
		TLObjectBrief user = viewHost.getApplication().getConnector().getBriefIfActive(false);
		// Logged in means an active user whose target equals the brief's target.
		boolean loggedIn = user != null && brief != null && user.mTarget == brief.mTarget;
		boolean own = obj != null && obj.getOwner() != null && CommonUtils.matchesItem(obj.getOwner().mBrief, user, 8);
		TLObjectVisibility visibility = obj != null ? obj.getVisibility() : null;

		if (code == TLApiCodeGetObject.NOT_FOUND || visibility == TLObjectVisibility.TATAKEDOWN) {
			attrs.add(ObjectAttr.DELETED);
		}
		if (code == TLApiCodeGetObject.ACCESS_DENIED || visibility == TLObjectVisibility.PRIVATE) {
			attrs.add(ObjectAttr.PRIVATE);
		}
		if (!own) {
			attrs.add(ObjectAttr.OTHER);
		}
		// For example, a logged-in non-owner viewing a PUBLIC object gets OTHER,
		// CAN_ADD_TO_CHANNEL, SHOW_REMIX and CAN_REMIX, plus CAN_TOUCH when toApi supports the
		// object type.
		if (obj != null && !attrs.contains(ObjectAttr.DELETED)) {
			boolean listed = visibility == TLObjectVisibility.PUBLIC || visibility == TLObjectVisibility.UNLISTED;
			if (loggedIn && TLApiRequestGenericObjectTouchBase.toApi(objectType) != null) {
				attrs.add(ObjectAttr.CAN_TOUCH);
			}
			if (loggedIn && listed) {
				attrs.add(ObjectAttr.CAN_ADD_TO_CHANNEL);
			}
			if (own) {
				attrs.add(ObjectAttr.CAN_EDIT);
				attrs.add(ObjectAttr.CAN_DELETE);
			}
			if (loggedIn) {
				attrs.add(ObjectAttr.SHOW_REMIX);
				if (own || listed) {
					attrs.add(ObjectAttr.CAN_REMIX);
				}
			}
		}
		if (allowedAttrs != null) {
			// The allowed set is applied last, so a viewer never shows an attribute it does not
			// allow, whatever the object says.
			attrs.retainAll(allowedAttrs);
		}
		// The touch flags are reapplied because retainAll above removed them.
		applyTouchAttrs();

		if (notify && !old.equals(attrs)) {
			viewHost.onAttrsChanged();
		}
	}

	/** Shows the touch or the untouch choice for the backend's touch state; true if changed. */
	private boolean applyTouchAttrs() {
		boolean touch = false;
		boolean untouch = false;
		if (attrs.contains(ObjectAttr.CAN_TOUCH) && touchState != null) {
			touch = touchState == TLApiRequestGenericObjectTouchBase.Response.NOT_TOUCHED;
			untouch = touchState == TLApiRequestGenericObjectTouchBase.Response.TOUCHED;
		}
		// The change is measured before the flags are reset. Without CAN_TOUCH, or with no known
		// state, both flags are cleared; for example, CAN_TOUCH with state TOUCHED leaves only
		// SHOW_UNTOUCH_BACKEND.
		boolean changed = touch != attrs.contains(ObjectAttr.SHOW_TOUCH_BACKEND) || untouch != attrs.contains(ObjectAttr.SHOW_UNTOUCH_BACKEND);
		attrs.remove(ObjectAttr.SHOW_TOUCH_BACKEND);
		attrs.remove(ObjectAttr.SHOW_UNTOUCH_BACKEND);
		if (touch) {
			attrs.add(ObjectAttr.SHOW_TOUCH_BACKEND);
		}
		if (untouch) {
			attrs.add(ObjectAttr.SHOW_UNTOUCH_BACKEND);
		}
		return changed;
	}

	/**
	 * Loads the user's touch state once per object, when the subclass's view is ready; then lets
	 * the subclass update its view.
	 */
	public final void scheduleGetTouchData() {
		if (!viewHost.isActivated()) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleGettingTouchData: [" + instanceId + "] not activated");
		} else if (objectBrief == null) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleGettingTouchData: [" + instanceId + "] no brief");
		} else if (!attrs.contains(ObjectAttr.CAN_TOUCH)) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleGettingTouchData: [" + instanceId + "] cannot touch");
		} else if (touchRequest != null) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleGettingTouchData: [" + instanceId + "] in progress");
		} else if (touchResult != null) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleGettingTouchData: [" + instanceId + "] tried=" + touchResult);
		} else if (isViewReady()) {
			// An immediate response is applied at once as a load, not as a set.
			LoadResult result = viewHost.getApplication().getDataProvider().hideObject(objectBrief, new TouchDataCallback(this), false);
			setTouchData(result.response, false);
			touchRequest = result.request;
			if (touchRequest == null) {
				// A null request means no load is pending: SUCCESS if a state arrived, otherwise
				// ERROR_INTERNAL, which blocks further loads until clearTouchState.
				touchResult = touchState != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
			}
		}

		// updateView runs on every call, even when a guard above skipped the load.
		updateView();
	}

	/** Touches the object for the user, or takes the touch back. */
	public final void scheduleSetTouchData(boolean touch) {
		if (!viewHost.isActivated()) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleSettingTouchData: [" + instanceId + "] not activated");
		} else if (objectBrief == null) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleSettingTouchData: [" + instanceId + "] no brief");
		} else if (!attrs.contains(ObjectAttr.CAN_TOUCH)) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleSettingTouchData: [" + instanceId + "] cannot touch");
		} else if (setRequest != null) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleSettingTouchData: [" + instanceId + "] in progress");
		} else {
			setRequest = viewHost.getApplication().getDataProvider().hideObject(objectBrief, touch, new SettingTouchDataCallback(this));
			// When the request does not start, only a log line is written and no state changes.
			if (setRequest == null) {
				TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleSettingTouchData: [" + instanceId + "] not started");
			}
		}
	}

	/**
	 * Takes the backend's touch state. A state that the user's own request changed moves the
	 * touch count by one.
	 */
	final void setTouchData(Response response, boolean set) {
		Response data = Response.castTo(TLApiRequestGenericObjectTouchBase.Response.class, response);
		if (!Response.isComplete(data)) {
			TLALogger.debug("HelperViewObjectGenericViewerBase::setTouchData: [" + instanceId + "] no data");
			return;
		}

		TLApiRequestGenericObjectTouchBase.Response state = (TLApiRequestGenericObjectTouchBase.Response) data.payload;
		// The count moves only for a set that changes an already-known state. For example,
		// NOT_TOUCHED to TOUCHED adds 1; if the state was never loaded, the count stays the same.
		if (set && touchState != null && state != touchState) {
			touchCount += state == TLApiRequestGenericObjectTouchBase.Response.TOUCHED ? 1 : -1;
		}
		touchState = state;

		// A set always notifies the host, so a count change is reported even when the flags are
		// unchanged.
		if (applyTouchAttrs() || set) {
			viewHost.onAttrsChanged();
		}
	}

	protected final void clearTouchState() {
		cancelTouchRequests();
		touchResult = null;
		touchState = null;
		// The host is not notified here, and the next scheduleGetTouchData loads the state again.
		applyTouchAttrs();
	}

	/** The object changes: subclasses drop what they derived from it, then call this. */
	protected void clearAttrs() {
		// Subclasses may override this to drop their own derived data, but must still call it so
		// the set is emptied.
		attrs.clear();
	}

	/** False while the subclass is not ready for the touch data. */
	protected abstract boolean isViewReady();

	/** The last step of loading: the subclass brings its view up to date. */
	protected abstract void updateView();

	/** A new object was set; the image is the one the caller had for it, or null. */
	protected abstract void showBitmap(Bitmap image);
}
