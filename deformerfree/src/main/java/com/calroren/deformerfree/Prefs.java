/*
 * Shows the settings screen built from R.xml.settings, and offers static getters and setters over
 * the app's default SharedPreferences. onCreate removes the items that the current state does not
 * allow (small heap, API level, MyCalldorado or MyOpenSignal availability, the stored GDPR flag)
 * and attaches click or change listeners to the items it keeps. After a row click, or any activity
 * result other than a cancel, the undo and tooltip flags are read back into the shared DeformerDoc
 * and into StartActivity's static field. Every getter reads one fixed key with a fixed default,
 * and every setter writes one key and commits synchronously.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;

public class Prefs extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflation must come before every findPreference call below, because those lookups search
        // the hierarchy this adds; a key that is not in the XML gives null.
        addPreferencesFromResource(R.xml.settings);

        // Removing of old style undo on small heap
        if (DeformerDoc.smallHeap)
        {
            // The item is removed through the group stored under category_prefs; if either lookup
            // returns null, nothing is removed and the item stays on screen.
            Preference p = findPreference("oldStyleUndo");
            PreferenceScreen root = (PreferenceScreen) findPreference("category_prefs");
            if (root != null && p!= null)
            {
                root.removePreference(p);
            }
        }

        // The single local p is reassigned before each block, so each block sees only its own key.
        Preference p;
        p = findPreference ("caller_id");
        if (null != p)
        {
            MyCalldorado md = new MyCalldorado();
            // The item is kept, and opens the MyCalldorado settings screen, only while can(this)
            // is true; otherwise it is dropped from category_prefs.
            if (md.can (this)) {
                p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        MyCalldorado.createCalldoradoSettingsActivity(Prefs.this);
                        // Returning true marks the click as handled, so no default Preference
                        // click handling follows.
                        return true;
                    }
                });
            } else {
                PreferenceScreen root = (PreferenceScreen) findPreference("category_prefs");
                if (root != null) {
                    root.removePreference(p);
                }
            }
        }

        p = findPreference ("mp4params");
        // Below API level 18 the MP4 item is removed. From 18 on, the else branch uses p without a
        // null check, so on those levels the key must be present in settings.xml.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            PreferenceScreen root = (PreferenceScreen) findPreference("category_prefs");
            if (root != null && p!= null)
            {
                root.removePreference(p);
            }
        } else {
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Mp4ParamsDialog dlg = new Mp4ParamsDialog();
                    dlg.show(Prefs.this, null);
                    return true;
                }
            });
        }

        p = findPreference ("gifparams");
        // No null check here, so the gifparams key must be present in settings.xml on every API
        // level.
        p.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                GifParamsDialog dlg = new GifParamsDialog();
                dlg.show(Prefs.this, null);
                return true;
            }
         });

        p = findPreference ("gdprdata");
        if (null != p)
        {
            // The GDPR item is kept only once getGDPRValid reads true (stored default false). It
            // is removed from the root screen, not from category_prefs as the items above are.
            if (getGDPRValid(this)) {
                p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning false reports the click as unhandled, so the framework's
                        // default Preference click handling still runs after checkGDPRDataUsage.
                        AdsManager.checkGDPRDataUsage(Prefs.this, findViewById (android.R.id.content));
                        return false;
                    }
                });
            } else {
                PreferenceScreen root = getPreferenceScreen();
                if (root != null) {
                    root.removePreference(p);
                }
            }
        }

        // A SwitchPreference persists its own state under its key, which is the same opensignal
        // key that getUseOpenSignal and setUseOpenSignal use, default true.
        SwitchPreference cb = (SwitchPreference) findPreference ("opensignal");
        if (null != cb)
        {
            if (MyOpenSignal.can(this)) {
                cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the state the switch is about to take. Switching on asks for
                        // permissions through RequestPermissions; switching off calls both
                        // MyOpenSignal.stopDataCollection and MyMobiBurn.stop.
                        if ((boolean) newValue) {
                            RequestPermissions.requestOpenSignal(Prefs.this, findViewById(android.R.id.content));
                        }
                        else {
                            MyOpenSignal.stopDataCollection(Prefs.this);
                            MyMobiBurn.stop(Prefs.this);
                        }
                        // Returning true accepts the change, so the switch stores newValue under
                        // opensignal; returning false would leave the stored value as it was.
                        return true;
                    }
                });
            } else {
                PreferenceScreen root = getPreferenceScreen();
                if (root != null) {
                    root.removePreference(cb);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode 0 is Activity.RESULT_CANCELED, so a cancelled child changes nothing, while
        // RESULT_OK (-1) or any custom code re-reads both flags.
        if (0 != resultCode)
        {
            // The stored flag overwrites the field on the document that DeformerDocFactory hands
            // out, so the change takes effect without a restart.
            DeformerDoc dd = DeformerDocFactory.getDoc();
            dd.oldStyleUndo = oldStyleUndo(this);
            StartActivity.showTooltips = showToolTips(this);
        }
    }

    /**
     * After the base class handles the row click, copies the same two flags as onActivityResult,
     * so they are refreshed on every row click on this screen and not only when a child activity
     * returns.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        DeformerDoc dd = DeformerDocFactory.getDoc();
        dd.oldStyleUndo = oldStyleUndo(this);
        StartActivity.showTooltips = showToolTips(this);
    }

    /**
     * Falls back to the document's current oldStyleUndo when the key was never stored. On a first
     * read the result equals the value already in memory, so assigning it back changes nothing.
     */
    public static boolean oldStyleUndo(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        DeformerDoc dd = DeformerDocFactory.getDoc();
        return sp.getBoolean("oldStyleUndo", dd.oldStyleUndo);
    }

    /**
     * Defaults to StartActivity.showTooltips when the key is unset, so an unstored preference
     * leaves the static value as it is.
     */
    public static boolean showToolTips(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("showToolTips", StartActivity.showTooltips);
    }

    /**
     * Reads key darkPlayBckg and falls back to the current DeformScreen.useBlackBckg when the key
     * was never written.
     */
    public static boolean darkBckg(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("darkPlayBckg", DeformScreen.useBlackBckg);
    }
    /**
     * Reads key lightPlayBckg with default true. sadds writes the same key, so the two form a
     * pair.
     */
    public static boolean adds(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("lightPlayBckg", true);
    }

    /**
     * commit writes to disk before returning, and its boolean success result is ignored here, as
     * in every setter below.
     */
    public static void sadds(Context context, boolean isadds)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("lightPlayBckg", isadds);
        edit.commit();
    }

    /**
     * Returns 2 when gifduration has never been written; setGifDuration overwrites it without any
     * range check.
     */
    public static int getGifDuration (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("gifduration", 2);
    }

    public static void setGifDuration (Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("gifduration", val);
        edit.commit();
    }

    /**
     * Returns 10 when giffps is unset; setGifFps stores any int it is given.
     */
    public static int getGifFps (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("giffps", 10);
    }

    public static void setGifFps (Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("giffps", val);
        edit.commit();
    }

    /**
     * Dithering defaults to true until setGifDither stores a value.
     */
    public static boolean getGifDither (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("gifdither", true);
    }

    public static void setGifDither (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("gifdither", val);
        edit.commit();
    }

    /**
     * Defaults to false, so until setGifDontshow(true) has been called this reads false.
     */
    public static boolean getGifDontshow (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("gifdontshow", false);
    }

    public static void setGifDontshow (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("gifdontshow", val);
        edit.commit();
    }

    /**
     * Keys are case-sensitive: Mp4duration is distinct from gifduration, and it defaults to 4 when
     * unset.
     */
    public static int getMp4Duration (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("Mp4duration", 4);
    }

    public static void setMp4Duration (Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("Mp4duration", val);
        edit.commit();
    }

    /**
     * Returns 15 when Mp4fps is unset.
     */
    public static int getMp4Fps (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("Mp4fps", 15);
    }

    public static void setMp4Fps (Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("Mp4fps", val);
        edit.commit();
    }

    /**
     * Defaults to false until setMp4Dontshow writes a value.
     */
    public static boolean getMp4Dontshow (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("Mp4dontshow", false);
    }

    public static void setMp4Dontshow (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("Mp4dontshow", val);
        edit.commit();
    }

    /**
     * Loop flag defaults to false.
     */
    public static boolean getMp4Loop (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("Mp4loop", false);
    }

    public static void setMp4Loop (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("Mp4loop", val);
        edit.commit();
    }

    /**
     * Defaults to false when systemcamera has never been written.
     */
    public static boolean getUseSystemCamera (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("systemcamera", false);
    }

    public static void setUseSystemCamera (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("systemcamera", val);
        edit.commit();
    }

    /**
     * Stores any int under facing without checking it; getFacing returns it unchanged.
     */
    public static void setFacing (Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("facing", val);
        edit.commit();
    }

    public static int getFacing (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is 0, the back camera.
        return sp.getInt("facing", 0); // FACING_BACK
    }


    /**
     * Reads false until setCalldoradoAsked has run once.
     */
    public static boolean calldoradoAsked (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("calldorado_asked", false);
    }

    /**
     * Always writes true and takes no value, so no method in this class ever resets
     * calldorado_asked to false.
     */
    public static void setCalldoradoAsked (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("calldorado_asked", true);
        edit.commit();
    }

    /**
     * Defaults to false when use_calldorado is unset.
     */
    public static boolean getUseCalldorado (Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("use_calldorado", false);
    }

    public static void setUseCalldorado (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("use_calldorado", val);
        edit.commit();
    }

    /**
     * Unlike most flags here this one defaults to true; the opensignal switch on the settings
     * screen writes the same key.
     */
    public static boolean getUseOpenSignal (Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("opensignal", true);
    }

    public static void setUseOpenSignal (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("opensignal", val);
        edit.commit();
    }

    /**
     * Default false. onCreate reads this once, so changing it while the screen is open does not
     * add or remove the gdprdata item until the screen is created again.
     */
    public static boolean getGDPRValid(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("gdpr", false);
    }

    public static void setGDPRValid (Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("gdpr", val);
        edit.commit();
    }

    /**
     * Returns -1 when gdprconsent has never been stored.
     */
    public static int getGDPRConsent(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("gdprconsent", -1);
    }

    public static void setGDPRConsent(Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("gdprconsent", val);
        edit.commit();
    }

    /**
     * Returns null when no country has been stored, so callers must handle null.
     */
    public static String getCountry(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("country", null);
    }

    /**
     * Passing null for c works like removing the key, after which getCountry returns null again.
     */
    public static void setCountry(Context context, String c)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putString("country", c);
        edit.commit();
    }

    /**
     * Defaults to 0 when whatsend has never been written.
     */
    public static int getWhatSend(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("whatsend", 0);
    }

    public static void setWhatSend(Context context, int val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putInt("whatsend", val);
        edit.commit();
    }

    /**
     * No setter for crop3_4 exists in this class; unless something else writes the key, this
     * returns true.
     */
    public static boolean getScaleTo3_4(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("crop3_4", true);
    }


    /**
     * Reads hwp, default false, paired with setHWPurchased.
     */
    public static boolean getHWPurchased(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("hwp", false);
    }

    public static void setHWPurchased(Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("hwp", val);
        edit.commit();
    }

    /**
     * Reads hwc, default false; setHWCheked writes this same key despite its different spelling.
     */
    public static boolean getHWChecked(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("hwc", false);
    }

    public static void setHWCheked(Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("hwc", val);
        edit.commit();
    }

    /**
     * Writes hws, which getHWSigned reads back with default false.
     */
    public static void setHWSigned(Context context, boolean val)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = sp.edit();
        edit.putBoolean("hws", val);
        edit.commit();
    }

    public static boolean getHWSigned(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("hws", false);
    }

}
