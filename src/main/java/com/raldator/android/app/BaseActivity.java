package com.raldator.android.app;

import android.os.Bundle;

/**
 * Base activity that saves and restores its fragment manager with the activity state.
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after super so the activity is set up first.
        this.fragmentManager.a(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.fragmentManager.b(outState);
    }

    final android.support.v4.app.n fragmentManager = new android.support.v4.app.n(this);
}
