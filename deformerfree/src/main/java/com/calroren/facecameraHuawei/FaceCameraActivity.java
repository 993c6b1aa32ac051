package com.calroren.facecameraHuawei;

/**
 * The camera screen started on Huawei devices; it is the plain camera screen.
 */
public class FaceCameraActivity extends com.calroren.facecamera.FaceCameraActivity {
}
