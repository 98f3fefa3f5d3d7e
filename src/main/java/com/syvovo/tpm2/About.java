package com.syvovo.tpm2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

// The screen behind the action com.syvovo.tpm2.ABOUT: what the app is, and its version.
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
    }
}
