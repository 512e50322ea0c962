/*
 * Runs the third sign-up screen. It collects a name and whichever extra details the chosen group
 * needs: an industry, a role, school details, or a birthday and invite code. Each edit is mirrored
 * into a field and re-checks which of two submit buttons is shown. Pressing the active one builds
 * a SignUpPwdRequest and runs it as a login task on a shared executor. On success the task result
 * goes to the activity to log in; on failure an error panel is shown. The option lists are built
 * in onCreate and must exist before setupViews binds them to spinners. Params set through
 * onActivate decide the group and may prefill the name.
 */
package com.raldator.android.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldator.android.MainActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.SignUpPwdRequest;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

public class FragmentSignUpStepThree extends BaseFragment {

	/**
	 * Bundle keys are prefixed with the class name so they stay distinct from keys that the base
	 * fragment writes into the same Bundle.
	 */
	private static final String KEY_PREFIX = FragmentSignUpStepThree.class.getName() + '#';
	private static final String KEY_PARAMS = KEY_PREFIX + "params";
	private static final String KEY_NAME = KEY_PREFIX + "name";
	private static final String KEY_BIRTHDAY = KEY_PREFIX + "birthday";
	private static final String KEY_SCHOOL_NAME = KEY_PREFIX + "school_name";
	private static final String KEY_SCHOOL_DISTRICT = KEY_PREFIX + "school_district";
	private static final String KEY_INDUSTRY = KEY_PREFIX + "industry";
	private static final String KEY_ROLE = KEY_PREFIX + "role";
	private static final String KEY_SCHOOL_TYPE = KEY_PREFIX + "school_type";
	private static final String KEY_SUBJECT = KEY_PREFIX + "subject";
	private static final String KEY_INVITE_CODE = KEY_PREFIX + "invite_code";

	/**
	 * One static executor is shared by every instance of this screen, so sign-up requests from any
	 * instance go through the same queue.
	 */
	private static final Executor REQUEST_EXECUTOR = ExecutorFactory.create(FragmentSignUpStepThree.class.getName(), 1, 1);

	/**
	 * Holds the values passed in from the earlier step. After onCreate it is never null, and
	 * applyParams copies into this same instance instead of replacing it.
	 */
	private Params params;
	/**
	 * Holds the running request, or null when none is running. isRequestInFlight, updateProgress
	 * and cancelRequest all read this field.
	 */
	private HelperLogin.LoginTask signUpTask;

	private EditText nameField;
	private TextView birthdayField;
	private EditText schoolNameField;
	private EditText schoolDistrictField;
	private EditText inviteCodeField;
	private Spinner industrySpinner;
	private Spinner roleSpinner;
	private Spinner schoolTypeSpinner;
	private Spinner subjectSpinner;
	private TextView activeButton;
	private TextView inactiveButton;

	/**
	 * These fields mirror the current input. They are what gets saved to the Bundle and written
	 * back when the views are rebuilt, so user input survives a view rebuild or a state restore.
	 */
	private String name;
	private Birthday birthday;
	private String schoolName;
	private String schoolDistrict;
	private String inviteCode;

	/**
	 * Starts as NONE, which matches no case in setupGroupSpinners or updateSubmitButton. Until
	 * applyParams sets a real group, only the name is needed to enable submit.
	 */
	private FragmentSignUpStepTwo.Group group = FragmentSignUpStepTwo.Group.NONE;

	/**
	 * Each value is an index into the matching option list. Index 0 is always the "HINT" entry, so
	 * 0 means nothing has been chosen yet.
	 */
	private int industryPosition = 0;
	private int rolePosition = 0;
	private int schoolTypePosition = 0;
	private int subjectPosition = 0;

	/**
	 * Each pair is (request key, display text). The key is what gets sent as the category, school
	 * type or subject; the text is only shown in the spinner.
	 */
	private ArrayList<Pair<String, String>> industryOptions = new ArrayList<>();
	private ArrayList<Pair<String, String>> enterpriseRoleOptions = new ArrayList<>();
	private ArrayList<Pair<String, String>> educationRoleOptions = new ArrayList<>();
	private ArrayList<Pair<String, String>> schoolTypeOptions = new ArrayList<>();
	private ArrayList<Pair<String, String>> subjectOptions = new ArrayList<>();

	private TLApiTarget apiTarget = TLApiTarget.SANDBOX;

