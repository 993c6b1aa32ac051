/*
 * Runs the editing screen for a deformed photo and relays user actions to the shared document
 * returned by DeformerDocFactory.getDoc(). The activity registers itself with that document as its
 * view holder, and the document calls back through updateImage, updateUndoRedo, updatePlayState
 * and the animation callbacks to keep the controls in step. A set of *OnScreen flags records which
 * bars are open, and the show/hide helpers keep those flags and the button visibility consistent.
 * A second mode, send mode, hides the editing controls and offers effect thumbnails plus save and
 * send. Saving renders on worker threads that report back to UI-thread Handlers, sharing the
 * static tmpSavedFileName with onActivityResult and the send flow.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import com.squareup.seismic.ShakeDetector;

/**
 * Implements ViewHolder so the document can push image, undo/redo and play-state changes back to
 * the screen, and implements TmpSaver so SendPicture can ask it to render temporary files. Each
 * TmpSaver method reports completion through a Handler message.
 */
public class DeformScreen extends Activity implements View.OnClickListener, ViewHolder, TmpSaver, SeekBar.OnSeekBarChangeListener {
	private ImageButton[] toolBtns;
	/**
	 * Request code checked first in onActivityResult; any result with this code repaints the image
	 * and marks the drawing as modified, which makes the back key prompt for saving.
	 */
	private static final int DRAW = 3;
	/**
	 * Tool indices 0 to 6 follow the order of toolBtns in initBtns and the case labels in setTools
	 * and setSizesIcones, so adding a tool means changing all three together.
	 */
	private static int NUM_TOOLS = 7;

	private ImageButton[] sizeBtns;
	private static int NUM_SIZES = 3;
	private ImageButton[] strengthBtns;
	private static int NUM_STRENGTH = 3;
	private ImageButton[] presetBtns;
	private ImageButton btnTools, btnUndo, btnRedo, btnPresets, btnMagic, btnSend, btnNext, btnSave, btnHide, btnLevel;
	private ImageButton btnEffectNo, btnEffect1, btnEffect2, btnEffect3, btnPlay;

	private RelativeLayout barSizes, barStrength, barPresets, barShare, barPower;
	public static DeformScreenView imageView;

	private HorizontalScrollView presetGallery;

	private View barTools, barEffects;

	/**
	 * Static, so the mode persists when the activity is recreated in the same process;
	 * loadInterface reapplies it through setSendMode(sendMode).
	 */
	private static boolean sendMode;

	ProgressDialog progressFb;

	private SeekBar seekBar;

	/**
	 * On KITKAT and later a save writes to a local file and then asks the user for a destination
	 * through ACTION_CREATE_DOCUMENT; onActivityResult copies the file there.
	 */
	private boolean newSave = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	/**
	 * Request codes for the create-document chooser; onActivityResult treats all three the same
	 * way and copies tmpSavedFileName into the URI the user picked.
	 */
	private int SAVE_PICTURE = 1309;
	private int SAVE_MP4 = 1310;
	private int SAVE_GIF = 1311;

	/**
	 * Binds the tool, size and strength buttons from the layout and builds the preset gallery in
	 * code. It must run after setContentView, because every findViewById here depends on the
	 * current layout.
	 */
	private void initBtns() {
		toolBtns = new ImageButton[NUM_TOOLS];
		sizeBtns = new ImageButton[NUM_SIZES];

		// The presets list is needed to size presetBtns, so the document is prepared here if
		// nothing has filled it yet.
		if (DeformerDocFactory.getDoc().presets == null)
			DeformerDocFactory.getDoc().prepare(this, true);
		presetBtns = new ImageButton[DeformerDocFactory.getDoc().presets.length];

		strengthBtns = new ImageButton[NUM_STRENGTH];

		toolBtns[0] = (ImageButton) findViewById(R.id.tool_move);
		toolBtns[1] = (ImageButton) findViewById(R.id.tool_zoomin);
		toolBtns[2] = (ImageButton) findViewById(R.id.tool_zoomout);
		toolBtns[3] = (ImageButton) findViewById(R.id.tool_rotleft);
		toolBtns[4] = (ImageButton) findViewById(R.id.tool_rotright);
		toolBtns[5] = (ImageButton) findViewById(R.id.tool_bomb);
		toolBtns[6] = (ImageButton) findViewById(R.id.tool_undo);

		for (int i = 0; i < NUM_TOOLS; i++)
			toolBtns[i].setOnClickListener(this);

		sizeBtns[0] = (ImageButton) findViewById(R.id.tool_small);
		sizeBtns[1] = (ImageButton) findViewById(R.id.tool_mid);
		sizeBtns[2] = (ImageButton) findViewById(R.id.tool_large);

		for (int i = 0; i < NUM_SIZES; i++)
			sizeBtns[i].setOnClickListener(this);

		// Preset Gallery
		presetGallery = (HorizontalScrollView) findViewById(R.id.gallery_presets);
		// Preset buttons are created in code without view ids, so onClick finds them by identity
		// through getPreset instead of through the id switch.
		LinearLayout inner = new LinearLayout(this);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		final int n = DeformerDocFactory.getDoc().presets.length;
		File mCacheDir = getExternalCacheDir();
		for (int i = 0; i < n; i++) {
			presetBtns[i] = new ImageButton(this);
			presetBtns[i].setOnClickListener(this);
			try {
				// Icons are read from the external cache as "<preset>_ico.jpg". A missing file
				// decodes to null and leaves an empty button. An exception, including a null cache
				// directory, or an OutOfMemoryError skips addView, so that preset is not shown,
				// yet its button keeps its slot and listener in presetBtns.
				Bitmap bm = BitmapFactory.decodeFile(mCacheDir.toString() + "/" + DeformerDocFactory.getDoc().presets[i] + "_ico.jpg");
				presetBtns[i].setImageBitmap(bm);
				inner.addView(presetBtns[i]);

			} catch (OutOfMemoryError t) {

			} catch (Exception e) {

			}
		}
		presetGallery.addView(inner);

		// Index 0 is the "h" button, so the curToolStrength of 0 set in onCreate highlights
		// strength_h.
		strengthBtns[0] = (ImageButton) findViewById(R.id.strength_h);
		strengthBtns[1] = (ImageButton) findViewById(R.id.strength_m);
		strengthBtns[2] = (ImageButton) findViewById(R.id.strength_l);

		for (int i = 0; i < NUM_STRENGTH; i++)
			strengthBtns[i].setOnClickListener(this);

		setBtnStatus();

	}

	/**
	 * Highlights the button whose index equals curToolID, curToolSize and curToolStrength, and
	 * gives every other button the plain background. It must be called after any of those three
	 * fields changes.
	 */
	private void setBtnStatus() {
		for (int i = 0; i < NUM_TOOLS; i++) {
			if (i == curToolID)
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			else
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg);
		}

