/*
 * Gates entry to MainActivity on two runtime permissions, writing to external storage and
 * recording audio. The next button runs the check: if both are already held it starts MainActivity
 * and finishes at once. Otherwise it asks only for the missing ones under request code 101.
 * onRequestPermissionsResult moves on only when every returned result is a grant.
 */
package com.raldator.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {

    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestMissingPermissions();
            }
        });
    }

    public void requestMissingPermissions() {
        // Only permissions not yet granted go in, so the system dialog never asks again for one
        // the app already holds.
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // With both permissions already granted there is nothing to ask: go on to MainActivity.
        if (missingPermissions.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // 101 must match the code checked in onRequestPermissionsResult. The sized array holds
        // exactly the missing entries, for example one element when only audio is missing.
        ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == 101) {
            // An empty result array leaves granted false, so a callback carrying no results never
            // advances.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (!(result == PackageManager.PERMISSION_GRANTED)) {
                    granted = false;
                }
            }

            // On any denial the activity stays put; pressing the button again re-checks and asks
            // only for what is still missing.
            if (granted) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

}