	/**
	 * The picker reports a zero-based month, and Birthday stores it as given. Birthday.toString
	 * adds one only for display. An existing Birthday is updated in place, and otherwise a new one
	 * is created.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (birthday != null) {
				birthday.year = year;
				birthday.month = monthOfYear;
				birthday.day = dayOfMonth;
			} else {
				birthday = new Birthday(year, monthOfYear, dayOfMonth);
			}
			birthdayField.setText(birthday.toString());
			updateSubmitButton();
		}
	};

	public FragmentSignUpStepThree() {
		super(false);
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitleRes(R.string.screen_sign_up_title);
		if (savedInstanceState != null) {
			// Params is restored first. If it is missing here, a fresh empty instance is created
			// below, so later code can always dereference params.
			params = savedInstanceState.getParcelable(KEY_PARAMS);
			name = savedInstanceState.getString(KEY_NAME);
			birthday = (Birthday) savedInstanceState.getSerializable(KEY_BIRTHDAY);
			schoolName = savedInstanceState.getString(KEY_SCHOOL_NAME);
			schoolDistrict = savedInstanceState.getString(KEY_SCHOOL_DISTRICT);
			inviteCode = savedInstanceState.getString(KEY_INVITE_CODE);
			industryPosition = savedInstanceState.getInt(KEY_INDUSTRY);
			rolePosition = savedInstanceState.getInt(KEY_ROLE);
			schoolTypePosition = savedInstanceState.getInt(KEY_SCHOOL_TYPE);
			subjectPosition = savedInstanceState.getInt(KEY_SUBJECT);
		}
		if (params == null) {
			params = new Params();
		}
		// The options are added in a fixed order, and that order is a contract. updateSubmitButton
		// and submitSignUp treat role index 1 as TEACHER and index 2 as STUDENT in
		// educationRoleOptions.
		industryOptions.add(new Pair<>("HINT", getString(R.string.screen_sign_up_industry_hint)));
		industryOptions.add(new Pair<>("MEDIA", getString(R.string.sign_up_category_MEDIA)));
		industryOptions.add(new Pair<>("BRAND", getString(R.string.sign_up_category_BRAND)));
		industryOptions.add(new Pair<>("AGENCY", getString(R.string.sign_up_category_AGENCY)));
		industryOptions.add(new Pair<>("RETAIL", getString(R.string.sign_up_category_RETAIL)));
		industryOptions.add(new Pair<>("REAL_ESTATE", getString(R.string.sign_up_category_REAL_ESTATE)));
		industryOptions.add(new Pair<>("FREELANCER", getString(R.string.sign_up_category_FREELANCER)));
		industryOptions.add(new Pair<>("GOVERNMENT", getString(R.string.sign_up_category_GOVERNMENT)));
		industryOptions.add(new Pair<>("BUSINESS", getString(R.string.sign_up_category_BUSINESS)));
		industryOptions.add(new Pair<>("OTHER", getString(R.string.sign_up_category_OTHER)));

		educationRoleOptions.add(new Pair<>("HINT", getString(R.string.screen_sign_up_role_hint)));
		educationRoleOptions.add(new Pair<>("TEACHER", getString(R.string.sign_up_category_TEACHER)));
		educationRoleOptions.add(new Pair<>("STUDENT", getString(R.string.sign_up_category_STUDENT)));

		enterpriseRoleOptions.add(new Pair<>("HINT", getString(R.string.screen_sign_up_role_hint)));
		enterpriseRoleOptions.add(new Pair<>("ELEARNING", getString(R.string.sign_up_category_ELEARNING)));
		enterpriseRoleOptions.add(new Pair<>("HUMANRESOURCES", getString(R.string.sign_up_category_HUMANRESOURCES)));
		enterpriseRoleOptions.add(new Pair<>("INTERNALCOMMUNICATIONS", getString(R.string.sign_up_category_INTERNALCOMMUNICATIONS)));

		schoolTypeOptions.add(new Pair<>("HINT", getString(R.string.screen_sign_up_educational_stage_hint)));
		schoolTypeOptions.add(new Pair<>("ELEMENTARY", getString(R.string.sign_up_category_ELEMENTARY)));
		schoolTypeOptions.add(new Pair<>("INTERMEDIATE", getString(R.string.sign_up_category_INTERMEDIATE)));
		schoolTypeOptions.add(new Pair<>("HIGHSCHOOL", getString(R.string.sign_up_category_HIGHSCHOOL)));
		schoolTypeOptions.add(new Pair<>("COLLEGEUNIVERSITY", getString(R.string.sign_up_category_COLLEGEUNIVERSITY)));
		schoolTypeOptions.add(new Pair<>("VOCATIONAL", getString(R.string.sign_up_category_VOCATIONAL)));

		subjectOptions.add(new Pair<>("HINT", getString(R.string.screen_sign_up_educational_subject_hint)));
		subjectOptions.add(new Pair<>("MATH", getString(R.string.sign_up_category_MATH)));
		subjectOptions.add(new Pair<>("SCIENCE", getString(R.string.sign_up_category_SCIENCE)));
		subjectOptions.add(new Pair<>("FOREIGNLANGUAGE", getString(R.string.sign_up_category_FOREIGNLANGUAGE)));
		subjectOptions.add(new Pair<>("HISTORY", getString(R.string.sign_up_category_HISTORY)));
		subjectOptions.add(new Pair<>("ART", getString(R.string.sign_up_category_ART)));
		subjectOptions.add(new Pair<>("ENGLISH", getString(R.string.sign_up_category_ENGLISH)));
		subjectOptions.add(new Pair<>("OTHER", getString(R.string.sign_up_category_OTHER)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The content is rebuilt for the new configuration. setupViews re-inflates the layout and
		// re-applies the mirrored values, so input is kept.
		setupViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signup, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PARAMS, params);
		outState.putString(KEY_NAME, name);
		outState.putSerializable(KEY_BIRTHDAY, birthday);
		outState.putString(KEY_SCHOOL_NAME, schoolName);
		outState.putString(KEY_SCHOOL_DISTRICT, schoolDistrict);
		outState.putString(KEY_INVITE_CODE, inviteCode);
		outState.putInt(KEY_INDUSTRY, industryPosition);
		outState.putInt(KEY_ROLE, rolePosition);
		outState.putInt(KEY_SCHOOL_TYPE, schoolTypePosition);
		outState.putInt(KEY_SUBJECT, subjectPosition);
	}

	@Override
	public void onActivate(Class targetClass, Object result) {
		super.onActivate(targetClass, result);
		// The API target is refreshed from the debug features each time the screen becomes active,
		// and submitSignUp sends requests to it.
		apiTarget = getApp().getDebugFeatures().api;
		if (result instanceof Params) {
			applyParams((Params) result);
		}
	}

	private void applyParams(FragmentSignUpStepThree.Params newParams) {
		// Rejects params that lack a target, account type, group or uuid. The first missing value
		// is logged through the given logger, and the current params are kept.
		if (!CommonUtils.acceptsAtLevel(newParams, TLALogger.getLogger(), 0)) {
			TLALogger.debug("FragmentSignUpStepThree::setParams: invalid value");
			return;
		}
		if (CommonUtils.equalsNullSafe(this.params, newParams)) {
			TLALogger.debug("FragmentSignUpStepThree::setParams: no change");
			return;
		}
		// The plain debug line uses describe(), which prints only the target. The full toString,
		// which includes the name and uuid, goes to the sensitive log only.
		TLALogger.debug("FragmentSignUpStepThree::setParams: new[" + CommonUtils.describe(newParams) + "]");
		TLALogger.debugSensitive("FragmentSignUpStepThree::setParams: new[" + newParams + "]");
		this.params.copyFrom(newParams);

		// The spinners are rebuilt only when the group really changes, so selection listeners are
		// not reset on every activation.
		if (this.group != params.group) {
			this.group = params.group;
			setupGroupSpinners();
		}
		// The name from params is used only if the user has not typed a name yet, so typed input
		// is never overwritten.
		if (TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(params.name)) {
			nameField.setText(params.name);
			this.name = params.name;
		}
	}

	private void setupViews() {
		// Any previous content is removed before the step-three layout is inflated. Without this,
		// each configuration change would stack another copy of the form into the container.
		if (getTitledContent() != null) {
			((ViewGroup) getTitledContent()).removeAllViews();
			View.inflate(getActivity(), R.layout.fragment_signup_content_step3, (ViewGroup) getTitledContent());
		}
		activeButton = (TextView) findChildView(R.id.btn_get_started_active);
		inactiveButton = (TextView) findChildView(R.id.btn_get_started_inactive);

		nameField = (EditText) findChildView(R.id.name);
		// The saved text is restored before the watcher is attached. Setting the text therefore
		// does not go through onTextChanged, which would also clear the field's error.
		if (name != null) {
			nameField.setText(name);
		}
		// On every edit the watcher stores the text, clears any error shown on the field, and
		// re-evaluates the submit buttons. The other three text fields below follow the same
		// pattern.
		nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				name = s.toString();
				if (!TextUtils.isEmpty(nameField.getError())) {
					nameField.setError(null);
				}
				updateSubmitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		birthdayField = (TextView) findChildView(R.id.birthday);
		if (birthday != null)
			birthdayField.setText(birthday.toString());
		birthdayField.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The picker opens on the stored birthday if there is one, and otherwise on
				// today's date from the default Calendar.
				if (birthday != null) {
					DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener, birthday.year, birthday.month, birthday.day);
					datePickerDialog.show();
				} else {
					Calendar calendar = Calendar.getInstance();
					DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener,
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.show();
				}
			}
		});

		schoolNameField = (EditText) findChildView(R.id.school_name);
		if (schoolName != null) {
			schoolNameField.setText(schoolName);
		}
		schoolNameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				schoolName = s.toString();
				if (!TextUtils.isEmpty(schoolNameField.getError())) {
					schoolNameField.setError(null);
				}
				updateSubmitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		schoolDistrictField = (EditText) findChildView(R.id.school_district);
		if (schoolDistrict != null) {
			schoolDistrictField.setText(schoolDistrict);
		}
		schoolDistrictField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				schoolDistrict = s.toString();
				if (!TextUtils.isEmpty(schoolDistrictField.getError())) {
					schoolDistrictField.setError(null);
				}
				updateSubmitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		inviteCodeField = (EditText) findChildView(R.id.invite_code);
		if (inviteCode != null) {
			inviteCodeField.setText(inviteCode);
		}
		inviteCodeField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				inviteCode = s.toString();
				if (!TextUtils.isEmpty(inviteCodeField.getError())) {
					inviteCodeField.setError(null);
				}
				updateSubmitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		industrySpinner = (Spinner) findChildView(R.id.industry);
		roleSpinner = (Spinner) findChildView(R.id.role);
		schoolTypeSpinner = (Spinner) findChildView(R.id.school_type);
		subjectSpinner = (Spinner) findChildView(R.id.subject);

		// These three spinners always get adapters here. The role spinner gets its adapter in
		// setupGroupSpinners, because which role list it shows depends on the group.
		SpinnerAdapter industryAdapter = new SpinnerAdapter(getContext(), R.layout.sign_up_spinner_item, industryOptions);
		industrySpinner.setAdapter(industryAdapter);
		SpinnerAdapter schoolTypeAdapter = new SpinnerAdapter(getContext(), R.layout.sign_up_spinner_item, schoolTypeOptions);
		schoolTypeSpinner.setAdapter(schoolTypeAdapter);
		SpinnerAdapter subjectAdapter = new SpinnerAdapter(getContext(), R.layout.sign_up_spinner_item, subjectOptions);
		subjectSpinner.setAdapter(subjectAdapter);

		activeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSignUp();
			}
		});

		// This must run after all views are found. setupGroupSpinners and updateSubmitButton use
		// the spinners, the text fields and both buttons.
		setupGroupSpinners();
		updateSubmitButton();
	}

	private void setupGroupSpinners() {
		// Only the widgets for the current group are made visible; the others keep whatever
		// visibility the layout gives them. For NONE, no case matches and nothing is changed.
		switch (group) {
			case E_AND_M: {
				industrySpinner.setVisibility(View.VISIBLE);
				industrySpinner.setSelection(industryPosition);
				industrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						industryPosition = position;
						updateSubmitButton();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				break;
			}
			case EL_AND_CT: {
				roleSpinner.setVisibility(View.VISIBLE);
				// The enterprise and education groups share one role spinner but use different
				// option lists. The adapter is therefore set here, per group, instead of in
				// setupViews.
				roleSpinner.setAdapter(new SpinnerAdapter(getContext(), R.layout.sign_up_spinner_item, enterpriseRoleOptions));
				roleSpinner.setSelection(rolePosition);
				roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						rolePosition = position;
						updateSubmitButton();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				break;
			}
			case K12_AND_HE: {
				roleSpinner.setVisibility(View.VISIBLE);
				roleSpinner.setAdapter(new SpinnerAdapter(getContext(), R.layout.sign_up_spinner_item, educationRoleOptions));
				roleSpinner.setSelection(rolePosition);
				roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The guard skips callbacks that report the position already stored, such
						// as the one that follows setSelection. The education fields are then only
						// reworked when the role really changes.
						if (rolePosition != position) {
							rolePosition = position;
							updateEducationFields();
							updateSubmitButton();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// This is called directly so that a restored TEACHER or STUDENT role shows its
				// fields at once, without waiting for a selection callback.
				updateEducationFields();
				break;
			}
		}
	}

	private void updateEducationFields() {
		// Index 0 is the hint. With no role chosen, the extra fields keep their current
		// visibility.
		if (rolePosition != 0) {
			// A teacher must give school details, so the birthday field is hidden and the school
			// name, district, school type and subject widgets are shown. A student gets only the
			// birthday field.
			if (educationRoleOptions.get(rolePosition).first.equals("TEACHER")) {
				birthdayField.setVisibility(View.GONE);
				schoolNameField.setVisibility(View.VISIBLE);
				schoolDistrictField.setVisibility(View.VISIBLE);
				schoolTypeSpinner.setVisibility(View.VISIBLE);
				schoolTypeSpinner.setSelection(schoolTypePosition);
				schoolTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						schoolTypePosition = position;
						updateSubmitButton();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				subjectSpinner.setVisibility(View.VISIBLE);
				subjectSpinner.setSelection(subjectPosition);
				subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						subjectPosition = position;
						updateSubmitButton();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			} else if (educationRoleOptions.get(rolePosition).first.equals("STUDENT")) {
				birthdayField.setVisibility(View.VISIBLE);
				schoolNameField.setVisibility(View.GONE);
				schoolDistrictField.setVisibility(View.GONE);
				schoolTypeSpinner.setVisibility(View.GONE);
				subjectSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Submit is allowed once a name is entered and the group's required fields are filled. For
	 * example, in K12_AND_HE with rolePosition 1 (TEACHER), the school name must be non-empty and
	 * schoolTypePosition and subjectPosition must both be above 0. With rolePosition 2 (STUDENT),
	 * a birthday and an invite code are needed instead.
	 */
	private void updateSubmitButton() {
		boolean enableButton = true;
		if (TextUtils.isEmpty(name)) {
			enableButton = false;
		} else {
			switch (group) {
				case E_AND_M: {
					if (industryPosition == 0) {
						enableButton = false;
					}
					break;
				}
				case EL_AND_CT: {
					if (rolePosition == 0) {
						enableButton = false;
					}
					break;
				}
				case K12_AND_HE: {
					if (rolePosition == 0) {
						enableButton = false;
					} else if (rolePosition == 1) {
						if (TextUtils.isEmpty(schoolName) || schoolTypePosition == 0 || subjectPosition == 0) {
							enableButton = false;
						}
					} else if (rolePosition == 2) {
						if (birthday == null || TextUtils.isEmpty(inviteCode)) {
							enableButton = false;
						}
					}
					break;
				}
			}
		}
		// Two separate views act as the enabled and disabled button, and exactly one is visible at
		// a time. Only activeButton has a click listener, so a hidden active button is what blocks
		// submission.
		if (enableButton) {
			activeButton.setVisibility(View.VISIBLE);
			inactiveButton.setVisibility(View.GONE);
		} else {
			activeButton.setVisibility(View.GONE);
			inactiveButton.setVisibility(View.VISIBLE);
		}
	}

