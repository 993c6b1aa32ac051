package com.calroren.facecamera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calroren.deformerfree.R;

import java.io.FileOutputStream;

/**
 * The camera screen: a preview, a shutter and, on a device with more than one camera, a control
 * that switches between the back and the front camera. The picture's JPEG is written to the file
 * named by the extra "output", then the screen ends with RESULT_OK.
 */
public class FaceCameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
	// 0 = back camera, 1 = front camera (the values of Camera.CameraInfo.facing).
	private static int facing = 0;

	public static int getFacing() {
		return facing;
	}

	public static void setFacing(int f) {
		facing = f;
	}

	private Camera camera;
	private SurfaceHolder holder;
	private int cameraOrientation;
	private Button shutter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		root.addView(preview);
		shutter = new Button(this);
		shutter.setText(R.string.photo);
		shutter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (camera != null) {
					try {
						camera.takePicture(null, null, FaceCameraActivity.this);
						shutter.setEnabled(false);
					} catch (RuntimeException e) {
						// No preview yet: the shutter stays for another try.
					}
				}
			}
		});
		// The shutter, and the camera switch beside it, in a row at the bottom.
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(shutter);
		root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		if (Camera.getNumberOfCameras() > 1) {
			Button switchCamera = new Button(this);
			switchCamera.setText(R.string.switchcamera);
			switchCamera.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					facing = 1 - facing;
					releaseCamera();
					openCamera();
				}
			});
			buttons.addView(switchCamera);
		}
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	private void openCamera() {
		try {
			// The camera with the wanted facing, else the first one.
			int id = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing)
					id = i;
			}
			Camera.getCameraInfo(id, info);
			camera = Camera.open(id);
			// Turns preview and picture upright for the screen's rotation.
			int degrees = 90 * getWindowManager().getDefaultDisplay().getRotation();
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
				cameraOrientation = (info.orientation + degrees) % 360;
			} else {
				cameraOrientation = (info.orientation - degrees + 360) % 360;
				camera.setDisplayOrientation(cameraOrientation);
			}
			Camera.Parameters params = camera.getParameters();
			params.setRotation(cameraOrientation);
			camera.setParameters(params);
			if (holder != null)
				startPreview();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			shutter.setEnabled(true);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
		}
	}

	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (camera != null)
			startPreview();
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
	}

	public void onPictureTaken(byte[] data, Camera cam) {
		try {
			FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("output"));
			out.write(data);
			out.close();
			setResult(RESULT_OK);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
