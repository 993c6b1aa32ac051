/*
 * Shows the about layout and fills its version label with "v." followed by the installed package's
 * versionName.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name, its version from the package and the contact address.
 */
public class About extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // If the package lookup throws, this placeholder is kept, so the label still gets text.
        String version = "???";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.version)).setText("v." + version);
    }
}