	protected final void updateProgress() {
		final boolean inProgress;
		final int progressStringId;
		// Progress is shown only while signUpTask is non-null. So this must be called after
		// signUpTask is set or cleared, or the progress message goes out of sync.
		if (isRequestInFlight()) {
			inProgress = true;
			progressStringId = R.string.signup_progress_signup;
		} else {
			inProgress = false;
			progressStringId = 0;
		}
		if (inProgress) {
			setProgressMessage(getString(progressStringId), false);
		} else {
			hideProgress();
		}
	}

	protected void submitSignUp() {
		TLALogger.debug("FragmentSignUpStepThree::secondStepOfRegistration: target:" + apiTarget + " mcc=" + getResources().getConfiguration().mcc);
		// The email comes from the earlier step's params; the name and invite code come from this
		// form. The category is the key of the chosen option, and which option list it comes from
		// depends on the group.
		SignUpPwdRequest builder = new SignUpPwdRequest(getApp().getConnector().api, apiTarget);
		builder.setEmail(params.email);
		builder.setName(name);
		builder.setInviteCode(inviteCode);
		switch (group) {
			case E_AND_M: {
				builder.setCategory(industryOptions.get(industryPosition).first);
				break;
			}
			case EL_AND_CT: {
				builder.setCategory(enterpriseRoleOptions.get(rolePosition).first);
				break;
			}
			case K12_AND_HE: {
				builder.setCategory(educationRoleOptions.get(rolePosition).first);
				// Teacher-only fields are sent only for role index 1, and the birthday only for
				// index 2. updateSubmitButton has already required these values for the same
				// indices, which is why the birthday can be dereferenced here.
				if (rolePosition == 1) {
					builder.setSchoolName(schoolName);
					builder.setSchoolDistrict(schoolDistrict);
					builder.setSchoolType(schoolTypeOptions.get(schoolTypePosition).first);
					builder.setSubject(subjectOptions.get(subjectPosition).first);
				} else if (rolePosition == 2) {
					builder.setBirthday(birthday.toString());
				}
				break;
			}
		}
		// The listener sends the task's result to handleSignUpResult. Because cancelRequest
		// detaches the task before cancelling it, a cancelled request's result is not expected to
		// reach this screen.
		signUpTask = new HelperLogin.LoginTask(new HelperLogin.LoginTask.LoginResultListener() {
			@Override
			public void onResult(HelperLogin.LoginResult result) {
				handleSignUpResult(result);
			}
		}, getApp(), apiTarget, true, builder, false, false);
		signUpTask.execute(REQUEST_EXECUTOR, new Void[0]);
		// Called after the task is stored, so isRequestInFlight returns true and the sign-up
		// progress message is shown.
		updateProgress();
	}

