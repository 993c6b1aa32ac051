/*
 * Reads and writes camera-screen settings kept in the app's default SharedPreferences. The chosen
 * lens is stored as an int and read back by getCameraFacing. Preview and picture sizes are looked
 * up per lens as strings and parsed into a size pair. Face detector options are built from values
 * fixed in the code.
 */
package com.calroren.facecamerax;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;
import com.google.common.base.Preconditions;
import com.google.mlkit.vision.face.FaceDetectorOptions;

/**
 * Utility class to retrieve shared preferences.
 */
public class PreferenceUtils {

    public static int getCameraFacing(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives 0 when no lens has been saved yet.
        return preferences.getInt("camerax_facing", 0);
    }

    public static void setCameraFacing(Context context, int lens)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preferences.edit();

        ed.putInt("camerax_facing", lens);
        // apply makes the new value visible to later reads at once and writes it to disk in the
        // background.
        ed.apply();
    }

    @Nullable
    public static CameraSource.SizePair getCameraPreviewSizePair(Context context, int cameraId)
    {
        // 0 = rear camera, 1 = front camera
        Preconditions.checkArgument(cameraId == 0
                || cameraId == 1);
        // The key pair depends on the lens, so cameraId 1 reads both front-camera keys and
        // cameraId 0 reads both rear-camera keys.
        String previewSizePrefKey;
        String pictureSizePrefKey;
        if (cameraId == 0) {
            previewSizePrefKey = "pref_key_rear_camera_preview_size";
            pictureSizePrefKey = "pref_key_rear_camera_picture_size";
        } else
            {
            previewSizePrefKey = "pref_key_front_camera_preview_size";
            pictureSizePrefKey = "pref_key_front_camera_picture_size";
        }
        // Any exception while reading or parsing either string, such as a malformed size, is
        // caught below.
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return new CameraSource.SizePair(
                    Size.parseSize(sharedPreferences.getString(previewSizePrefKey, null)),
                    Size.parseSize(sharedPreferences.getString(pictureSizePrefKey, null)));
        } catch (Exception e) {
            // Callers get null instead of a partial pair and must handle having no stored sizes.
            return null;
        }
    }

    public static FaceDetectorOptions getFaceDetectorOptions(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean landmarkMode = false;
        boolean contourMode = true;
        boolean classificationMode =  false;
        int performanceMode = FaceDetectorOptions.PERFORMANCE_MODE_FAST;
        // true selects 0.1f, a smaller minimum face fraction than the 0.15f alternative.
        boolean minFaceSize = true;

        // The result has contours on, landmarks and classification off, and fast performance mode.
        return new FaceDetectorOptions.Builder()
                .setLandmarkMode( landmarkMode ? FaceDetectorOptions.LANDMARK_MODE_ALL : FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode( contourMode ? FaceDetectorOptions.CONTOUR_MODE_ALL : FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setClassificationMode( classificationMode ? FaceDetectorOptions.CLASSIFICATION_MODE_ALL : FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .setPerformanceMode(performanceMode)
                .setMinFaceSize(minFaceSize ? 0.1f : 0.15f)
                .build();
    }
}
