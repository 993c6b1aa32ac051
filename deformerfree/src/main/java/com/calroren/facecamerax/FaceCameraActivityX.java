package com.calroren.facecamerax;

import com.calroren.facecamera.FaceCameraActivity;

/**
 * The camera screen started on most devices; it is the plain camera screen.
 */
public class FaceCameraActivityX extends FaceCameraActivity {
}
