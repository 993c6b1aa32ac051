/*
 * Runs Android runtime permission requests for several feature groups and calls back into the app
 * once they are settled. Each request method builds an anonymous InternalRequestPermissions whose
 * constructor checks, asks or runs the callback at once, and stores it in the static
 * internalRequest. The host must forward its permission results to onRequestPermissionsResult,
 * which matches the request code against that stored object and calls process or noPermissions.
 * Only one request is tracked at a time, because each new one replaces the last.
 */
package com.calroren.deformerfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Requests runtime permissions and runs a callback once they are granted.
 */
public class RequestPermissions {
    // Camera
    public static final int RC_HANDLE_CAMERA_PERM = 1;
    // Storage
    public static final int RC_HANDLE_OPENIMAGE_PERM = 2;
    // Calldorado
    public static final int RC_HANDLE_CALLDORADO_PERM = 3;
    // ALERT_WINDOW
    public static final int RC_HANDLE_ALERT_WINDOW_PERM = 4;

    public static final int RC_HANDLE_OPENSIGNAL_PERM = 11;

    /**
     * Assigned only after the constructor returns, so callbacks run synchronously by the
     * constructor never use it; later results go to whichever request was created last.
     */
    public static InternalRequestPermissions internalRequest;

    /**
     * On grant it starts data collection and initialises a second helper with the activity; the
     * fragment variant does nothing.
     */
    static void requestOpenSignal(final Activity activity, View view) {
        internalRequest = new InternalRequestPermissions(
                activity,
                new String[] {
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.INTERNET,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE
                },
                RC_HANDLE_OPENSIGNAL_PERM,
                view,
                R.string.permission_camera) {
            @Override
            public void process(Activity activity) {
                MyOpenSignal.startDataCollection(activity);
                MyMobiBurn.init(activity);
            }

            @Override
            public void process(Fragment fragment) {
            }
        };
    }
    /**
     * Covers camera plus external storage; once all are granted, the activity's camera() runs.
     */
    static void requestCameraPermission(final StartActivity activity, View view) {
        internalRequest = new InternalRequestPermissions(
            activity,
            new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE },
            RC_HANDLE_CAMERA_PERM,
            view,
            R.string.permission_camera
        ) {
            @Override
            public void process(Activity _activity) {
                activity.camera();
            }

            @Override
            public void process(Fragment fragment) {
            }
        };
    }
    /**
     * Overrides noPermissions so that startup continues through onCreateInternal(false) instead of
     * showing the error dialog.
     */
    static void requestStoragePermission(final StartActivity activity, View view) {
        internalRequest = new InternalRequestPermissions(
            activity,
            new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            },
            RC_HANDLE_OPENIMAGE_PERM,
            view,
            R.string.permission_storage
        ) {
            @Override
            public void process(Activity _activity) {
                activity.onCreateInternal(true);
            }

            @Override
            public void noPermissions(Activity _activity) {
                activity.onCreateInternal(false);
            }

            @Override
            public void process(Fragment fragment) {
            }
        };
    }
    /**
     * Both process overrides are empty, so a grant triggers nothing further, while a denial still
     * shows the default error dialog.
     */
    static void requestCalldoradoPermission(Activity activity, View view) {
        internalRequest = new InternalRequestPermissions(
            activity,
            new String[] {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED
            },
            RC_HANDLE_CALLDORADO_PERM,
            view,
            R.string.permission_contacts
        ) {
            @Override
            public void process(Activity activity) {
            }
            @Override
            public void process(Fragment fragment) {
            }
        };
    }

    /**
     * All of its work happens in the constructor, so creating the object starts the request;
     * subclasses supply what happens on grant or denial.
     */
    public static abstract class InternalRequestPermissions {
        public int rcID;
        /**
         * The first argument may be an Activity or a Fragment. For a Fragment, its host activity
         * is used for the checks and the fragment makes the request, so the result reaches the
         * fragment.
         */
        public InternalRequestPermissions(Object activity, final String[] permissions, int rcID, View view, int rationaleId) {
            final boolean isMarshmallowFeature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            Activity activityI = activity instanceof Activity ? (Activity) activity : null;
            final Fragment fragmentI = activity instanceof Fragment ? (Fragment)activity : null;
            if (fragmentI != null) activityI = fragmentI.getActivity();
            final Activity activityIStatic = activityI;
            this.rcID = rcID;

            // Для версий ниже Android-6 сразу вызываем метод и на этом заканчиваем
            if (!isMarshmallowFeature) {
                if (fragmentI == null)
                    process(activityIStatic);
                else
                    process(fragmentI);
                return;
            }

            ArrayList<String> permlist = new ArrayList<>();
            for(int i = 0; i < permissions.length; i++) {
                // Only permissions not yet granted are collected, so a partly granted group asks
                // only for the rest.
                if (ActivityCompat.checkSelfPermission(activityIStatic, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                    permlist.add(permissions[i]);
            }
            // если нет ни одного запрещенного разрешения, то вызываем метод и заканчиваем
            if (permlist.size() == 0) {
                if (fragmentI == null)
                    process(activityIStatic);
                else
                    process(fragmentI);
                return;
            }

            // если запрещено только разрешение SYSTEM_ALERT_WINDOW, то вызываем метод и заканчиваем
            if (permlist.size() == 1 && permlist.get(0).compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                if (fragmentI == null)
                    process(activityIStatic);
                else
                    process(fragmentI);
                return;
            }


            final String[] perm = new String[permlist.size()];
            // Request directly unless a rationale should be shown first.
            boolean shouldRequest = true;
            for(int i = 0; i < permlist.size(); i++) {
                perm[i] = permlist.get(i);
                // If the system wants a rationale for any one of them, the whole set goes through
                // the snackbar.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activityIStatic, perm[i]))
                    shouldRequest = false;
            }
            if (shouldRequest) {
                if (fragmentI != null && isMarshmallowFeature) {
                    fragmentI.requestPermissions(perm, rcID);
                }
                else {
                    ActivityCompat.requestPermissions(activityIStatic, perm, rcID);
                }
            }
            else {
                // Show the rationale in a snackbar whose action requests the permissions.

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (fragmentI != null && isMarshmallowFeature) {
                            fragmentI.requestPermissions(perm, InternalRequestPermissions.this.rcID);
                        }
                        else {
                            ActivityCompat.requestPermissions(activityIStatic, perm, InternalRequestPermissions.this.rcID);
                        }
                    }
                };

                // The snackbar stays until acted on, and its OK action makes the same request with
                // the stored rcID.
                Snackbar.make(view, rationaleId, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, listener)
                        .show();
            }
        }

        public abstract void process(Activity activity);
        /**
         * By default a denial shows the error dialog; overrides may carry on without the
         * permissions.
         */
        public void noPermissions(Activity activity) {
            RequestPermissions.showError(activity);
        }
        public abstract void process(Fragment fragment);
    };

    static void requestAlertWindowPerm(Activity activity) {
        String name = activity.getPackageName();
        // Opens the system overlay-permission screen for this package; its outcome arrives through
        // the activity-result callback with RC_HANDLE_ALERT_WINDOW_PERM.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + name));
        activity.startActivityForResult(intent, RequestPermissions.RC_HANDLE_ALERT_WINDOW_PERM);
    }

    public static boolean onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions, final int[] grantResults) {
        // Returns false when no request is pending or the code belongs to another request, leaving
        // the caller to handle it.
        if (internalRequest==null || internalRequest.rcID!=requestCode)
            return false;
        // For the overlay code, overlay access decides between the callback and the error dialog,
        // with access assumed below API 23; execution then continues into the grant-result loop
        // below.
        if (requestCode == RC_HANDLE_ALERT_WINDOW_PERM) {
            boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(activity) : true;
            if (!ok)
                RequestPermissions.showError(activity);
            else
                RequestPermissions.internalRequest.process(activity);
        }
        // An empty result array, as when the request is interrupted, counts as a denial.
        boolean bFires = grantResults.length > 0;
        boolean bAlertWinNeeded = false;
        // Any denied permission other than the overlay stops the loop and denies the whole
        // request. A denied overlay permission only flags a settings trip while overlays are still
        // not allowed, and grantResults is read at each index of permissions.
        for (int i=0; i<permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                continue;
            if (permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW)==0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity))
                    bAlertWinNeeded = true;
            } else {
                bFires = false;
                break;
            }
        }
        if (bFires) {
            // For example, when everything except SYSTEM_ALERT_WINDOW is granted on API 23+
            // without overlay access, the settings screen opens instead of process running.
            if (bAlertWinNeeded)
                RequestPermissions.requestAlertWindowPerm(activity);
            else
                RequestPermissions.internalRequest.process(activity);
        } else {
            RequestPermissions.internalRequest.noPermissions(activity);
        }
        return true;
    }

    /**
     * Shows a dialog titled with the activity title; its OK listener is empty, so the button just
     * dismisses it.
     */
    private static void showError(Activity activity) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
