/*
 * Shows the second sign-up screen, where the user picks one of three groups before continuing. A
 * Params payload arrives through onActivate, is checked by setParams and copied into the
 * fragment's own Params instance. The chosen group and the params are written to the saved-state
 * Bundle and read back in onCreate. rebuildContent inflates the step-two layout, wires the three
 * group buttons and the continue button, then calls updateGroupSelection, which highlights the
 * chosen button and switches between the active and inactive continue buttons. Continuing passes
 * every Params field plus the group to FragmentSignUpStepThree through the navigator.
 */
package com.raldator.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class FragmentSignUpStepTwo extends BaseFragment {

    /**
     * Saved-state keys start with the fully qualified class name and '#', which keeps them apart
     * from keys that use another prefix in the same Bundle.
     */
    private static final String keyPrefix = FragmentSignUpStepTwo.class.getName() + '#';
    private static final String groupKey = keyPrefix + "group";
    private static final String paramsKey = keyPrefix + "params";

    /**
     * Carries the account data this screen receives as an onActivate payload and later forwards to
     * step three. It is Parcelable so it can live in saved instance state, and LevelFilter lets
     * setParams reject incomplete payloads.
     */
    public static class Params implements Parcelable, LevelFilter, Describable {

        public TLApiTarget target;
        public TLAAccountType accountType;
        public String name;
        public String displayName;
        public String subtitle;
        public long serverTime;
        public String uuid;

        /**
         * The no-argument constructor is private, so code outside this file builds Params here.
         * Every field is assigned as given without any check; validity is judged later by
         * acceptsAtLevel.
         */
        public static Params create(TLApiTarget target, TLAAccountType accountType,
                                    String name, String displayName, String subtitle,
                                    long serverTime, String uuid) {

            final Params params = new Params();
            params.target = target;
            params.accountType = accountType;
            params.name = name;
            params.displayName = displayName;
            params.subtitle = subtitle;
            params.serverTime = serverTime;
            params.uuid = uuid;
            return params;
        }

        private Params() {}

        /**
         * Includes the name and uuid, so it is used for verbose logging only. describe gives
         * the shorter form.
         */
        @Override
        public String toString() {
            return "{t:" + target +
                    ", acc[" + accountType + "]" +
                    ", name[" + name + "]" +
                    ", id[" + uuid + "]}";
        }

        @Override
        public String describe() {
            // setParams logs this form with plain debug and sends the full toString form only to
            // debugSensitive.
            return "{t:" + target + '}';
        }

        /**
         * Compares all seven fields. target and accountType are compared by reference, and strings
         * use TextUtils.equals, which treats two nulls as equal. setParams relies on this through
         * CommonUtils.equalsNullSafe to skip a payload identical to the current one.
         */
        @Override
        public boolean equals(Object o) {
            boolean ret = true;

            if (this != o) {
                if (o instanceof Params) {
                    final Params that = (Params) o;
                    if (this.target != that.target ||
                            this.accountType != that.accountType ||
                            !TextUtils.equals(this.name, that.name) ||
                            !TextUtils.equals(this.displayName, that.displayName) ||
                            !TextUtils.equals(this.subtitle, that.subtitle) ||
                            this.serverTime != that.serverTime ||
                            !TextUtils.equals(this.uuid, that.uuid)) {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            }

            return ret;
        }

        @Override
        public boolean accepts(Logger rc) {
            return acceptsAtLevel(rc, 0);
        }

        /**
         * Checks target, then accountType, then uuid, and reports only the first missing one to rc
         * when rc is non-null; flags is not read. name, displayName, subtitle and serverTime are
         * not checked, so they may be null or zero. Example: a set target with a null accountType
         * logs "no account type" and returns false without looking at uuid.
         */
        @Override
        public boolean acceptsAtLevel(Logger rc, int flags) {
            if (this.target == null) {
                if (rc != null) {
                    rc.error("FragmentSignUpStepTwo::Params::isValidWithOptions: no API target", null);
                }
            } else if (this.accountType == null) {
                if (rc != null) {
                    rc.error("FragmentSignUpStepTwo::Params::isValidWithOptions: no account type", null);
                }
            } else if (TextUtils.isEmpty(this.uuid)) {
                if (rc != null) {
                    rc.error("FragmentSignUpStepTwo::Params::isValidWithOptions: no uuid", null);
                }
            } else {
                return true;
            }

            return false;
        }

        /**
         * Overwrites fields in place so the fragment keeps one Params instance. Copying from
         * itself does nothing, and a null source resets every field to null, with serverTime set
         * to 0.
         */
        public void copyFrom(Params other) {
            if (this != other) {
                if (other == null) {
                    this.target = null;
                    this.accountType = null;
                    this.name = null;
                    this.displayName = null;
                    this.subtitle = null;
                    this.serverTime = 0;
                    this.uuid = null;
                } else {
                    this.target = other.target;
                    this.accountType = other.accountType;
                    this.name = other.name;
                    this.displayName = other.displayName;
                    this.subtitle = other.subtitle;
                    this.serverTime = other.serverTime;
                    this.uuid = other.uuid;
                }
            }
        }

        // Parcelable implementation

        private Params(Parcel in) {

            // Reads in exactly the order writeToParcel writes: target code, account type name,
            // name, displayName, subtitle, serverTime, uuid. Changing either method means changing
            // the other. A null account type is written as a null string and read back as null.
            this.target = TLApiTarget.fromCode(in.readString());
            final String accountTypeName = in.readString();
            this.accountType = accountTypeName != null ? TLAAccountType.valueOf(accountTypeName) : null;
            this.name = in.readString();
            this.displayName = in.readString();
            this.subtitle = in.readString();
            this.serverTime = Long.valueOf(in.readString());
            this.uuid = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // target is stored by its mCode and rebuilt with fromCode. accountType is stored with
            // toString and read back with valueOf. serverTime travels as a decimal string, for
            // example 1500 becomes "1500" and Long.valueOf parses it back.
            dest.writeString(this.target != null ? this.target.mCode : null);
            dest.writeString(this.accountType != null ? this.accountType.toString() : null);
            dest.writeString(this.name);
            dest.writeString(this.displayName);
            dest.writeString(this.subtitle);
            dest.writeString(Long.toString(this.serverTime));
            dest.writeString(this.uuid);
        }

        /**
         * Lets getParcelable in onCreate rebuild a Params from the saved Bundle.
         */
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
    }

    /**
     * NONE means nothing is chosen yet, which keeps the inactive continue button showing; each
     * other value belongs to one of the three group buttons.
     */
    public enum Group {
        NONE,
        E_AND_M,
        EL_AND_CT,
        K12_AND_HE
    }

    /**
     * These view fields are reassigned on each rebuildContent, so they point at the most recently
     * inflated views.
     */
    private TextView activeContinueButton;
    private TextView inactiveContinueButton;
    private View editorialMarketingButton;
    private View eLearningCorpTrainingButton;
    private View higherEducationButton;
    private Group group = Group.NONE;
    /**
     * Not null after onCreate; setParams changes it only through copyFrom.
     */
    private Params params;

    public FragmentSignUpStepTwo() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    // BaseFragment overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar.setTitleRes(R.string.screen_sign_up_title);

        if (savedInstanceState != null) {
            // The group is stored by its name and parsed back with valueOf; a missing key falls
            // back to the name of NONE.
            this.group = Group.valueOf(savedInstanceState.getString(groupKey, Group.NONE.toString()));
            this.params = savedInstanceState.getParcelable(paramsKey);
        }

        // Guarantees a non-null instance so copyFrom in setParams and the continue click can
        // dereference params even if no payload has arrived.
        if (this.params == null) {
            this.params = new Params();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the content so layouts for the new configuration are used; the group field
        // is kept and re-applied by updateGroupSelection.
        rebuildContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the outer layout is inflated here; the step-two content is added to the titled
        // content in rebuildContent.
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Runs after the view exists, because rebuildContent looks up child views.
        rebuildContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(groupKey, this.group.toString());
        outState.putParcelable(paramsKey, this.params);
    }

    @Override
    public void onActivate(Class sourceFragmentClass, Object payload) {
        super.onActivate(sourceFragmentClass, payload);

        // Payloads of any other type are ignored and the current params stay as they are.
        if (payload instanceof Params) {
            setParams((Params) payload);
        }
    }

    /**
     * Returns true for every source without calling super, so the base class never handles back
     * for this screen.
     */
    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource goBackSource) {
        // block user navigation back
        return true;
    }

    // FragmentSignUpStepTwo implementation

    private void setParams(Params params) {

        // A payload that fails validation or equals the current params leaves the fields
        // unchanged.
        if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentSignUpStepTwo::setParams: invalid value");
        } else if (CommonUtils.equalsNullSafe(this.params, params)) {
            TLALogger.debug("FragmentSignUpStepTwo::setParams: no change");
        } else {
            TLALogger.debug("FragmentSignUpStepTwo::setParams: new[" + CommonUtils.describe(params) + "]");
            TLALogger.debugSensitive("FragmentSignUpStepTwo::setParams: new[" + params + "]");
            // Copies into the existing instance instead of holding the caller's object.
            this.params.copyFrom(params);
        }
    }

    private void rebuildContent() {

        // Emptying the container first keeps repeated calls, such as after a configuration change,
        // from stacking copies of the step-two layout.
        if (getTitledContent() != null) {
            ((ViewGroup) getTitledContent()).removeAllViews();
            View.inflate(getActivity(), R.layout.fragment_signup_content_step2, (ViewGroup) getTitledContent());
        }

        activeContinueButton = (TextView) findChildView(R.id.btn_continue_active);
        inactiveContinueButton = (TextView) findChildView(R.id.btn_continue_inactive);
        editorialMarketingButton = findChildView(R.id.btn_editorial_marketing);

        editorialMarketingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each group button sets its value and refreshes the highlight. Tapping the chosen
                // button again keeps it chosen; nothing here resets the group to NONE.
                FragmentSignUpStepTwo.this.group = Group.E_AND_M;
                updateGroupSelection();
            }
        });

        eLearningCorpTrainingButton = findChildView(R.id.btn_e_learning_corp_training);

        eLearningCorpTrainingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSignUpStepTwo.this.group = Group.EL_AND_CT;
                updateGroupSelection();
            }
        });

        higherEducationButton = findChildView(R.id.btn_higher_education);

        higherEducationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSignUpStepTwo.this.group = Group.K12_AND_HE;
                updateGroupSelection();
            }
        });

        ViewUtils.setClickListenerCompat(activeContinueButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the step-three params from the current fields plus the group. The active
                // button is visible only while a group other than NONE is chosen, so group here is
                // normally one of the three choices.
                getAppActivity().getNavigator().go(
                        FragmentSignUpStepThree.class,
                        0,
                        FragmentSignUpStepThree.Params.of(
                                FragmentSignUpStepTwo.this.params.target,
                                FragmentSignUpStepTwo.this.params.accountType,
                                FragmentSignUpStepTwo.this.params.name,
                                FragmentSignUpStepTwo.this.params.displayName,
                                FragmentSignUpStepTwo.this.params.subtitle,
                                FragmentSignUpStepTwo.this.params.serverTime,
                                FragmentSignUpStepTwo.this.params.uuid,
                                FragmentSignUpStepTwo.this.group),
                        null);
            }
        });

        // Applies the current group to the freshly inflated views; for example, after a rotation
        // with K12_AND_HE chosen, the higher education button gets the selected background again.
        updateGroupSelection();
    }

    private void updateGroupSelection() {

        // All three buttons are reset before one is marked, so a previous choice doesn't stay
        // highlighted. Example: switching from E_AND_M to EL_AND_CT clears the editorial marketing
        // background and marks only the e-learning button.
        editorialMarketingButton.setBackgroundResource(R.drawable.sign_up_selectable_item);
        eLearningCorpTrainingButton.setBackgroundResource(R.drawable.sign_up_selectable_item);
        higherEducationButton.setBackgroundResource(R.drawable.sign_up_selectable_item);

        if (this.group != Group.NONE) {

            activeContinueButton.setVisibility(View.VISIBLE);
            inactiveContinueButton.setVisibility(View.GONE);

            switch (this.group) {
                case E_AND_M:
                    editorialMarketingButton.setBackgroundResource(R.drawable.sign_up_selected_item);
                    break;
                case EL_AND_CT:
                    eLearningCorpTrainingButton.setBackgroundResource(R.drawable.sign_up_selected_item);
                    break;
                case K12_AND_HE:
                    higherEducationButton.setBackgroundResource(R.drawable.sign_up_selected_item);
                    break;
                // NONE is handled by the outer else branch, so none of the listed values reach
                // this default.
                default:
                    break;
            }
        } else {
            activeContinueButton.setVisibility(View.GONE);
            inactiveContinueButton.setVisibility(View.VISIBLE);
        }
    }
}
