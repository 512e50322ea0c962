package com.raldator.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentCreateScene;
import com.raldator.android.fragments.FragmentEditScene;
import com.raldator.android.fragments.ParamsContentExternal;

/**
 * Hosts scene creation (FragmentCreateScene, with optional external content) and scene editing
 * (FragmentEditScene), with the params taken from the launching intent.
 */
public class EditSceneActivity extends TLActivityBase {
    private Parcelable params;

    /** Edits a scene from the activity hosting the given fragment. */
    public static ShowType start(BaseFragment client, FragmentEditScene.Params params, FragmentNavigator.TransitionAnimation animation) {
        // getActivityFromFragment may return null; show reports that as a null result.
        return showEditScene(getActivityFromFragment(client, "EditSceneActivity::start"), params, animation);
    }

    /** Creates a scene, with the external content when there is one, from the activity hosting the given fragment. */
    public static ShowType start(BaseFragment client, ParamsContentExternal content, FragmentNavigator.TransitionAnimation animation) {
        return showCreateScene(getActivityFromFragment(client, "EditSceneActivity::start"), content, animation);
    }

    /** Edits a scene as a fragment of this activity or in a new one; returns null on failure. */
    public static ShowType showEditScene(TLActivityBase client, FragmentEditScene.Params params, FragmentNavigator.TransitionAnimation animation) {
        // Both screens use the same activity class. In a new activity, onNavigatorReady picks the
        // fragment from the type of the params.
        return show(client, FragmentEditScene.class, params, animation);
    }

    /** Creates a scene as a fragment of this activity or in a new one; returns null on failure. */
    public static ShowType showCreateScene(TLActivityBase client, ParamsContentExternal content, FragmentNavigator.TransitionAnimation animation) {
        // A null content is allowed. It reaches onNavigatorReady as no params, which still opens
        // FragmentCreateScene.
        return show(client, FragmentCreateScene.class, content, animation);
    }

    private static ShowType show(TLActivityBase client, Class<? extends BaseFragment> fragmentClass, Parcelable params, FragmentNavigator.TransitionAnimation animation) {
        if (client == null) {
            TLALogger.debug("EditSceneActivity::show: no activity");
            return null;
        }
        // Inside this activity already, the fragment is pushed on its navigator instead of
        // starting another copy.
        if (client instanceof EditSceneActivity) {
            if (!client.getNavigator().go(fragmentClass, 0, params, animation)) {
                TLALogger.debug("EditSceneActivity::show: go failed");
                return null;
            }
            return ShowType.FRAGMENT;
        }
        try {
            final Intent intent = new Intent(client, EditSceneActivity.class);
            // The params are put as a plain Parcelable. Their runtime type is what later selects
            // the edit or the create screen.
            intent.putExtra(paramsKey, params);
            client.startActivity(intent);
        } catch (Throwable e) {
            TLALogger.error("EditSceneActivity::show: startActivity failed", e);
            return null;
        }
        return ShowType.ACTIVITY;
    }

    public EditSceneActivity() {
        super(EditSceneActivity.class, 0, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without params (or on failure) the create screen opens with no external content.
        try {
            // No cast is made here, so either params type is accepted. A failed read leaves params
            // null.
            this.params = this.getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("EditSceneActivity::onCreate: getParcelableExtra(params) failed", error);
        }
    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();
        // Skipped when a fragment is shown or queued already, for example after recreation.
        if (!this.determineActionBarContainerView()) {
            // Only FragmentEditScene.Params selects editing. Any other value, null included, opens
            // creation.
            final Class<? extends BaseFragment> fragmentClass =
                    this.params instanceof FragmentEditScene.Params ? FragmentEditScene.class : FragmentCreateScene.class;
            this.getNavigator().go(fragmentClass, 4, this.params, FragmentNavigator.TransitionAnimation.NONE);
        }
    }
}