	private void handleSignUpResult(HelperLogin.LoginResult result) {
		TLALogger.debug("FragmentSignUpStepThree::onRequestCompleted: code[" + result.completion + "]");
		// The task is cleared before updateProgress so that the progress indicator is hidden for
		// both success and failure.
		signUpTask = null;
		updateProgress();
		// The server's error details are read only when the result carries a token request. They
		// are used only for failures that are not internal, parse or network errors.
		final ErrorDetails error = result.tokenRequest != null ? result.tokenRequest.getErrorDetails() : null;
		if (result.completion == TLRequestCompletion.SUCCESS) {
			((MainActivity) getAppActivity()).tryLogin(params.accountType, result);
		} else {
			String errorMsg;
			// Known completion codes map to fixed localized messages. Otherwise the server's
			// description is shown, and if there is none the internal-error text is used.
			if (result.completion == TLRequestCompletion.ERROR_INTERNAL) {
				errorMsg = getString(R.string.error_internal);
			} else if (result.completion == TLRequestCompletion.ERROR_PARSE) {
				errorMsg = getString(R.string.error_parse);
			} else if (result.completion == TLRequestCompletion.ERROR_NETWORK) {
				errorMsg = getString(R.string.error_network);
			} else if (error == null) {
				errorMsg = getString(R.string.error_internal);
			} else {
				errorMsg = error.description;
			}
			showError(errorMsg);
		}
	}

