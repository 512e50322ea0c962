/*
 * Controls hints on the edit-scene screen. It decides when any hint may appear, shows the add-tag
 * hint at most once per scene, and records that hint's outcome in the scene. The once-per-scene
 * rule relies on the "hint.add_tag.shown" boolean extra, which showHint reads and onHintFinished
 * writes before the scene is saved.
 */
package com.raldator.android.fragments;

import android.content.res.Resources;

import com.raldator.android.R;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.data.LocalTag;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ViewHintTextAndIcon;

class SceneHintProvider extends BaseFragment.FragmentHintHost {

	final FragmentEditScene scene;

	SceneHintProvider(FragmentEditScene scene) {
		// FragmentHintHost is an inner class of BaseFragment, so the qualified super call makes
		// the scene its enclosing instance.
		scene.super();
		this.scene = scene;
	}

	@Override
	public boolean canShowHint() {

		// Hints wait until views are laid out, a scene and main image exist, no dialog is open and
		// no bubble is open and no gesture or animation is running.
		return super.canShowHint() && !scene.hasDialog()

		&& scene.viewsReady

		&& scene.scene != null

		&& scene.getComposer().getImageMain() != null

		&& !scene.getComposer().isScrollingOrZooming()

		&& !scene.getComposer().isBubbleActive(true) && !scene.getComposer().isTouchInProgress();
	}

	@Override
	public void showHint(HintHelper.HintViewProvider_Interface impl) {

		Hint hint = null;
		ViewHintTextAndIcon icon = null;

		// The hint manager must allow the add-tag hint, and this scene must not have recorded it
		// as shown.
		if (getHintManager().canShow(Hint.ADD_TAG) && !scene.scene.getBooleanExtra("hint.add_tag.shown")) {

			boolean hasNewTag = false;

			// The hint is offered only while at least one tag is still in the editor's NEW state;
			// otherwise showHint returns without preparing anything.
			for (LocalTag tag : scene.scene.tags) {

				if (tag.state == LocalTag.StateEditor.NEW) {
					hasNewTag = true;
					break;
				}
			}

			if (!hasNewTag) {
				return;
			}

			Resources resources = scene.getResources();

			icon = impl.createTextAndIcon();

			// If createTextAndIcon returns null, neither hint nor icon is shown.
			if (icon != null) {

				hint = Hint.ADD_TAG;

				icon.setText(scene.getString(R.string.screen_edit_scene_hint_add_tag_text), resources.getDimension(R.dimen.screen_edit_scene_hint_add_tag_text));
				icon.setIcon(scene.getString(R.string.screen_edit_scene_hint_add_tag_icon));

				icon.setPadInner(resources.getDimension(R.dimen.screen_edit_scene_hint_add_tag_pad_horz), resources.getDimension(R.dimen.screen_edit_scene_hint_add_tag_pad_top),
						resources.getDimension(R.dimen.screen_edit_scene_hint_add_tag_pad_horz), resources.getDimension(R.dimen.screen_edit_scene_hint_add_tag_pad_bottom));
			}
		}

		// A hint is set only together with a non-null icon, so prepareEnd always receives an icon.
		if (hint != null) {
			impl.prepareEnd(icon, hint);
		} else if (icon != null) {
			impl.prepareCancel(icon);
		}
	}

	@Override
	public void onHintFinished(Hint hint, boolean accepted) {
		if (hint == Hint.ADD_TAG) {

			// The flag is stored in the scene before saving, so the save persists it, whether the
			// hint was accepted or not.
			scene.scene.putBooleanExtra("hint.add_tag.shown", true);
			scene.saveScene(false, false, true);

			// A declined hint opens the composer's welcome menu instead.
			if (!accepted) {
				scene.getComposer().openWelcomeMenu();
			}
		}
	}
}
