package com.raldator.android.app;

import android.os.Bundle;

/**
 * Base activity that saves and restores its fragment state controller with the activity state.
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after super so the activity is set up first.
        this.stateController.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.stateController.saveState(outState);
    }

    final android.support.v4.app.FragmentStateController stateController = new android.support.v4.app.FragmentStateController(this);
}