	protected boolean isRequestInFlight() {
		return signUpTask != null;
	}

	/**
	 * Returns true only if a request was running. The task is detached before it is cancelled,
	 * then dropped, so a late result does not come back through the listener.
	 */
	protected boolean cancelRequest() {
		boolean requestCancelled;
		if (signUpTask != null) {
			signUpTask.detach();
			signUpTask.cancel();
			signUpTask = null;
			requestCancelled = true;
		} else {
			requestCancelled = false;
		}
		return requestCancelled;
	}

	protected void cancelPendingRequest() {
		cancelRequest();
	}

	@Override
	protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
		boolean consumed;
		// Back is consumed when it cancels a running request, and the progress is then hidden.
		// Only when nothing was running does back go on to the base navigation.
		if (cancelRequest()) {
			updateProgress();
			consumed = true;
		} else {
			consumed = false;
		}
		if (consumed == false)
			return super.handleGoBack(source);
		return consumed;
	}

	@Override
	public void onDeactivate(Class nextFragmentClass) {
		// Any running request is cancelled before leaving the screen, so no result is handled by
		// an inactive fragment.
		cancelPendingRequest();
		super.onDeactivate(nextFragmentClass);
	}

	private void showError(String message) {
		final View errorView = findChildView(R.id.fragment_error_view);
		TextView errorText = (TextView) findChildView(R.id.fragment_error_text);
		View errorButton = findChildView(R.id.fragment_btn_error);
		// The error is shown only if the layout holds all three error views and there is a
		// message. Otherwise the call silently does nothing.
		if (errorView != null && errorText != null && errorButton != null && message != null) {
			errorView.setVisibility(View.VISIBLE);
			errorText.setText(message);
			errorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					errorView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Renders each (key, text) pair by its text. Item 0 is treated as a placeholder: it shows in
	 * the hint color when selected, and is collapsed out of the drop-down list.
	 */
	private class SpinnerAdapter extends ArrayAdapter<Pair<String, String>> {
		public SpinnerAdapter(Context context, int resource, ArrayList<Pair<String, String>> objects) {
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				// The closed spinner uses the sign_up_spinner layout, while drop-down rows use
				// sign_up_spinner_item. Both layouts must contain a TextView with id text.
				convertView = getLayoutInflater().inflate(R.layout.sign_up_spinner, parent, false);
			}
			if (position == 0) {
				bindItem(position, convertView, true);
			} else {
				bindItem(position, convertView, false);
			}
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sign_up_spinner_item, parent, false);
			}
			bindItem(position, convertView, false);
			TextView text = ((TextView) convertView.findViewById(R.id.text));
			// The hint row is hidden and given zero height, so it cannot be picked from the list.
			// Every other row gets the login button height.
			if (position == 0) {
				text.setVisibility(View.GONE);
				text.setHeight(0);
			} else {
				text.setVisibility(View.VISIBLE);
				text.setHeight(getResources().getDimensionPixelOffset(R.dimen.login_button_height));
			}
			return convertView;
		}

		private void bindItem(int position, View view, boolean isHint) {
			TextView tv = ((TextView) view.findViewById(R.id.text));
			Pair<String, String> pair = getItem(position);
			// Shows the pair's display text, and an empty string if the adapter returns no item.
			tv.setText(pair != null ? pair.second : "");
			if (isHint) {
				tv.setTextColor(getResources().getColor(R.color.login_edit_text_hint));
			} else {
				tv.setTextColor(getResources().getColor(R.color.login_edit_text_text));
			}
		}
	}

	/**
	 * Serializable so that it can be stored in the saved-state Bundle under KEY_BIRTHDAY.
	 */
	private static class Birthday implements Serializable {
		int year;
		int month;
		int day;

		Birthday(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		@Override
		public String toString() {
			// Builds day/month/year with a zero-padded two-digit day and month and a four-digit
			// year. For example, day=3, month=11, year=7 gives "03/12/0007". The same string is
			// shown in the field and sent in the request.
			StringBuilder builder = new StringBuilder();
			if (day < 10) {
				builder.append("0");
			}
			builder.append(day);
			builder.append("/");
			// the date picker delivers zero-based months
			int displayMonth = month + 1;
			if (displayMonth < 10) {
				builder.append("0");
			}
			builder.append(displayMonth);
			builder.append("/");
			if (year < 10) {
				builder.append("000");
			} else if (year < 100) {
				builder.append("00");
			} else if (year < 1000) {
				builder.append("0");
			}
			builder.append(year);
			return builder.toString();
		}
	}

	/**
	 * Carries what the earlier step hands to this one. It is parcelable for the saved-state
	 * Bundle, and validity is checked through the LevelFilter methods.
	 */
	public static class Params implements Parcelable, LevelFilter, Describable {
		public TLApiTarget target;
		public TLAAccountType accountType;
		public String name;
		public String email;
		public String phone;
		public long userId;
		public String uuid;
		public FragmentSignUpStepTwo.Group group;

		public static Params of(TLApiTarget target, TLAAccountType accountType, String name, String email, String phone,
				long userId, String uuid, FragmentSignUpStepTwo.Group group) {
			Params params = new Params();
			params.target = target;
			params.accountType = accountType;
			params.name = name;
			params.email = email;
			params.phone = phone;
			params.userId = userId;
			params.uuid = uuid;
			params.group = group;
			return params;
		}

		private Params() {
		}

		/**
		 * Includes the name and uuid, so it is only passed to the sensitive debug log. describe()
		 * below prints only the target.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{t:");
			sb.append(target);
			sb.append(", acc[");
			sb.append(accountType);
			sb.append("], name[");
			sb.append(name);
			sb.append("], id[");
			sb.append(uuid);
			sb.append("]}");
			return sb.toString();
		}

		@Override
		public String describe() {
			StringBuilder sb = new StringBuilder();
			sb.append("{t:");
			sb.append(target);
			sb.append("}");
			return sb.toString();
		}

		/**
		 * Compares every field. Strings are compared null-safely with TextUtils.equals, and group
		 * is equal when both are null or both are the same constant. applyParams uses this to skip
		 * updates that change nothing.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = true;
			if (this != o) {
				if (!(o instanceof Params)) {
					result = false;
				} else {
					Params rhs = (Params) o;
					result = target == rhs.target
							&& accountType == rhs.accountType
							&& TextUtils.equals(name, rhs.name)
							&& TextUtils.equals(email, rhs.email)
							&& TextUtils.equals(phone, rhs.phone)
							&& userId == rhs.userId
							&& TextUtils.equals(uuid, rhs.uuid)
							&& ((this.group != null && rhs.group != null && this.group.equals(rhs.group))
									|| (this.group == null && rhs.group == null));
				}
			}
			return result;
		}

		/**
		 * Copying from null resets every field to null, and userId to 0. Copying from itself does
		 * nothing.
		 */
		public void copyFrom(Params rhs) {
			if (this != rhs) {
				if (rhs == null) {
					target = null;
					accountType = null;
					name = null;
					email = null;
					phone = null;
					userId = 0;
					uuid = null;
					group = null;
				} else {
					target = rhs.target;
					accountType = rhs.accountType;
					name = rhs.name;
					email = rhs.email;
					phone = rhs.phone;
					userId = rhs.userId;
					uuid = rhs.uuid;
					group = rhs.group;
				}
			}
		}

		@Override
		public boolean accepts(Logger requestContext) {
			return acceptsAtLevel(requestContext, 0);
		}

		@Override
		public boolean acceptsAtLevel(Logger requestContext, int options) {
			// Each required value is checked in turn, and the first missing one is logged and
			// causes a false result. Name, email, phone and userId are not checked.
			if (target == null) {
				if (requestContext != null) {
					requestContext.error("FragmentSignUpStepThree::Params::isValidWithOptions: no API target", null);
				}
				return false;
			}
			if (accountType == null) {
				if (requestContext != null) {
					requestContext.error("FragmentSignUpStepThree::Params::isValidWithOptions: no account type", null);
				}
				return false;
			}
			if (group == null) {
				if (requestContext != null) {
					requestContext.error("FragmentSignUpStepThree::Params::isValidWithOptions: no group", null);
				}
				return false;
			}
			if (uuid == null) {
				if (requestContext != null) {
					requestContext.error("FragmentSignUpStepThree::Params::isValidWithOptions: no uuid", null);
				}
				return false;
			}
			return true;
		}

		/* PARCELABLE implementation */
		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Params> CREATOR = new Creator<Params>() {
			@Override
			public Params createFromParcel(Parcel in) {
				return new Params(in);
			}

			@Override
			public Params[] newArray(int size) {
				return new Params[size];
			}
		};

		/**
		 * Fields must be read in exactly the order writeToParcel writes them. userId comes back
		 * from its decimal string form, and group from its enum name.
		 */
		private Params(Parcel in) {
			target = TLApiTarget.fromCode(in.readString());
			String accountTypeName = in.readString();
			accountType = (accountTypeName != null) ? TLAAccountType.valueOf(accountTypeName) : null;
			name = in.readString();
			email = in.readString();
			phone = in.readString();
			userId = Long.valueOf(in.readString());
			uuid = in.readString();
			group = FragmentSignUpStepTwo.Group.valueOf(in.readString());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Every field is written as a string, with the target as its code and userId in
			// decimal. A null group is written as NONE, so after a round trip a null group comes
			// back as NONE.
			dest.writeString((target != null) ? target.mCode : null);
			dest.writeString((accountType != null) ? accountType.toString() : null);
			dest.writeString(name);
			dest.writeString(email);
			dest.writeString(phone);
			dest.writeString(Long.toString(userId));
			dest.writeString(uuid);
			if (group == null) {
				dest.writeString(FragmentSignUpStepTwo.Group.NONE.toString());
			} else {
				dest.writeString(group.toString());
			}
		}
	} // end of Params
}