		for (int i = 0; i < NUM_SIZES; i++) {
			if (i == curToolSize)
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			else
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg);
		}
		for (int i = 0; i < NUM_STRENGTH; i++) {
			if (i == curToolStrength)
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			else
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg);
		}

	}

	/**
	 * Slot 0 holds a square crop of the current image, and slots 1 to 3 hold that crop passed
	 * through effects 0 to 2. They are used as thumbnails on the effect buttons in send mode.
	 */
	private Bitmap[] effectsBMs = new Bitmap[4];
	private final int EFFECT_BTN_SIZE = 72;

	/**
	 * Builds the effect thumbnails. It draws the centered square of the full image into a 72 by 72
	 * bitmap, then derives the three effect versions from it with the native HandDrawNDK.
	 */
	private void createEffectsBMs() {
		effectsBMs[0] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, Bitmap.Config.RGB_565);
		effectsBMs[1] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, Bitmap.Config.RGB_565);
		effectsBMs[2] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, Bitmap.Config.RGB_565);
		effectsBMs[3] = Bitmap.createBitmap(EFFECT_BTN_SIZE, EFFECT_BTN_SIZE, Bitmap.Config.RGB_565);
		Canvas cnv = new Canvas(effectsBMs[0]);
		int w = DeformerDocFactory.getDoc().getCurBitmap().getWidth();
		int h = DeformerDocFactory.getDoc().getCurBitmap().getHeight();

		// Takes the largest centered square. For example, with w=800 and h=600 the result is
		// wh=600 and x0=100, so the source rect is (100,0)-(700,600), which is then scaled to 72
		// by 72.
		int x0 = 0, y0 = 0, wh;
		if (w > h) {
			wh = h;
			x0 = (w - h) / 2;
		} else {
			wh = w;
			y0 = (h - w) / 2;
		}
		Rect r1 = new Rect(x0, y0, x0 + wh, y0 + wh);
		// Both bitmaps use the RGB_565 config, so the thumbnails have no alpha channel. The
		// filtering paint smooths the strong downscale.
		RectF r2 = new RectF(0, 0, EFFECT_BTN_SIZE, EFFECT_BTN_SIZE);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		cnv.drawBitmap(DeformerDocFactory.getDoc().getRealCurBitmap(), r1, r2, p);

		// The third argument, 0, 1 or 2, is the effect index. It matches the index that onClick
		// passes to applyEffect for effect1, effect2 and effect3.
		com.zenvetec.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[1], 0);
		com.zenvetec.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[2], 1);
		com.zenvetec.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[3], 2);
	}

	/**
	 * Switches between editing and send mode. Entering send mode closes every bar, builds
	 * thumbnails, hides the editing buttons and shows save, send and the effects bar. Leaving it
	 * drops the thumbnails and restores the editing buttons according to the document state.
	 */
	private void setSendMode(boolean send) {
		sendMode = send;
		if (send) {
			hideBarPresets();
			hideBarTools();
			hideBarPower();
			// If building thumbnails fails, the effect buttons keep their old images, but the rest
			// of the mode switch still runs.
			try {
				createEffectsBMs();
				btnEffectNo.setImageBitmap(effectsBMs[0]);
				btnEffect1.setImageBitmap(effectsBMs[1]);
				btnEffect2.setImageBitmap(effectsBMs[2]);
				btnEffect3.setImageBitmap(effectsBMs[3]);
			} catch (Exception e) {

			}
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnSave.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
			barEffects.setVisibility(View.VISIBLE);
		} else {
			// Releases the thumbnail references when send mode ends; createEffectsBMs builds new
			// ones the next time send mode starts.
			for (int i = 0; i < 4; i++)
				effectsBMs[i] = null;
			btnTools.setVisibility(View.VISIBLE);
			updateUndoRedo();
			// Presets and magic work on detected faces, so both buttons stay hidden when the
			// document reports no faces.
			if (DeformerDocFactory.getDoc().getNumFaces() == 0) {
				btnPresets.setVisibility(View.INVISIBLE);
				btnMagic.setVisibility(View.INVISIBLE);
			} else {
				btnPresets.setVisibility(View.VISIBLE);
				btnMagic.setVisibility(View.VISIBLE);
			}
			btnNext.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			btnHide.setVisibility(View.VISIBLE);
			btnSave.setVisibility(View.INVISIBLE);
			btnSend.setVisibility(View.INVISIBLE);
			barEffects.setVisibility(View.INVISIBLE);
		}
		// The document is told about the mode and playback is stopped in both directions, then the
		// view is repainted to show the new effect state.
		DeformerDocFactory.getDoc().setEffectsMode(send);
		stopPlay();
		imageView.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		stopPlay();
		loadInterface();
	}

	/**
	 * Inflates the layout, rebinds every view field and listener, and then reapplies the current
	 * tool, undo/redo, power and send-mode state. Because it runs again on each configuration
	 * change, it must reapply state rather than reset it.
	 */
	private void loadInterface() {
		try {
			// If inflation fails, a toast is shown and every view field keeps its previous value,
			// or stays null on first load.
			setContentView(R.layout.deformscreen);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
			return;
		}
		imageView = (DeformScreenView) findViewById(R.id.image_view);
		barTools = findViewById(R.id.bar_tools);
		barSizes = (RelativeLayout) findViewById(R.id.bar_sizes);
		barStrength = (RelativeLayout) findViewById(R.id.bar_strength);
		barPresets = (RelativeLayout) findViewById(R.id.bar_presets);

		barPower = (RelativeLayout) findViewById(R.id.bar_power);
		barPower.setFocusableInTouchMode(true);

		barEffects = findViewById(R.id.bar_effects);
		btnEffectNo = (ImageButton) findViewById(R.id.effectNo);
		btnEffectNo.setOnClickListener(this);
		btnEffect1 = (ImageButton) findViewById(R.id.effect1);
		btnEffect1.setOnClickListener(this);
		btnEffect2 = (ImageButton) findViewById(R.id.effect2);
		btnEffect2.setOnClickListener(this);
		btnEffect3 = (ImageButton) findViewById(R.id.effect3);
		btnEffect3.setOnClickListener(this);

		btnNext = (ImageButton) findViewById(R.id.next);
		btnNext.setOnClickListener(this);
		btnSend = (ImageButton) findViewById(R.id.send);
		btnSend.setOnClickListener(this);
		btnTools = (ImageButton) findViewById(R.id.tools);
		btnTools.setOnClickListener(this);

		btnUndo = (ImageButton) findViewById(R.id.undo);
		btnUndo.setOnClickListener(this);
		btnRedo = (ImageButton) findViewById(R.id.redo);
		btnRedo.setOnClickListener(this);
		btnPresets = (ImageButton) findViewById(R.id.presets);
		btnPresets.setOnClickListener(this);
		// A long press on presets runs the same magic action as the magic button and the shake
		// gesture.
		btnPresets.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				DeformerDocFactory.getDoc().magic(DeformScreen.this);
				return true;
			}
		});
		btnMagic = (ImageButton) findViewById(R.id.magic);
		btnMagic.setOnClickListener(this);
		btnHide = (ImageButton) findViewById(R.id.hide);
		btnHide.setOnClickListener(this);
		btnLevel = (ImageButton) findViewById(R.id.level);
		btnLevel.setOnClickListener(this);
		btnSave = (ImageButton) findViewById(R.id.save);
		btnSave.setOnClickListener(this);

		btnPlay = (ImageButton) findViewById(R.id.play);
		btnPlay.setOnClickListener(this);

		seekBar = (SeekBar) findViewById(R.id.power);
		seekBar.setOnSeekBarChangeListener(this);

		// The ad placeholder is hidden here when ads are off, and hidden again below when ads are
		// off for this screen.
		adsView = findViewById(R.id.adsplace);
		if (adsView != null) {
			if (!StartActivity.showAds) {
				adsView.setVisibility(View.GONE);
			}
		}

		initBtns();

		// On first load barToolsOnScreen is false, so this call returns at once. After a
		// configuration change with the tools bar open, it restores the buttons and clears the
		// flag for the new layout.
		hideBarTools();
		setTools();

		updateUndoRedo();
		updatePower(DeformerDocFactory.getDoc().getPower());

		// Reapplies the persisted static mode to the newly inflated views.
		setSendMode(sendMode);

		mPrefs = getSharedPreferences("com.zenvetec.fb", 0);
		if (!StartActivity.noAdsOnDeformScreen && StartActivity.showAds)
			bannerView = AdsManager.startAdsInView(this);
		else
			findViewById(R.id.adsplace).setVisibility(View.GONE);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// OnCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restores a saved document first. The screen then closes itself unless the document holds
		// a usable initial image or scaled bitmap.
		super.onCreate(savedInstanceState);
		// Must come before the bitmap check, so that a document read back after process death can
		// satisfy it.
		restoreInstanceState(savedInstanceState);
		boolean exit = false;
		// The do/while(false) acts as a breakable block: either live bitmap breaks out with exit
		// still false, and only when both are missing or recycled does exit become true.
		do {
			if (DeformerDocFactory.getDoc().initialImage != null && !DeformerDocFactory.getDoc().initialImage.isRecycled())
				break;
			if (DeformerDocFactory.getDoc().scaledBitmap != null && !DeformerDocFactory.getDoc().scaledBitmap.isRecycled())
				break;
			exit = true;
		} while (false);

		if (exit) {
			finish();
			return;
		}

		// The purchase check runs only on a fresh start, not when the activity is restored from a
		// saved state.
		if (savedInstanceState == null) {
			Huawei.init(this);
			if (!Huawei.isPurchased(this) && DeformerDocFactory.getDoc().initialImage != null)
				Huawei.purchase(this);
		}

		correctOrientation();

		// The default tool is move (0), at middle size (1) with strength index 0; loadInterface
		// applies these through setTools and setBtnStatus.
		curToolID = 0;
		curToolSize = 1;
		curToolStrength = 0;

		// Registers this activity as the document's callback target before the interface loads, so
		// that document callbacks reach this screen.
		DeformerDocFactory.getDoc().setViewHolder(DeformScreen.this);
		DeformerDocFactory.getDoc().oldStyleUndo = Prefs.oldStyleUndo(this);

		StartActivity.showTooltips = Prefs.showToolTips(this);
		showToolTips = StartActivity.showTooltips;

		loadInterface();

		// Saving MP4 is offered only from JELLY_BEAN_MR2 on. On older systems, save() drops the
		// MP4 item and SaveTmpAnimationMP4 writes a GIF instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			canSaveMP4 = true;
		else
			canSaveMP4 = false;

		// An accelerometer is only recorded here; postScale creates the shake detector when faces
		// are also present.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mAccelerometer != null) {
			hasAccelerometer = true;
		} else {
			hasAccelerometer = false;
		}
	}

	private void correctOrientation() {
	}

	ShakeDetector shakeDetector = null;
	private SensorManager mSensorManager;
	private boolean hasAccelerometer = false;

	/**
	 * Finishes setup once the image is scaled and face detection has run. It replaces any old
	 * shake detector, shows or hides the face buttons, and may show a tooltip once per activity
	 * instance.
	 */
	private void postScale() {
		// Stopping and discarding the previous detector keeps a repeated call from leaving two
		// listeners running on the sensor.
		if (shakeDetector != null)
			shakeDetector.stop();
		shakeDetector = null;

		int toolTipString = R.string.movetip;

		if (DeformerDocFactory.getDoc().getNumFaces() == 0) {
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
		} else {
			if (hasAccelerometer) {
				// The detector is stopped while magic runs and started again afterwards, so shakes
				// during the change do not queue more magic calls.
				shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
					@Override
					public void hearShake() {
						shakeDetector.stop();
						DeformerDocFactory.getDoc().magic(DeformScreen.this);
						shakeDetector.start(mSensorManager);
					}
				});
				toolTipString = R.string.shaketip;
				shakeDetector.start(mSensorManager);
			}
			if (!sendMode) {
				btnPresets.setVisibility(View.VISIBLE);
				btnMagic.setVisibility(View.VISIBLE);
			}
		}

		// The tooltip appears at most once for each activity instance, because showToolTips is
		// cleared after the first time. The persistent counter in the "tooltip" preferences grows
		// by one each time it is shown.
		if (showToolTips && !sendMode) {
			// Record how many times the tooltip has been called
			SharedPreferences tipPrefs = getSharedPreferences("tooltip", 0);
			SharedPreferences.Editor tipPrefsEditor = tipPrefs.edit();
			long n = tipPrefs.getLong("tooltip_count", 0);

			tipPrefsEditor.putLong("tooltip_count", n + 1);
			tipPrefsEditor.commit();

			ToolTip.show(this, toolTipString);
			showToolTips = false;
		}

	}

	/**
	 * Scales the document bitmap to the given size and shows it. If the face data did not come
	 * from the camera, it runs face detection on a background task and calls postScale after that;
	 * otherwise it calls postScale at once.
	 */
	public void InitialScaleBitmap(int width, int height) {

		DeformerDocFactory.getDoc().scaleBitmap(this, width, height, false, false);

		imageView.setImageBitmap(DeformerDocFactory.getDoc().getCurBitmap());
		if (DeformerDocFactory.getDoc().faceProcess == null || !DeformerDocFactory.getDoc().faceProcess.useFromCamera) {

			new AsyncTask<Void, Void, Void>() {
				ProgressDialog progress;

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected void onPostExecute(Void v) {
					postScale();
				}

				// Runs off the UI thread. It needs a scaled bitmap; if there is none, faceProcess
				// is left as it was. postScale runs in onPostExecute on the UI thread either way.
				@Override
				protected Void doInBackground(Void... params) {
					if (DeformerDocFactory.getDoc().scaledBitmap != null) {
						DeformerDocFactory.getDoc().faceProcess = new FaceProcess(DeformScreen.this, DeformerDocFactory.getDoc().scaledBitmap);
					}
					return null;
				}

			}.execute();
		} else
			postScale();
	}

	/**
	 * Sends touches either to the open bar or to the document. It returns true when the event is
	 * consumed. In send mode all touches are swallowed.
	 */
	public boolean ProcessMouseEvent(MotionEvent event) {
		if (sendMode)
			return true;

		// With the tools bar open, a touch closes it and is still passed to the document, so the
		// same stroke starts editing.
		if (barToolsOnScreen) {
			hideBarTools();
			return DeformerDocFactory.getDoc().ProcessMouseEvent(event);
		}

		if (barPresetsOnScreen) {
			// Open preset or share bars swallow the whole gesture and close when the finger lifts.
			// The mask removes the pointer index bits so multi-touch up events compare correctly.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				hideBarPresets();
			return true;
		}

		if (barShareOnScreen) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				hideBarShare();
			return true;
		}

		if (DeformerDocFactory.getDoc().ProcessMouseEvent(event)) {
			return true;
		}

		return false;
	}

	/**
	 * Maps a view-space point to image space. Before a view exists, the point is returned
	 * unchanged.
	 */
	public PointF viewToImage(PointF event) {
		if (imageView == null)
			return event;
		return imageView.viewToImage(event);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// ViewHolder implementation
	public void updateImage() {
		// Posted to the UI thread because document callbacks may come from worker threads. The
		// view is cleared and then given the document's current bitmap.
		runOnUiThread(new Runnable() {
			public void run() {
				imageView.setImageBitmap(null);

				Bitmap bm = DeformerDocFactory.getDoc().getCurBitmap();
				imageView.setImageBitmap(bm);
				imageView.invalidate();
			}
		});
	}

	/**
	 * Does nothing while the buttons are hidden or before the layout is bound, so a document
	 * update cannot reveal undo or redo on a hidden toolbar.
	 */
	public void updateUndoRedo() {
		if (!buttonsOnScreen)
			return;
		if (btnUndo == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (DeformerDocFactory.getDoc().canUndo()) {
					btnUndo.setVisibility(View.VISIBLE);
				} else {
					btnUndo.setVisibility(View.INVISIBLE);
				}

				if (DeformerDocFactory.getDoc().canRedo()) {
					btnRedo.setVisibility(View.VISIBLE);
				} else {
					btnRedo.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void updatePower(int power) {
	}

	/**
	 * Chooses the pause or play icon from the document's play state. The dark variants are used
	 * when the black background preference is on, and the play icon also depends on whether the
	 * buttons are shown.
	 */
	public void updatePlayState() {
		if (DeformerDocFactory.getDoc().isOnPlay()) {
			if (useBlackBckg)
				btnPlay.setImageResource(R.drawable.pause_dark);
			else
				btnPlay.setImageResource(R.drawable.pause);
		} else {
			if (useBlackBckg)
				btnPlay.setImageResource(buttonsOnScreen ? R.drawable.play : R.drawable.play_dark);
			else
				btnPlay.setImageResource(R.drawable.play);
		}
	}

	/**
	 * Disables every view under R.id.root during an animation and pauses the shake detector, so no
	 * input changes the document mid-animation; animationStopped reverses both.
	 */
	public void animationStarted() {
		setChildrenEnabled(false);
		if (shakeDetector != null)
			shakeDetector.stop();
	}

	public void animationStopped() {
		setChildrenEnabled(true);
		if (shakeDetector != null)
			shakeDetector.start(mSensorManager);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Android Events
	// ///////////////////////////////////////////////////////////////////////////////////////
	private SharedPreferences mPrefs;
	private boolean showToolTips = false;

	/**
	 * Forwards the lifecycle to the document so it can pause or resume its own work with the
	 * screen.
	 */
	public void onResume() {
		super.onResume();

		DeformerDocFactory.getDoc().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		DeformerDocFactory.getDoc().pause();
	}

	// On/Off state of buttons and bars
	private boolean buttonsOnScreen = true;
	boolean mLandscape = false;
	/**
	 * Which overlay bar is open. ProcessMouseEvent and onBackPressed check these in order, and
	 * each show/hide helper keeps its flag in step with visibility.
	 */
	private boolean barToolsOnScreen = false;
	private boolean barPresetsOnScreen = false;
	private boolean barShareOnScreen = false;

	/**
	 * Indices into toolBtns, sizeBtns and strengthBtns. setTools sends all three to the document
	 * and setBtnStatus highlights them.
	 */
	int curToolID;
	int curToolSize;
	int curToolStrength;

	/**
	 * Finds the tapped button's index by reference comparison. An unknown view leaves the
	 * selection unchanged; otherwise the icons, document tool and highlights are refreshed.
	 */
	private void selectTool(View toolBtn) {
		int toolID = -1;
		for (int i = 0; i < NUM_TOOLS; i++) {
			if (toolBtns[i] == toolBtn) {
				toolID = i;
				break;
			}
		}
		if (toolID == -1)
			return;
		curToolID = toolID;
		setTools();
		setBtnStatus();
	}

	private void selectToolSize(View toolBtn) {
		int toolID = -1;
		for (int i = 0; i < NUM_SIZES; i++) {
			if (sizeBtns[i] == toolBtn) {
				toolID = i;
				break;
			}
		}
		if (toolID == -1)
			return;
		curToolSize = toolID;
		setTools();
		setBtnStatus();
	}

	private void selectToolStrength(View toolBtn) {
		int toolID = -1;
		for (int i = 0; i < NUM_STRENGTH; i++) {
			if (strengthBtns[i] == toolBtn) {
				toolID = i;
				break;
			}
		}
		if (toolID == -1)
			return;
		curToolStrength = toolID;

		setTools();
		setBtnStatus();
	}

	/**
	 * Returns the index of a preset button by reference comparison, or -1 for any other view,
	 * including any view passed before initBtns has run.
	 */
	private int getPreset(View presetBtn) {
		final int n = presetBtns.length;
		int preset = -1;
		for (int i = 0; i < n; i++) {
			if (presetBtn == presetBtns[i]) {
				preset = i;
				break;
			}
		}
		return preset;
	}

	@Override
	public void onClick(View v) {
		// Preset buttons have no id, so they are matched before the id switch.
		int preset = getPreset(v);
		if (preset != -1) {
			preset(preset);
			return;
		}

		switch (v.getId()) {

		// Each bar toggle first closes the other bars, so at most one overlay is open after a tap.
		case R.id.tools:
			hideBarPresets();
			hideBarShare();
			hideBarPower();
			if (barToolsOnScreen)
				hideBarTools();
			else
				showBarTools();
			break;
		case R.id.presets:
			hideBarTools();
			hideBarShare();
			hideBarPower();
			if (barPresetsOnScreen)
				hideBarPresets();
			else
				showBarPresets();
			break;
		case R.id.tool_move:
		case R.id.tool_zoomin:
		case R.id.tool_zoomout:
		case R.id.tool_rotleft:
		case R.id.tool_rotright:
		case R.id.tool_bomb:
		case R.id.tool_undo:
			selectTool(v);
			break;
		case R.id.tool_small:
		case R.id.tool_mid:
		case R.id.tool_large:
			selectToolSize(v);
			break;
		case R.id.strength_h:
		case R.id.strength_m:
		case R.id.strength_l:
			selectToolStrength(v);
			break;
		case R.id.play:
			play();
			break;
		case R.id.magic:
			DeformerDocFactory.getDoc().magic(this);
			break;
		// Undo and redo close every open bar before changing the document; the document then
		// reports new button states through updateUndoRedo.
		case R.id.undo:
			hideBarPresets();
			hideBarTools();
			hideBarShare();
			hideBarPower();
			DeformerDocFactory.getDoc().undo();
			break;
		case R.id.redo:
			hideBarPresets();
			hideBarTools();
			hideBarShare();
			hideBarPower();
			DeformerDocFactory.getDoc().redo();
			break;
		case R.id.hide:
			hideShowButtons();
			break;
		case R.id.save:
			hideBarShare();
			save();
			break;
		case R.id.send:
			hideBarShare();
			new SendPicture(this, this);
			break;
		// Enters send mode only when the purchase check passes; otherwise it starts the purchase
		// flow. An interstitial ad may be shown first when ads are on.
		case R.id.next:
			if (StartActivity.showAds)
				AdsManager.showWallAdd(this, false, false);
			if (Huawei.isPurchased(this))
				setSendMode(true);
			else
				Huawei.purchase(this);
			break;
		case R.id.level:
			hideBarPresets();
			hideBarTools();
			hideBarShare();
			if (seekBarOnScreen)
				hideBarPower();
			else
				showBarPower();
			break;
		// The no-effect button passes -1, and the three effect buttons pass 0 to 2, matching the
		// HandDrawNDK indices used for their thumbnails.
		case R.id.effectNo:
			DeformerDocFactory.getDoc().applyEffect(-1);
			break;
		case R.id.effect1:
			DeformerDocFactory.getDoc().applyEffect(0);
			break;
		case R.id.effect2:
			DeformerDocFactory.getDoc().applyEffect(1);
			break;
		case R.id.effect3:
			DeformerDocFactory.getDoc().applyEffect(2);
			break;
		}
	}

	private View bannerView = null;

	public static boolean useBlackBckg = false;

	/**
	 * Toggles the editing controls and the background. buttonsOnScreen still holds the old state
	 * while the branches run and is flipped only at the end. The dark-background preference is
	 * read again on every toggle.
	 */
	void hideShowButtons() {
		useBlackBckg = Prefs.darkBckg(DeformScreen.this);

		View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		// Showing the buttons restores only those that the document state allows: undo and redo
		// when possible, and presets and magic when faces exist.
		if (!buttonsOnScreen) {
			btnTools.setVisibility(View.VISIBLE);
			if (DeformerDocFactory.getDoc().canUndo())
				btnUndo.setVisibility(View.VISIBLE);
			if (DeformerDocFactory.getDoc().canRedo())
				btnRedo.setVisibility(View.VISIBLE);

			if (DeformerDocFactory.getDoc().getNumFaces() != 0) {
				btnPresets.setVisibility(View.VISIBLE);
				btnMagic.setVisibility(View.VISIBLE);
			}
			btnPlay.setImageResource(R.drawable.play);
			contentView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bakgdeform));
			// The button's shape shows which layout is active: a wide hide button takes the up
			// arrow, and any other shape takes the right arrow.
			if (btnHide.getWidth() > btnHide.getHeight())
				btnHide.setImageResource(R.drawable.hide_up);
			else
				btnHide.setImageResource(R.drawable.hide_right);
			btnLevel.setVisibility(View.VISIBLE);
			showAds();
		} else {
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
			// With the dark preference off, the background and play icon stay as they are, and
			// only the buttons and ads are hidden.
			if (useBlackBckg) {
				btnPlay.setImageResource(R.drawable.play_dark);
				contentView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (btnHide.getWidth() > btnHide.getHeight())
				btnHide.setImageResource(R.drawable.unhide_up);
			else
				btnHide.setImageResource(R.drawable.unhide_right);

			btnLevel.setVisibility(View.INVISIBLE);
			hideAds();
		}
		buttonsOnScreen = !buttonsOnScreen;
	}

	/**
	 * Shows a list dialog of save formats. The list has four items with MP4 support and three
	 * without, and the click handler maps each position back to its action.
	 */
	private void save() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.saveselector);
		ListView listView = (ListView) dialog.findViewById(R.id.listview);
		String gifString = getString(R.string.saveasgif) + " (GIF)";
		String mp4String = getString(R.string.saveasgif) + " (MP4)";
		// With MP4 the positions are 0 image, 1 MP4, 2 GIF and 3 deformation. Without MP4 they are
		// 0 image, 1 GIF and 2 deformation, so cases 1 and 2 check canSaveMP4 to choose their
		// action.
		String items[] = { getString(R.string.saveasimage), mp4String, gifString, getString(R.string.saveasdeformation) };
		String items1[] = { getString(R.string.saveasimage), gifString, getString(R.string.saveasdeformation) };
		if (!canSaveMP4) {
			items = items1;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.saveselectoritem, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int which, long arg3) {
				dialog.dismiss();
				switch (which) {
				case 0:
					saveFullPhoto();
					break;
				case 1:
					if (canSaveMP4)
						saveAnimation(true);
					else
						saveAnimation(false);
					break;
				case 2:
					if (canSaveMP4)
						saveAnimation(false);
					else {
						// Setting needLoadProjects before saving a deformation tells StartActivity
						// to reload its project list. drawModified is cleared only if the save
						// succeeds.
						StartActivity.needLoadProjects = true;
						if (DeformerDocFactory.getDoc().saveDeformation(DeformScreen.this))
							drawModified = false;
					}
					break;
				case 3:
					StartActivity.needLoadProjects = true;
					if (DeformerDocFactory.getDoc().saveDeformation(DeformScreen.this))
						drawModified = false;
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Undoes what play() hid, restoring the full toolbar or only the play icon depending on
	 * buttonsOnScreen. The document is stopped last. It does nothing when the document is not
	 * playing, so it is safe to call from any state change.
	 */
	private void stopPlay() {
		if (DeformerDocFactory.getDoc().isOnPlay()) {
			View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			if (buttonsOnScreen) {
				btnTools.setVisibility(View.VISIBLE);
				if (DeformerDocFactory.getDoc().canUndo())
					btnUndo.setVisibility(View.VISIBLE);
				if (DeformerDocFactory.getDoc().canRedo())
					btnRedo.setVisibility(View.VISIBLE);
				if (DeformerDocFactory.getDoc().getNumFaces() != 0) {

					btnPresets.setVisibility(View.VISIBLE);
					btnMagic.setVisibility(View.VISIBLE);
				}
				btnLevel.setVisibility(View.VISIBLE);
				btnPlay.setImageResource(R.drawable.play);
				showAds();
				contentView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bakgdeform));
			} else {
				if (useBlackBckg)
					btnPlay.setImageResource(R.drawable.play_dark);
				else
					btnPlay.setImageResource(R.drawable.play);
			}
			btnHide.setVisibility(View.VISIBLE);
			DeformerDocFactory.getDoc().stopPlay();
		}
	}

	/**
	 * Toggles playback. Before the first start, if the document reports zeroRepers and faces
	 * exist, the four built-in face presets are applied to give it something to animate. Editing
	 * controls are hidden while playing; stopPlay restores them.
	 */
	private void play() {
		useBlackBckg = false;
		View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if (DeformerDocFactory.getDoc().isOnPlay()) {
			stopPlay();
		} else {
			if (DeformerDocFactory.getDoc().zeroRepers() && DeformerDocFactory.getDoc().getNumFaces() != 0) {
				DeformerDocFactory.getDoc().presetNose(true, false);
				DeformerDocFactory.getDoc().presetEyes(true, false);
				DeformerDocFactory.getDoc().presetSmile(true, false);
				DeformerDocFactory.getDoc().presetChin(true, false);
			}
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnMagic.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			hideAds();
			if (useBlackBckg) {
				contentView.setBackgroundColor(Color.TRANSPARENT);
				btnPlay.setImageResource(R.drawable.pause_dark);
			}
			DeformerDocFactory.getDoc().startPlay();
		}
	}

	/**
	 * Indices 0 to 3 are the built-in nose, eyes, smile and chin presets. Any higher index loads
	 * the "<name>.msk" file for presets[n]. Failures, including running out of memory, are ignored
	 * and leave the document as it was.
	 */
	private void preset(int n) {
		hideBarPresets();
		try {
			switch (n) {
			case 0:
				DeformerDocFactory.getDoc().presetNose(true, true);
				break;
			case 1:
				DeformerDocFactory.getDoc().presetEyes(true, true);
				break;
			case 2:
				DeformerDocFactory.getDoc().presetSmile(true, true);
				break;
			case 3:
				DeformerDocFactory.getDoc().presetChin(true, true);
				break;
			default:
				DeformerDocFactory.getDoc().presetFile(this, DeformerDocFactory.getDoc().presets[n] + ".msk", true, true);
				break;
			}
		} catch (Exception | OutOfMemoryError t) {

		}
	}

	/**
	 * Both helpers keep barPresetsOnScreen and the presets button highlight in step with the bar's
	 * visibility.
	 */
	private void showBarPresets() {
		barPresets.setVisibility(View.VISIBLE);
		barPresetsOnScreen = true;
		btnPresets.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	private void hideBarPresets() {
		barPresets.setVisibility(View.INVISIBLE);
		barPresetsOnScreen = false;
		btnPresets.setBackgroundResource(R.drawable.btn_bkg);
	}

	private void showBarShare() {
		barShare.setVisibility(View.VISIBLE);
		barShareOnScreen = true;
	}

	/**
	 * Returns when barShare is null, so callers may invoke it whether or not a share bar exists.
	 */
	private void hideBarShare() {
		if (barShare == null)
			return;
		barShare.setVisibility(View.INVISIBLE);
		barShareOnScreen = false;
	}

	/**
	 * Sets the tools button icon from the tool and size, syncs the size bar icons, and sends the
	 * full selection to the document. Icon suffixes run in reverse: for example, size index 0 (the
	 * small button) gets move3 and index 2 (the large button) gets move1. A curToolID outside 0 to
	 * 6 leaves the icon unchanged.
	 */
	private void setTools() {
		switch (curToolID) {
		case 0:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.move3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.move2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.move1);
				break;
			}
			break;
		case 1:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.zoom_in3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.zoom_in2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.zoom_in1);
				break;
			}
			break;
		case 2:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.zoom_out3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.zoom_out2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.zoom_out1);
				break;
			}
			break;
		case 3:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.rot_l3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.rot_l2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.rot_l1);
				break;
			}
			break;
		case 4:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.rot_r3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.rot_r2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.rot_r1);
				break;
			}
			break;
		case 5:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.bomb3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.bomb2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.bomb1);
				break;
			}
			break;
		case 6:
			switch (curToolSize) {
			case 0:
				btnTools.setImageResource(R.drawable.undo3);
				break;
			case 1:
				btnTools.setImageResource(R.drawable.undo2);
				break;
			case 2:
				btnTools.setImageResource(R.drawable.undo1);
				break;
			}
			break;
		default:
			break;
		}
		setSizesIcones();
		DeformerDocFactory.getDoc().setSelectedTool(curToolID, curToolSize, curToolStrength);
	}

	/**
	 * Fades the strength bar in over 500 ms with a decelerating curve. The view is made visible
	 * before the animation is attached, so it appears even if the animation never runs.
	 */
	private void showBarStrength() {
		final AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);
		barStrength.setVisibility(View.VISIBLE);
		barStrength.setAnimation(a);
	}

	private void hideBarStrength() {
		final AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);
		barStrength.setVisibility(View.INVISIBLE);
		barStrength.setAnimation(a);

	}

	/**
	 * Gives the three size buttons the icons of the current tool, large to small as suffix 1 to 3.
	 * Views are looked up again on each call, so this works with whatever layout is current.
	 */
	private void setSizesIcones() {
		ImageButton bigTool = (ImageButton) findViewById(R.id.tool_large);
		ImageButton midTool = (ImageButton) findViewById(R.id.tool_mid);
		ImageButton smallTool = (ImageButton) findViewById(R.id.tool_small);
		switch (curToolID) {
		case 0:
			bigTool.setImageResource(R.drawable.move1);
			midTool.setImageResource(R.drawable.move2);
			smallTool.setImageResource(R.drawable.move3);
			break;
		case 1:
			bigTool.setImageResource(R.drawable.zoom_in1);
			midTool.setImageResource(R.drawable.zoom_in2);
			smallTool.setImageResource(R.drawable.zoom_in3);
			break;
		case 2:
			bigTool.setImageResource(R.drawable.zoom_out1);
			midTool.setImageResource(R.drawable.zoom_out2);
			smallTool.setImageResource(R.drawable.zoom_out3);
			break;
		case 3:
			bigTool.setImageResource(R.drawable.rot_l1);
			midTool.setImageResource(R.drawable.rot_l2);
			smallTool.setImageResource(R.drawable.rot_l3);
			break;
		case 4:
			bigTool.setImageResource(R.drawable.rot_r1);
			midTool.setImageResource(R.drawable.rot_r2);
			smallTool.setImageResource(R.drawable.rot_r3);
			break;
		case 5:
			bigTool.setImageResource(R.drawable.bomb1);
			midTool.setImageResource(R.drawable.bomb2);
			smallTool.setImageResource(R.drawable.bomb3);
			break;
		case 6:
			bigTool.setImageResource(R.drawable.undo1);
			midTool.setImageResource(R.drawable.undo2);
			smallTool.setImageResource(R.drawable.undo3);
			break;
		}
	}

	/**
	 * Refreshes the size icons before fading the bar in, so it never appears with the icons of the
	 * previous tool.
	 */
	private void showBarSizes() {
		setSizesIcones();

		final AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);
		barSizes.setVisibility(View.VISIBLE);
		barSizes.setAnimation(a);
		barSizes.startAnimation(a);
	}

	/**
	 * Opens the tools, sizes and strength bars together and hides the buttons the bars overlap.
	 * hideBarTools puts those buttons back.
	 */
	private void showBarTools() {
		btnUndo.setVisibility(View.INVISIBLE);
		btnRedo.setVisibility(View.INVISIBLE);
		btnPresets.setVisibility(View.INVISIBLE);
		btnMagic.setVisibility(View.INVISIBLE);
		btnLevel.setVisibility(View.INVISIBLE);

		final AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);
		barTools.setVisibility(View.VISIBLE);
		barTools.startAnimation(a);

		showBarSizes();
		showBarStrength();

		barToolsOnScreen = true;

		btnTools.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	/**
	 * Returns at once when the bar is closed, so callers may invoke it defensively. Undo, redo,
	 * presets and magic come back only when the document state allows them.
	 */
	private void hideBarTools() {
		if (!barToolsOnScreen)
			return;

		btnTools.setVisibility(View.VISIBLE);
		if (DeformerDocFactory.getDoc().canUndo())
			btnUndo.setVisibility(View.VISIBLE);
		if (DeformerDocFactory.getDoc().canRedo())
			btnRedo.setVisibility(View.VISIBLE);

		if (DeformerDocFactory.getDoc().getNumFaces() != 0) {
			btnPresets.setVisibility(View.VISIBLE);
			btnMagic.setVisibility(View.VISIBLE);
		}
		btnLevel.setVisibility(View.VISIBLE);

		// One fade-out animation object is shared by all three bars, so they fade together.
		final AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);

		barSizes.setVisibility(View.INVISIBLE);
		barStrength.setVisibility(View.INVISIBLE);
		barTools.setVisibility(View.INVISIBLE);

		barSizes.setAnimation(a);
		barStrength.setAnimation(a);
		barTools.setAnimation(a);
		barToolsOnScreen = false;

		btnTools.setBackgroundResource(R.drawable.btn_bkg);
	}

	/**
	 * Ads are hidden while the power bar is open. The slider range is fixed at 0 to 64 and starts
	 * at the document's current power. Focus is requested so the bar, marked focusable in
	 * loadInterface, receives key input.
	 */
	private void showBarPower() {
		hideAds();
		seekBar.setMax(64);
		seekBar.setProgress(DeformerDocFactory.getDoc().getPower());

		final AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);
		barPower.setVisibility(View.VISIBLE);
		barPower.startAnimation(a);
		barPower.requestFocus();
		seekBarOnScreen = true;
		btnLevel.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	/**
	 * Returns at once when the bar is closed. Otherwise it closes the bar and restores ads and the
	 * level button highlight that showBarPower changed.
	 */
	private void hideBarPower() {
		if (!seekBarOnScreen)
			return;
		final AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(500);
		barPower.setVisibility(View.INVISIBLE);
		barPower.setAnimation(a);
		seekBarOnScreen = false;
		showAds();
		btnLevel.setBackgroundResource(R.drawable.btn_bkg);
	}

	/**
	 * Set when a drawing result comes back and cleared after a successful deformation save.
	 * Together with the document's isModified, it decides whether leaving prompts to save.
	 */
	private boolean drawModified = false;

	/**
	 * Back first leaves send mode, then closes the tools, presets or share bar, one step per
	 * press. Only with no overlay open does it move on to leaving the screen.
	 */
	@Override
	public void onBackPressed() {

		if (sendMode) {
			setSendMode(false);
			return;
		}

		if (barToolsOnScreen) {
			hideBarTools();
			return;
		}
		if (barPresetsOnScreen) {
			hideBarPresets();
			return;
		}
		if (barShareOnScreen) {
			hideBarShare();
			return;
		}
		if (bannerView != null && !StartActivity.noAdsOnDeformScreen)
			bannerView.setVisibility(View.INVISIBLE);

		// Tells StartActivity that the next start does not come from the share menu.
		StartActivity.notLoadFromShareMenu = true;

		// An unsaved deformation or drawing triggers a save prompt. Every path that leaves then
		// frees the document, unless the wall ad takes over; a save that fails stays.
		if (DeformerDocFactory.getDoc().isModified() || drawModified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String ask = getString(R.string.asksave);
			String yes = getString(R.string.yes);
			String no = getString(R.string.no);
			builder.setMessage(ask).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					StartActivity.needLoadProjects = true;
					if (!DeformerDocFactory.getDoc().saveDeformation(DeformScreen.this))
						return;   // not saved: the message says so, and the work stays on screen
					drawModified = false;
					DeformScreen.super.onBackPressed();
					DeformerDocFactory.getDoc().freeAll();
				}
			}).setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if (StartActivity.showAds)
						AdsManager.showWallAdd(DeformScreen.this, false, true);
					else {
						DeformScreen.super.onBackPressed();
						DeformerDocFactory.getDoc().freeAll();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (StartActivity.showAds)
				AdsManager.showWallAdd(this, false, true);
			else {
				super.onBackPressed();
				DeformerDocFactory.getDoc().freeAll();
			}
		}

	}

	// /////////////////////////////////////////////////////
	// Sending implementation
	@Override
	public boolean SaveTmpPhoto(final Handler handler) {
		// Clears and then claims a new temp .jpg name, and renders the edited photo on a worker
		// thread. Returning true means only that the work started. The handler always receives
		// arg1=101 when the work ends, and GetTmpSavedFileName returns null when it failed.
		tmpSavedFileName = null;
		String filePrefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, filePrefix, "", ".jpg");
		if (tmpSavedFileName == null) {
			return false;
		}

		// Any failure or exception nulls the shared name, which is how the receiver of message 101
		// tells success from failure.
		new Thread() {
			public void run() {
				try {
					if (DeformerDocFactory.getDoc().savePhoto(tmpSavedFileName) == false)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();
		return true;
	}

	@Override
	public boolean SaveTmpPhotoFull(final Handler handler) {
		// Renders at the original file's full resolution when that file still exists and decodes.
		// A missing path, a missing file or a failed decode falls back to SaveTmpPhoto, which
		// claims another temp name.
		tmpSavedFileName = null;
		String filePrefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, filePrefix, "", ".jpg");
		if (tmpSavedFileName == null) {
			return false;
		}

		String filePath = DeformerDocFactory.getDoc().initialFileName;
		if (filePath.length() == 0) {
			return SaveTmpPhoto(handler);
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return SaveTmpPhoto(handler);
		}
		final Bitmap bmSrc = DeformerDocFactory.getDoc().decodeFile(filePath);
		if (bmSrc == null)
			return SaveTmpPhoto(handler);

		// A one-element array gives saveFullSize a mutable progress slot. Nothing reads it here,
		// unlike saveFullPhoto, which polls it for its progress bar.
		final int[] percent = new int[] { 0 };

		new Thread() {
			public void run() {
				try {
					if (DeformerDocFactory.getDoc().saveFullSize(tmpSavedFileName, bmSrc, percent) == false)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();

		return true;
	}

	@Override
	public boolean SaveTmpAnimationGIF(final Handler handler) {
		// Writes a temp GIF with fixed parameters instead of the user's GIF preferences. The
		// handler is passed to the encoder and also receives the final 101.
		tmpSavedFileName = null;
		String filePrefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, filePrefix, "", ".gif");
		if (tmpSavedFileName == null) {
			return false;
		}

		new Thread() {
			public void run() {
				try {
					if (DeformerDocFactory.getDoc().saveAnimatedGif(tmpSavedFileName, 10, 2, true, handler) == false)
						tmpSavedFileName = null;
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();
		return true;
	}

	private boolean canSaveMP4;

	@Override
	public boolean SaveTmpAnimationMP4(final Handler handler) {
		// The extension follows canSaveMP4, so older systems receive a GIF with the same GIF
		// parameters as SaveTmpAnimationGIF.
		tmpSavedFileName = null;
		String filePrefix = getString(R.string.sendprefix);
		tmpSavedFileName = TempManager.getTempManager(this).getFileName(this, filePrefix, "", canSaveMP4 ? ".mp4" : ".gif");
		if (tmpSavedFileName == null) {
			return false;
		}

		new Thread() {
			public void run() {
				try {
					if (canSaveMP4) {
						if (DeformerDocFactory.getDoc().saveMP4(tmpSavedFileName, 15, 4, true, handler) == false) {
							tmpSavedFileName = null;
						}
					} else {
						if (DeformerDocFactory.getDoc().saveAnimatedGif(tmpSavedFileName, 10, 2, true, handler) == false)
							tmpSavedFileName = null;
					}
				} catch (Exception e) {
					tmpSavedFileName = null;
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();
		return true;
	}

	/**
	 * Static and shared by all the save and send paths. Each path overwrites it, and
	 * onActivityResult copies whatever it holds, so two overlapping saves would compete for it.
	 */
	static String tmpSavedFileName;

	@Override
	public String GetTmpSavedFileName() {
		return tmpSavedFileName;
	}

	/**
	 * Saves the screen-resolution photo. On newer systems it writes into the album folder and then
	 * opens the create-document chooser; on older systems it writes a temp-managed file and
	 * registers it with the media scanner.
	 */
	private void savePhoto() {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String s = getString(R.string.cantsdcard);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			return;
		}

		String path;

		Date d = new Date();
		// The pattern gives a 12-digit timestamp, which serves as the file name base.
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		String date = f.format(d);

		if (newSave) {
			String rootPath = Utils.getStorageDir(this).toString();
			File dir = new File(rootPath + "/DeformerPlus/" + getString(R.string.albumname));
			dir.mkdirs();

			path = rootPath + "/DeformerPlus/" + getString(R.string.albumname) + "/" + date + ".jpg";

			tmpSavedFileName = path;
		} else {
			path = TempManager.getTempManager(this).getFileName(this, date, "", ".jpg");
		}

		// A failed write shows the storage error toast and stops, so no chooser opens for a file
		// that does not exist.
		if (!DeformerDocFactory.getDoc().savePhoto(path)) {
			Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return;
		}
		if (newSave) {
			Intent intent = new Intent();
			intent.setType("image/jpeg");
			intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.photo));
			startActivityForResult(Intent.createChooser(intent, "Save Picture"), SAVE_PICTURE);
		} else {
			File file = new File(path);
			new SingleMediaScanner(this, file);
			String msg = getString(R.string.savedas) + " DeformerPlus/" + getString(R.string.albumname) + " "
					+ getString(R.string.savedas1) + " " + date + ".jpg";

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the MP4 or GIF options dialog first; rendering starts only when the user confirms.
	 */
	private void saveAnimation(final boolean mp4) {
		if (mp4) {
			Mp4ParamsDialog mpd = new Mp4ParamsDialog();
			mpd.show(this, new Mp4ParamsDialog.OnOk() {
				public void onOk(Activity activity) {
					saveAnimationInternal(true);
				}
			});
		} else {
			GifParamsDialog gpd = new GifParamsDialog();
			gpd.show(this, new GifParamsDialog.OnOk() {
				public void onOk(Activity activity) {
					saveAnimationInternal(false);
				}
			});
		}
	}

	/**
	 * Renders the animation on a worker thread with the user's fps, duration and loop or dither
	 * preferences. A Handler on the calling thread drives the progress dialog and handles the
	 * result.
	 */
	private void saveAnimationInternal(final boolean mp4) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String s = getString(R.string.cantsdcard);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			return;
		}

		Date d = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		final String date = f.format(d);
		final String rootPath = Utils.getStorageDir(this).toString();
		File dir = new File(rootPath + "/DeformerPlus/" + getString(R.string.albumname));
		dir.mkdirs();

		final String filePath;
		// On newer systems the file goes to a temp name and is copied through the chooser later;
		// on older systems it goes straight into the album folder.
		if (newSave) {
			filePath = TempManager.getTempManager(this).getFileName(this, date, "", mp4 == true ? ".mp4" : ".gif");
			tmpSavedFileName = filePath;
		} else
			filePath = rootPath + "/DeformerPlus/" + getString(R.string.albumname) + "/" + date + (mp4 == true ? ".mp4" : ".gif");

		// The dialog cannot be cancelled, but the back key still reaches onBackPressed, which asks
		// the document to stop its render threads. The render then fails, and the handler sees
		// stopThreadsSignaled.
		final ProgressDialog progress = new ProgressDialog(DeformScreen.this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				DeformerDocFactory.getDoc().stopThreads();
			}
		};
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);

		progress.show();
		progress.getWindow().getDecorView().setKeepScreenOn(true);

		final String fileName = filePath;
		// Created on the calling UI thread, so the worker's messages run there. Values up to 100
		// are progress percentages, and anything above closes the dialog: 1000 means failure and
		// any other value, here 101, means success.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 <= 100)
					try {
						progress.setProgress(msg.arg1);
					} catch (Exception e) {

					}
				else {
					try {
						if (progress.isShowing())
							progress.dismiss();
					} catch (Exception e) {
					}

					// If the failure came from a user cancel, stopThreadsSignaled is set and the
					// error toast is suppressed. The flag is reset in either case so it does not
					// affect the next render.
					if (msg.arg1 == 1000) {
						if (!DeformerDocFactory.getDoc().stopThreadsSignaled) {
							String s = getString(R.string.cantsdcard);
							Toast.makeText(DeformScreen.this, s, Toast.LENGTH_LONG).show();
						}
						DeformerDocFactory.getDoc().stopThreadsSignaled = false;
					} else {

						if (newSave) {
							Intent intent = new Intent();
							intent.setType(mp4 == true ? "video/mp4" : "image/gif");
							intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
							intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.anim_gif));
							startActivityForResult(Intent.createChooser(intent, "Save Picture"), mp4 == true ? SAVE_MP4 : SAVE_GIF);
						} else {
							File file = new File(fileName);
							new SingleMediaScanner(DeformScreen.this, file);
							String msg1 = getString(R.string.gifsavedas) + " DeformerPlus/" + getString(R.string.albumname) + " "
									+ getString(R.string.savedas1) + " " + date + (mp4 == true ? ".mp4" : ".gif");
							Toast.makeText(DeformScreen.this, msg1, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};

		new Thread() {
			public void run() {
				try {
					// GIF is used when asked for, or when MP4 is not supported even though MP4 was
					// requested.
					if (mp4 == false || !canSaveMP4) {
						if (DeformerDocFactory.getDoc().saveAnimatedGif(fileName, Prefs.getGifFps(DeformScreen.this), Prefs.getGifDuration(DeformScreen.this),
								Prefs.getGifDither(DeformScreen.this), handler) == true) {
							Message msg = handler.obtainMessage();
							msg.arg1 = 101;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.arg1 = 1000;
							handler.sendMessage(msg);
						}
					} else {

						if (DeformerDocFactory.getDoc().saveMP4(fileName, Prefs.getMp4Fps(DeformScreen.this), Prefs.getMp4Duration(DeformScreen.this),
								Prefs.getMp4Loop(DeformScreen.this), handler) == true) {
							Message msg = handler.obtainMessage();
							msg.arg1 = 101;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.arg1 = 1000;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					msg.arg1 = 1000;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Saves at the original file's resolution. Like SaveTmpPhotoFull, it falls back to savePhoto
	 * when there is no usable original file.
	 */
	private void saveFullPhoto() {

		String filePath = DeformerDocFactory.getDoc().initialFileName;
		if (filePath.length() == 0) {
			savePhoto();
			return;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			savePhoto();
			return;
		}

		final Bitmap bmSrc = DeformerDocFactory.getDoc().decodeFile(filePath);
		if (bmSrc == null) {
			savePhoto();
			return;
		}

		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String s = getString(R.string.cantsdcard);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			return;
		}

		Date d = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		// The "_big" suffix separates full-size saves from screen-size saves made in the same
		// second.
		final String date = f.format(d) + "_big";

		String path;
		final String rootPath = Utils.getStorageDir(this).toString();
		File dir = new File(rootPath + "/DeformerPlus/" + getString(R.string.albumname));
		dir.mkdirs();

		if (newSave) {
			path = TempManager.getTempManager(this).getFileName(this, date, "", ".jpg");
			tmpSavedFileName = path;
		} else
			path = rootPath + "/DeformerPlus/" + getString(R.string.albumname) + "/" + date + ".jpg";
		final String filePath1 = path;
		final int[] percent = new int[] { 0 };
		final ProgressDialog progress = new ProgressDialog(DeformScreen.this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		progress.getWindow().getDecorView().setKeepScreenOn(true);

		// saveFullSize writes progress into percent[0] from its thread. This timer copies that
		// value to the dialog every 500 ms on the UI thread and is cancelled when the result
		// arrives.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setProgress(percent[0]);
					}
				});
			}
		}, 0, 500);

		// Any message ends the work: the dialog is closed and the timer cancelled before the
		// result is checked. 1000 means failure, and any other value means success.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progress.dismiss();
				timer.cancel();

				if (msg.arg1 == 1000) {
					String s = getString(R.string.cantsdcard);
					Toast.makeText(DeformScreen.this, s, Toast.LENGTH_LONG).show();
				} else {

					if (newSave) {
						Intent intent = new Intent();
						intent.setType("image/jpeg");
						intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
						intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.photo));
						startActivityForResult(Intent.createChooser(intent, "Save Picture"), SAVE_PICTURE);
					} else {
						File file = new File(filePath1);
						new SingleMediaScanner(DeformScreen.this, file);
						String msg1 = getString(R.string.savedas) + " DeformerPlus/" + getString(R.string.albumname) + " "
								+ getString(R.string.savedas1) + " " + date + ".jpg";
						Toast.makeText(DeformScreen.this, msg1, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		new Thread() {
			public void run() {
				try {
					if (DeformerDocFactory.getDoc().saveFullSize(filePath1, bmSrc, percent) == true) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 101;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						msg.arg1 = 1000;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					msg.arg1 = 1000;
					handler.sendMessage(msg);
				}
			}
		}.start();

	}

	/**
	 * Handles, in order: the drawing result (any result code), the purchase result, and then
	 * successful create-document results, which copy the rendered temp file into the chosen URI.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == DRAW) {
			imageView.invalidate();
			drawModified = true;
			return;
		}

		// The purchase helper gets the result next and returns true when it has consumed it.
		if (com.calroren.deformerfree.Huawei.onActivityResult(requestCode, resultCode, intent)) {
			return;
		}

		if (resultCode == RESULT_OK) {
			// tmpSavedFileName must still point at the file rendered for this save. Any later save
			// before the chooser returns would replace it.
			if (requestCode == SAVE_PICTURE || requestCode == SAVE_MP4 || requestCode == SAVE_GIF) {
				try {
					OutputStream os = getContentResolver().openOutputStream(intent.getData());
					Utils.copyFile(tmpSavedFileName, os);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Claims a temp .jpg name, writes the current photo there and returns the path. It returns
	 * null when no name is available, when savePhoto fails or when an exception occurs.
	 */
	private String saveImageToTmp() {

		try {
			String filePrefix = getString(R.string.sendprefix);
			String filePath = TempManager.getTempManager(this).getFileName(this, filePrefix, "", ".jpg");
			if (filePath == null) {
				return null;
			}

			File saveFile = new File(filePath);

			OutputStream outStream = null;
			outStream = new FileOutputStream(saveFile);
			if (!DeformerDocFactory.getDoc().savePhoto(filePath)) {
				filePath = null;
			}
			outStream.flush();
			outStream.close();
			outStream = null;

			return filePath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opening the options menu stops any animation before the menu is inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		DeformerDocFactory.getDoc().stopPlay();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	/**
	 * The activation_code item is removed each time the menu is prepared, so it never shows on
	 * this screen.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(R.id.activation_code);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivityForResult(new Intent(this, Prefs.class), 1);
			break;

		case R.id.about:
			Utils.about(this);
			break;

		case R.id.support:
			Utils.mailToSupport(this);
			break;

		case R.id.buy:
			StartActivity.inapp(this);
			break;
		}

		return true;
	}

	/**
	 * The document's memory is freed whenever the screen is destroyed, including on recreation.
	 * After recreation, onCreate's check relies on restoreInstanceState having read the saved copy
	 * back.
	 */
	@Override
	public void onDestroy() {
		if (!StartActivity.noAdsOnDeformScreen) {
			AdsManager.stopAdsInView(this, bannerView);
		}

		DeformerDocFactory.getDoc().freeAll();

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private boolean seekBarOnScreen = false;

	/**
	 * While the power bar is open, claims touches whose raw y is below a line half the seekbar's
	 * height above its top. For example, a top at 1500 with height 80 gives a line at 1460, so
	 * y=1470 returns true.
	 */
	public boolean DontProcessMouseEvent(MotionEvent event) {
		if (!seekBarOnScreen)
			return false;

		int y = (int) event.getRawY();
		int location[] = new int[2];
		seekBar.getLocationOnScreen(location);
		int h = seekBar.getHeight();
		return y > location[1] - h / 2;
	}

	private View adsView;

	/**
	 * The ad view is shown again only if ads are enabled, while hideAds hides it whatever the
	 * setting.
	 */
	private void showAds() {
		if (adsView != null && StartActivity.showAds)
			adsView.setVisibility(View.VISIBLE);
	}

	private void hideAds() {
		if (adsView != null)
			adsView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a transparent square bitmap with a red circle outline for the brush cursor. Its side
	 * is a percentage of twice the shorter image side, after the document maps the tool size.
	 */
	Drawable createCursorDrawable(int toolSize) {
		toolSize = DeformerDocFactory.getDoc().realToolSize(toolSize);
		// Multiplying before dividing keeps integer precision. For example, an 800 by 600 image
		// with real size 10 gives 600*2*10/100 = 120, a circle of radius 60.
		int n = Math.min(DeformerDocFactory.getDoc().imageWidth, DeformerDocFactory.getDoc().imageHeight) * 2 * toolSize / 100;

		Bitmap bm = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.RED);
		c.drawColor(Color.TRANSPARENT);
		c.drawCircle(n / 2, n / 2, n / 2, p);

		Drawable cursor = new BitmapDrawable(getResources(), bm);

		return cursor;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change the power, so the setProgress call in showBarPower does not write
		// back to the document.
		if (!fromUser)
			return;

		DeformerDocFactory.getDoc().setPowerPercent(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Releasing the slider ends the power change that onProgressChanged started.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		DeformerDocFactory.getDoc().stopPowerPercent();
	}

	/**
	 * Walks the view tree depth first and sets enabled on every descendant, but not on the root
	 * itself.
	 */
	private void setChildrenEnabled(View v, boolean enabled) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int n = vg.getChildCount();
			for (int i = 0; i < n; i++) {
				View u = vg.getChildAt(i);
				u.setEnabled(enabled);
				setChildrenEnabled(u, enabled);
			}
		}
	}

	/**
	 * Posted to the UI thread because the animation callbacks may arrive from other threads. It
	 * does nothing when the layout has no R.id.root.
	 */
	private void setChildrenEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			public void run() {
				View r = findViewById(R.id.root);
				if (r != null)
					setChildrenEnabled(r, enabled);
			}
		});
	}

	/**
	 * Writes the whole document to a new temp file in the cache dir and stores that file's path
	 * under DOCFILE. A write failure is only logged, and the path may already be in the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		File dir = getCacheDir();
		try {
			File file = File.createTempFile("istantstate", null, dir);
			outState.putString("DOCFILE", file.getPath());
			DeformerDocFactory.getDoc().writeToFile(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees the current document and then reads the saved one back when a DOCFILE path exists; any
	 * failure is logged and leaves the document as it is. onCreate calls this before checking that
	 * the document holds a usable bitmap.
	 */
	protected void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;
		try {
			String docFile = savedInstanceState.getString("DOCFILE", null);
			if (docFile != null) {
				DeformerDocFactory.getDoc().freeAll();
				DeformerDocFactory.getDoc().readFromFile(docFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
