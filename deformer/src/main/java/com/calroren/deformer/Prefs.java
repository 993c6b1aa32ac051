package com.calroren.deformer;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen on xml/settings, plus static readers of its keys in the default preferences;
 * each default matches the one in the xml.
 */
public class Prefs extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    public static boolean showToolTips(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showToolTips", true);
    }

    public static boolean oldStyleUndo(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("oldStyleUndo", false);
    }

    public static boolean darkBckg(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("darkPlayBckg", false);
    }
}
