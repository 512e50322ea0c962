/*
 * Lets the user pick a scene image from the gallery, take a photo, or open
 * FragmentFlickrPhotosSearch, and then hands the picked image to the scene editor. The state field
 * records which external request is outstanding: IDLE moves to GALLERY or CAMERA when an activity
 * is launched, and to GOT_URI once a result arrives. onActivityResult checks each result against
 * the state, stores uri and sourceType, and calls onGotImage, which starts EditSceneActivity with
 * those values plus contentExternal. All of these fields are saved in onSaveInstanceState and
 * restored in onCreate. If a result arrives while the fragment is not activated, state stays
 * GOT_URI and onActivate finishes the handoff.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.raldator.android.EditSceneActivity;
import com.raldator.android.R;
import com.raldator.android.RequestActivityCode;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.hints.HintHelper;
import com.raldator.common.root.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentCreateScene extends BaseFragment {
	
	/**
	 * The class-name prefix keeps these keys apart from other entries in the same Bundle.
	 */
	private static final String KEY_PREFIX = FragmentCreateScene.class.getName() + "#";
	private static final String KEY_STATE = KEY_PREFIX + "state";
    private static final String KEY_URI = KEY_PREFIX + "uri";
    private static final String KEY_SCR_TYPE = KEY_PREFIX + "scr_type";
	private static final String KEY_PATH_CAMERA = KEY_PREFIX + "path_camera"; 
	private static final String KEY_CONTENT_EXTERNAL = KEY_PREFIX + "content_external";

	/**
	 * Saved state stores the ordinal, so reordering these values would restore the wrong state.
	 */
	private static enum State { IDLE, GALLERY, CAMERA, GOT_URI }
	private State state;    
    private String uri;    
    private ContentSourceType sourceType = ContentSourceType.GALLERY;
    /**
     * Holds the absolute path of the file the camera was asked to write; it is cleared at the
     * start of every onActivityResult.
     */
    private String cameraPath;
    /**
     * Set from onActivate params and passed on to both the editor and the photo search; its
     * presence also shows the content_external view.
     */
    private ParamsContentExternal contentExternal;
    boolean hasCamera; 
    boolean flickrEnabled;
    
	private final FragmentHintHost listener = new CreateSceneHintOwner(this);
    private final HintHelper hintController = new HintHelper(listener);

    public FragmentCreateScene() {
        super(false);
    	setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle.
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasCamera = DeviceUtils.hasCamera(getAppContext());
		flickrEnabled = getApp().getPrefs().isShowFindImageButton();
		setSticky(true);
		actionBar.setTitleRes(R.string.screen_create_scene_title);

		state = State.IDLE;

		if (savedInstanceState!=null) {
			// State and ContentSourceType are rebuilt from saved ordinals, so both enums must keep
			// their order.
			state = State.values()[savedInstanceState.getInt(KEY_STATE)];
			uri = savedInstanceState.getString(KEY_URI);
			sourceType = ContentSourceType.values()[savedInstanceState.getInt(KEY_SCR_TYPE)];
			cameraPath = savedInstanceState.getString(KEY_PATH_CAMERA);
			contentExternal = (ParamsContentExternal)savedInstanceState.getParcelable(KEY_CONTENT_EXTERNAL);
		}
		TLALogger.debug("FragmentCreateScene::onCreate: st="+state+" has.c="+hasCamera+" uri["+uri+"]");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return registerView(inflater.inflate(R.layout.fragment_create_scene, container, false));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewUtils.setClickListenerCompat(galleryButton(), new CreateSceneFirstClickListener(this));
		
		Button button = cameraButton();        
		button.setEnabled(hasCamera);
		// With no camera, the button stays disabled and gets no listener, which matches the
		// hasCamera check in goCamera.
		if (hasCamera) ViewUtils.setClickListenerCompat(button, new CreateSceneSecondClickListener(this));
		
		button = flickrButton();
		View divider = findChildView(R.id.btn_camera_divider);
		// The flickr button and its divider are shown or hidden together, depending on the same
		// preference.
		button.setVisibility(flickrEnabled ? View.VISIBLE : View.GONE);
		divider.setVisibility(flickrEnabled ? View.VISIBLE : View.GONE);
		if (flickrEnabled) {
			ViewUtils.setClickListenerCompat(button, new CreateSceneClickListener(this));
		}
	}

	@Override
	public void onActivate(Class initialMainActivityClass, Object params) {
		super.onActivate(initialMainActivityClass, params);
		TLALogger.debug("FragmentCreateScene::onActivate: st="+state);
		// Completes a handoff that was deferred because the image arrived while the fragment was
		// not activated.
		if (state==State.GOT_URI) onGotImage();
		// Only params of this type replace contentExternal; any other params keep the value that
		// was restored or set earlier.
		if (params instanceof ParamsContentExternal) contentExternal = (ParamsContentExternal)params;
		contentExternalView().setVisibility(contentExternal!=null ? View.VISIBLE : View.GONE);
		hintController.requestShow();
	}

	@Override
	protected void onActivated() {
		hintController.requestShow();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_STATE, state.ordinal());
		outState.putString(KEY_URI, uri);
		// A null sourceType is saved as ordinal 0.
		outState.putInt(KEY_SCR_TYPE, sourceType!=null ? sourceType.ordinal() : 0);
		outState.putString(KEY_PATH_CAMERA, cameraPath);
		outState.putParcelable(KEY_CONTENT_EXTERNAL, contentExternal);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
		// The path is copied and the field cleared so that every result, including gallery and
		// unrelated request codes, drops the pending camera path.
		final String fCamPath = cameraPath;
		cameraPath = null;
		boolean consumed = false;
		// Request codes are RequestActivityCode ordinals, matching the codes used in goGallery and
		// goCamera.
		if (requestCode==RequestActivityCode.GALLERY.ordinal()) {
    		TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - gallery - req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
    		consumed = true;
			if (resultCode!=Activity.RESULT_OK) {
	    		TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - gallery - failed -  req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
			} else if (state != State.GALLERY) {
				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - gallery - unexpected gallery -  req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
    		} else if (data==null) {
	    		TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - gallery - no data -  req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
    		} else {
    			Uri uri = data.getData();
    			if (uri==null) {
    				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - gallery - no uri -  req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
    			} else {
    				this.uri = uri.toString();
    				sourceType = ContentSourceType.GALLERY;
    				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - gallery - uri["+uri+"]");
    				onGotImage();
    			}
    		}
    	} else if (requestCode==RequestActivityCode.CAMERA.ordinal()) {
    		TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
    		consumed = true;
			if (resultCode!=Activity.RESULT_OK) {
	    		TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - failed -  req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
			} else if (state != State.CAMERA) {
				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - unexpected camera -  req="+requestCode+" res="+resultCode+" i="+data+" i.extars="+DeviceUtils.describeExtras(data));
    		} else if (TextUtils.isEmpty(fCamPath)) {
    			TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - no path");
    		} else {
    			File file = new File(fCamPath);
    			if (!file.exists()) {
    				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - file not exist ["+fCamPath+"]");
    			} else {
					Uri uri = Uri.fromFile(file);
    				this.uri = uri.toString();
    				sourceType = ContentSourceType.CAMERA;
    				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - uri["+this.uri+"]");
    				try {
						// Asks the media scanner to index the new photo; if the broadcast fails,
						// this is only logged and the image is still used.
						Intent fileImageScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
						fileImageScanIntent.setData(uri);
						getAppContext().sendBroadcast(fileImageScanIntent);
	    			} catch (Exception e) {
	    				TLALogger.debug("FragmentCreateScene::onActivityResult: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - camera - uri["+ this.uri +"]- scheduling media scanning failed");
	    			}
    				onGotImage();
    			}
    		}
    	}
		// When a camera path was pending, a zero-length file is deleted, for example one left by a
		// cancelled capture; non-empty files are kept.
		try {
			if (!CommonUtils.isEmpty(fCamPath)) {
	       		File file = new File(fCamPath);
	    		if (file.exists() && file.length()<=0) file.delete();
			}
		} catch (Throwable t) {
			TLALogger.warn("FragmentCreateScene::onActivityResult: file cleaning up failed", t);
		}
		// Only request codes other than GALLERY and CAMERA reach the superclass.
		if (!consumed) super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
		EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
		if (analytics!=null) {
			EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
			record.event = EngineReportAnalytics.Event.SCENE_CREATE_CHOOSING_IMAGE_CANCELED;
			// Going back reports a cancelled image choice, with share set to YES when external
			// content was passed in.
			record.params.put("share", contentExternal!=null ? EngineReportAnalytics.BooleanYesNo.YES : EngineReportAnalytics.BooleanYesNo.NO);
			analytics.reportRecord(record);
		}
		return super.handleGoBack(source);
	}
	
	@Override
	protected void stopAllTasks() {
		hintController.stop();
		super.stopAllTasks();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// UI.
	
	final Button galleryButton() {
		return (Button)findChildView(R.id.btn_gallery);
	}

	final Button cameraButton() {
		return (Button)findChildView(R.id.btn_camera);
	}
	
	final Button flickrButton() {
		return (Button)findChildView(R.id.btn_flickr);
	}

	private View contentExternalView() {
		return findChildView(R.id.content_external);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Action.

	final void goGallery() {
		TLALogger.debug("FragmentCreateScene::goGallery: st="+state+" has.c="+hasCamera+" ac="+isActivated());
		// Taps are ignored until the fragment is activated, and the same check is made in
		// goCamera.
		if (!isActivated()) {
			TLALogger.debug("FragmentCreateScene::goGallery: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - not in activated state");
			return;
		}
		// A state other than IDLE is only logged; the request still proceeds.
		if (state!=State.IDLE) {
			TLALogger.debug("FragmentCreateScene::goGallery: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - not in idle state");
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent chooserIntent = Intent.createChooser(intent, null);
		try {
			startActivityForResult(chooserIntent, RequestActivityCode.GALLERY.ordinal());
		} catch (Exception e) {
			TLALogger.warn("FragmentCreateScene::goGallery: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - startActivityForResult failed", e);
			return;
		}
		// State changes only after a successful launch, so a failed launch leaves the previous
		// state.
		state = State.GALLERY;
		TLALogger.debug("FragmentCreateScene::goGallery: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - requested gallery");
	}

	@SuppressLint("SimpleDateFormat")
	final void goCamera() {
		TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated());
		if (!isActivated()) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - not in activated state");
			return;
		}
		if (state!=State.IDLE) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - not in idle state");
		}
		if (!hasCamera) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - no camera");
			return;
		}
		if (!DeviceUtils.isStorageAvailable(true)) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - no writable storage");
			Toast.makeText(getAppContext(), "No writable storage mounted!", Toast.LENGTH_LONG).show();
			return;
		}
		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (mediaStorageDir==null) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - getExternalStoragePublicDirectory returned null");
			return;
		}
		// Photos go into a SceneImages folder under the public Pictures directory, which is
		// created if it does not exist.
		mediaStorageDir = new File(mediaStorageDir, "SceneImages");
        if (!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
    	File image;
    	try {
			// createTempFile adds a unique part between the Image_ timestamp prefix and the .jpg
			// suffix, so two photos taken in the same second do not collide.
			image = File.createTempFile("Image_" + timeStamp, ".jpg", mediaStorageDir);
		} catch (Exception e) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - createTempFile failed");
			return;
		}
    	if (image==null) {
			TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - createTempFile returned null");
    		return;
    	}
    	cameraPath = image.getAbsolutePath();
		TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - filename["+cameraPath+"]");
    	Intent intent = new Intent();
    	intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
		try {
			startActivityForResult(intent, RequestActivityCode.CAMERA.ordinal());
		} catch (Exception e) {
			TLALogger.warn("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - startActivityForResult failed", e);
			return;
		}
		state = State.CAMERA;
		TLALogger.debug("FragmentCreateScene::goCamera: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - requested camera");
	}

	private void onGotImage() {
		TLALogger.debug("FragmentCreateScene::onGotImage: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" uri["+uri+"] src.t="+sourceType);
		// GOT_URI is set before the activation check so that onActivate can resume this step
		// later.
		state = State.GOT_URI;
		if (!isActivated()) {
			TLALogger.debug("FragmentCreateScene::onGotImage: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - not in activated state");
			return;
		}
		if (TextUtils.isEmpty(uri)) {
			TLALogger.debug("FragmentCreateScene::onGotImage: st="+state+" has.c="+hasCamera+" ac="+isActivated()+" - no uri");
			state = State.IDLE;
			return;
		}
		// State returns to IDLE before the editor starts, so that coming back here allows a new
		// pick.
		state = State.IDLE;
		FragmentEditScene.Params params = FragmentEditScene.Params.ofImage(uri, sourceType);
		params.externalContent = contentExternal;
		// A null result from start means the editor was not shown; this is only logged.
		boolean shown = EditSceneActivity.start(this, params, FragmentNavigator.TransitionAnimation.DRAWER_LEFT_SLIDE_OUT_LEFT_30) != null;
		TLALogger.debug("FragmentCreateScene::onGotImage: shown="+shown);
	}
	
	final void goFlickr() {
		// The photo search opens with a null query and carries contentExternal forward.
		FragmentFlickrPhotosSearch.Params params = FragmentFlickrPhotosSearch.Params.of((String)null);
		params.content = contentExternal;
		getAppActivity().getNavigator().go(FragmentFlickrPhotosSearch.class, 0, params, null);
	}
}
