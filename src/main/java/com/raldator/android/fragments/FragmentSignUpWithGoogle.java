/*
 * Drives sign-up through a Google account. A Params value (API target, account, display name)
 * arrives through onActivate or the saved state and prefills the username and email fields. On
 * sign-up, Params and the form data collected by the base class are passed to GoogleLogin.start.
 * The GoogleLogin instance is built in onCreate from the saved bundle, connected in onStart and
 * disconnected in onStop, and it sees activity results before the base class does. Its running
 * state is what isInProgress reports to the base class.
 */
package com.raldator.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.EditText;

import com.raldator.android.R;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.social.google.GoogleLogin;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class FragmentSignUpWithGoogle extends FragmentSignUpBase {
    /**
     * Prefixing state keys with the class name keeps them apart from keys that other fragments
     * write into the same bundle.
     */
    private static final String stateKeyPrefix = FragmentSignUpWithGoogle.class.getName() + "#";
    private static final String paramsKey = stateKeyPrefix + "params";

    public FragmentSignUpWithGoogle() {
		super(TLAAccountType.GOOGLE, 0, R.string.progress_logging_in_google, "google");
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitleRes(R.string.screen_signup_google_title);

    	// Params comes back from the bundle when one was saved. Otherwise, or if nothing was
    	// stored under the key, a fresh empty Params is created. After onCreate, params is
    	// therefore never null, which setParams relies on when it calls copyFrom.
    	if (null != savedInstanceState)
    		params = savedInstanceState.getParcelable(paramsKey);

        if (null == params) {
        	params = new Params();
        }

        // GoogleLogin receives the same bundle that saveState writes into in onSaveInstanceState,
        // so the two calls must stay paired.
        googleLogin = new GoogleLogin(loginListener, savedInstanceState);

        TLALogger.debug("FragmentSignUpWithGoogle::onCreate: params: " + CommonUtils.describe(params) + " g:"+ CommonUtils.describe(googleLogin));
		// describe() shows only the target, while toString() also includes the account and name,
		// so only the sensitive log line carries them.
		TLALogger.debugSensitive("FragmentSignUpWithGoogle::onCreate: params: " + params + " g: " + googleLogin);
    }

    @Override
    public void onStart() {
    	TLALogger.debug("FragmentSignUpWithGoogle::onStart:");

    	super.onStart();

    	// The client is connected only after the base start has run.
    	googleLogin.connect();
    }

    @Override
    public void onActivate(Class fromScreen, Object data) {
        super.onActivate(fromScreen, data);

        // Only Params payloads replace the current values; other data passed in is ignored here.
        if (data instanceof Params)
        	setParams((Params) data);

        syncSendStats();

        googleLogin.onActivate();

    	showProgressOrDismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(paramsKey, params);

		googleLogin.saveState(outState);
    }

    @Override
    public void onStop() {
    	TLALogger.debug("FragmentSignUpWithGoogle::onStop:");

    	// The Google client is disconnected before the base stop runs, mirroring onStart, where
    	// connect follows the base start.
    	googleLogin.disconnect();

    	super.onStop();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	TLALogger.debug("FragmentSignUpWithGoogle::onActivityResult: ac=" + isActivated() + " req=" + requestCode + " res=" + resultCode + " i=" + data + " i.extars=" + DeviceUtils.describeExtras(data));

    	// GoogleLogin gets the result first. Only results it does not claim reach the base class.
    	boolean resultHandled = googleLogin.onActivityResult(requestCode, resultCode, data);

    	if (!resultHandled)
        	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created during field initialisation, so it already exists when onCreate hands it to the
     * GoogleLogin constructor.
     */
    private final GoogleLogin.GoogleLoginHost loginListener = new GoogleLoginHost(this);

	private GoogleLogin googleLogin;
	private Params params;

    private void setParams(Params p) {
    	// Params that fail the validity check are dropped, and the current values and fields are
    	// left untouched.
    	if (!CommonUtils.acceptsAtLevel(p, TLALogger.getLogger(), 0)) {
    		TLALogger.debug("FragmentSignUpWithGoogle::setParams: invalid value");
    		return;
    	}

		// Equal values return early, so a running login is not stopped and any edits the user made
		// to the fields are kept.
		if (CommonUtils.equalsNullSafe(params, p)) {
    		TLALogger.debug("FragmentSignUpWithGoogle::setParams: no change");
		} else {
			TLALogger.debug("FragmentSignUpWithGoogle::setParams: new[" + CommonUtils.describe(p) + "]");
			TLALogger.debugSensitive("FragmentSignUpWithGoogle::setParams: new[" + p + "]");

			// The values are copied into the existing object rather than swapping the reference,
			// so params stays the same non-null instance.
			params.copyFrom(p);

	    	// Any login started for the previous account is stopped before the fields change.
	    	googleLogin.stop();

	        EditText v = getUsernameView();

	        v.setText(params.name);

	        // Moves the cursor to the end of the prefilled text.
	        v.setSelection(v.length());

	        v = getEmailView();

	        v.setText(params.account);

	        v.setSelection(v.length());
		}
    }

	@Override
	protected void onSignUp() {
    	TLALogger.debug("FragmentSignUpWithGoogle::tryLogin: p:" + CommonUtils.describe(params) + " mcc=" +
    			getResources().getConfiguration().mcc);
		TLALogger.debugSensitive("FragmentSignUpWithGoogle::tryLogin: p:" + params + " mcc=" +
    			getResources().getConfiguration().mcc);

    	if (null == params) {
    		TLALogger.debug("FragmentSignUpWithGoogle::tryLogin: no parameters");
    	} else {
    		SignUpInfo info = collectSignupInfo();

    		if (null == info) {
    			TLALogger.debug("FragmentSignUpWithGoogle::tryLogin: no valid info");
    		} else {
    			// The lowest bit of the base class's flags is passed on as a boolean.
    			googleLogin.start(params.target, params.account, info.username, info.password, 0 != (flags & 1),
    					info.inviteCode, info.userRole, info.sendStats);
    		}
    	}

    	// Runs on every path, so the progress display matches whether start actually left
    	// GoogleLogin running.
    	showProgressOrDismiss();
    }

    @Override
    protected boolean isInProgress() { return googleLogin.isRunning(); }

    @Override
    protected boolean hasPendingWork() {
    	// The answer comes from calling stop() on the login, so asking this also stops it.
    	return googleLogin.stop();
    }

	@Override
	protected void onStopSignUp() {
    	googleLogin.stopAllTasks();
    }

	/**
	 * Holds the sign-up target, account and name. It is parcelable so it can live in instance
	 * state and in parcels, and its describe() leaves out the account and name for non-sensitive
	 * logs.
	 */
	public static class Params implements Parcelable, LevelFilter, Describable {

    	public static Params create(TLApiTarget target, String account, String name) {
    		Params i = new Params();

    		i.target = target;
    		i.account = account;
    		i.name = name;

			return i;
    	}

    	/**
    	 * Instances come from create, from the parcel constructor, or from the enclosing
    	 * fragment's onCreate.
    	 */
    	private Params() {}

		public TLApiTarget target;
    	public String account;
    	public String name;

    	@Override
        public String toString() {
    		return "{t:" + target + ", acc[" + account + "], name[" + name + "]}";
    	}

    	@Override
        public String describe() {
    		return "{t:" + target + "}";
    	}

    	/**
    	 * The target is compared by reference, and the strings with TextUtils.equals, which counts
    	 * two nulls as equal.
    	 */
    	@Override
        public boolean equals(Object o) {
            boolean result = true;

            if (this == o) {}
            else if (!(o instanceof Params)) result = false;
            else {
            	Params rhs = (Params) o;

            	if (target != rhs.target) result = false;
            	else if (!TextUtils.equals(account, rhs.account)) result = false;
            	else if (!TextUtils.equals(name, rhs.name)) result = false;
            }

            return result;
        }

    	/**
    	 * Copying from itself does nothing. A null source clears all three fields.
    	 */
    	public void copyFrom(Params src) {
    		if (this == src)
    			return;

    		if (null == src) {
    			target = null;
    			account = null;
    			name = null;
    		} else {
    			target = src.target;
    			account = src.account;
    			name = src.name;
    		}
    	}

		@Override
		public boolean accepts(Logger logger) {
			return acceptsAtLevel(logger, 0);
		}

	    @Override
	    public boolean acceptsAtLevel(Logger logger, int level) {
        	boolean result = true;

        	if (null == target) {
        		result = false;
        		if (null != logger)
        			logger.debug("FragmentSignUpWithGoogle::Params::isValidWithOptions: no API target");

        	} else if (TextUtils.isEmpty(account)) {
        		result = false;
        		if (null != logger)
        			logger.debug("FragmentSignUpWithGoogle::Params::isValidWithOptions: no account");
        	}

        	return result;
		}

		/**
		 * Must read the fields in the same order writeToParcel writes them: target code, account,
		 * name.
		 */
		Params(Parcel in) {
    		target = TLApiTarget.fromCode(in.readString());
	        account = in.readString();
	        name = in.readString();
	    }

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
    		// The target is stored as its mCode string, with null when no target is set.
    		dest.writeString(null != target ? target.mCode : null);
	        dest.writeString(account);
	        dest.writeString(name);
	    }

	    /**
	     * Android looks up this static CREATOR field to rebuild Params from a parcel.
	     */
	    public static final Parcelable.Creator CREATOR = new SignUpWithGoogleParamsCreator();

	}

}
