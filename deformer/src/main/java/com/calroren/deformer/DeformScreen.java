/*
 * Runs the main editing screen for one image held in the shared StartActivity.deformerDoc: it
 * shows tool, preset and share bars, sends touches to the document, starts and stops playback,
 * saves in four forms and uploads to Facebook. Touches reach the document through
 * ProcessMouseEvent, but an open bar takes the tap first, and the four OnScreen flags must change
 * only through the show/hide helpers so they stay in step with what is visible. Long saves run on
 * worker threads and report to UI-thread Handlers, where arg1 is a percent up to 100, 101 for
 * done, or 1000 for failure. The Facebook token and expiry live in private preferences and are
 * loaded into the client before each upload or logout.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.calroren.deformerfree.SingleMediaScanner;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener for every button click, for the power SeekBar and for the asynchronous upload
 * callbacks. It also implements the ViewHolder and TmpSaver interfaces, so other classes can call
 * back into this screen.
 */
public class DeformScreen extends Activity implements View.OnClickListener, ViewHolder, TmpSaver, SeekBar.OnSeekBarChangeListener, AsyncFacebookRunner.RequestListener
{
	/**
	 * Local copy of StartActivity.showTooltips. It is refreshed in InitialScaleBitmap and
	 * onActivityResult, and read after each tool choice.
	 */
	private boolean showToolTips=false;

	private DeformScreenView	imageView;
	private View bannerView=null;

	private View barTools;
	/**
	 * View id of the tool button last tapped in the tool bar. setTools reads it when a size button
	 * is tapped, so a size only takes effect after a tool tap has set it.
	 */
	int curToolID;
	private RelativeLayout barSizes;
	private RelativeLayout barPresets;
	private RelativeLayout barShare;

	private ImageButton btnTools;
	private ImageButton btnSave;
	private ImageButton btnUndo;
	private ImageButton btnRedo;
	private ImageButton btnPresets;
	private ImageButton btnHide;
	private ImageButton btnPlay;
	private ImageButton btnFacebook;
	private ImageButton btnShare;
	private ImageButton btnSend;
	private SeekBar seekBar;

	/**
	 * Reloaded from Prefs.darkBckg on every play or hide toggle. When true, those toggles use the
	 * dark icons and a transparent root background.
	 */
	public static boolean useBlackBckg = false;

	/**
	 * Each flag mirrors the visibility of one pop-up bar. ProcessMouseEvent and onBackPressed test
	 * them in the order tools, presets, share.
	 */
	private boolean barToolsOnScreen = false;
	private boolean barSizesOnScreen = false;
	private boolean barPresetsOnScreen = false;
	private boolean barShareOnScreen = false;
	/**
	 * Starts true and is flipped only by hideShowButtons. While it is false, updateUndoRedo leaves
	 * the buttons alone, so hidden buttons do not reappear after an edit.
	 */
	private boolean buttonsOnScreen = true;

	/**
	 * When true, ProcessMouseEvent returns true and passes nothing to the document.
	 */
	private boolean sendMode = false;
	private SharedPreferences mPrefs;
	/**
	 * The session is not kept in this object between launches: faceBook and deleteFacebook reload
	 * the token and expiry from mPrefs before using it.
	 */
	Facebook facebook = new Facebook(StartActivity.faceBookID);

	/**
	 * Swaps between two button sets: the editing set (tools, undo, redo, presets) and the output
	 * set (save, Facebook, share, play). Unlike updateUndoRedo, it shows undo and redo without
	 * checking canUndo or canRedo.
	 */
	private void setSendMode(boolean sendModeOn)
	{
		sendMode = sendModeOn;

		if (sendMode)
		{
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);

			btnSave.setVisibility(View.VISIBLE);
			btnFacebook.setVisibility(View.VISIBLE);
			btnShare.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
		} else
		{
			btnTools.setVisibility(View.VISIBLE);
			btnUndo.setVisibility(View.VISIBLE);
			btnRedo.setVisibility(View.VISIBLE);
			btnPresets.setVisibility(View.VISIBLE);

			btnFacebook.setVisibility(View.INVISIBLE);
			btnSave.setVisibility(View.INVISIBLE);
			btnShare.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Locks the orientation to the image's shape, and a square image counts as landscape because
	 * of >=. For example, 1200x800 gives landscape and 800x1200 gives portrait. initialImage takes
	 * priority over scaledBitmap; when both are null, no orientation is requested.
	 */
	private void correctOrientation()
	{
		if (StartActivity.deformerDoc.initialImage != null)
		{
			if (StartActivity.deformerDoc.initialImage.getWidth() >= StartActivity.deformerDoc.initialImage.getHeight())
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else
		{
			if (StartActivity.deformerDoc.scaledBitmap != null)
			{
				if (StartActivity.deformerDoc.scaledBitmap.getWidth() >= StartActivity.deformerDoc.scaledBitmap.getHeight())
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registers this screen with the shared document before anything else, so the document has
		// it even on the path that finishes at once.
		super.onCreate(savedInstanceState);

		StartActivity.deformerDoc.setViewHolder(this);

		// A recycled bitmap counts as missing. With neither image usable, finish() is the only
		// action taken, so every view field stays null on this path.
		if (((StartActivity.deformerDoc.initialImage == null) || (StartActivity.deformerDoc.initialImage.isRecycled())) && ((StartActivity.deformerDoc.scaledBitmap == null) || (StartActivity.deformerDoc.scaledBitmap.isRecycled())))
		{
			finish();
		} else
		{
			// Preferences are read before the layout is built, so the first touch already uses the
			// chosen undo style.
			StartActivity.deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
			StartActivity.showTooltips = Prefs.showToolTips(this);

			// The orientation is requested before setContentView, so the layout is first inflated
			// for the image's shape.
			correctOrientation();

			setContentView(R.layout.deformscreen);

			imageView = findViewById(R.id.image_view);

			barTools = findViewById(R.id.bar_tools);

			barSizes = findViewById(R.id.bar_sizes);
			barPresets = findViewById(R.id.bar_presets);
			barShare = findViewById(R.id.bar_share);

			btnShare = findViewById(R.id.share);
			btnShare.setOnClickListener(this);
			btnSend = findViewById(R.id.send);
			btnSend.setOnClickListener(this);
			btnTools = findViewById(R.id.tools);
			btnTools.setOnClickListener(this);
			btnUndo = findViewById(R.id.undo);
			btnUndo.setOnClickListener(this);
			btnRedo = findViewById(R.id.redo);
			btnRedo.setOnClickListener(this);
			btnPresets = findViewById(R.id.presets);
			btnPresets.setOnClickListener(this);
			btnHide = findViewById(R.id.hide);
			btnHide.setOnClickListener(this);
			btnSave = findViewById(R.id.save);
			btnSave.setOnClickListener(this);

			btnFacebook = findViewById(R.id.facebook);
			btnFacebook.setOnClickListener(this);

			btnShare = findViewById(R.id.share);
			btnShare.setOnClickListener(this);

			btnPlay = findViewById(R.id.play);
			btnPlay.setOnClickListener(this);

			ImageButton btnM = findViewById(R.id.tool_move);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_zoomin);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_zoomout);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_rotleft);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_rotright);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_bomb);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_undo);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_large);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_mid);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.tool_small);
			btnM.setOnClickListener(this);

			btnM = findViewById(R.id.preset_nose);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.preset_eyes);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.preset_smile);
			btnM.setOnClickListener(this);
			btnM = findViewById(R.id.preset_chin);
			btnM.setOnClickListener(this);

			// Starts with tool index 1, the same index setTools gives the move tool at middle
			// size.
			StartActivity.deformerDoc.setSelectedTool(1);

			// Undo and redo start hidden or shown according to the document's history. A fresh
			// document shows neither.
			updateUndoRedo();
			updatePower(StartActivity.deformerDoc.getPower());

			// Private preference file holding only the Facebook access_token and access_expires
			// keys.
			mPrefs = getSharedPreferences("com.zenvetec.fb", MODE_PRIVATE);

			// The banner is kept so onBackPressed can hide it and onDestroy can hand it back to
			// AdsManager.
			bannerView = AdsManager.startAdsInView(this);

		}
	}

	/**
	 * Scales the document's bitmap to the given size, shows the result, and sets up the screen for
	 * it. It uses imageView and btnPresets, so it must run after onCreate has found the views.
	 * Presets appear only when the document found at least one face.
	 */
	public void InitialScaleBitmap(int width, int height)
	{
		StartActivity.deformerDoc.scaleBitmap(width, height, false);

		if (StartActivity.deformerDoc.getNumFaces() == 0)
		{
			btnPresets.setVisibility(View.INVISIBLE);
		} else
		{
			btnPresets.setVisibility(View.VISIBLE);
		}

		imageView.setImageBitmap(StartActivity.deformerDoc.curBitmap);

		showToolTips = StartActivity.showTooltips;
		if (showToolTips)
		{
			ToolTip.show(this, R.string.movetip);
		}

		// Runs last, because it reads the height of curBitmap, which scaleBitmap has just
		// replaced.
		correctButtonsPos(width, height);
	}

	/**
	 * In tall portrait layouts where the image leaves free space above and below, this pins the
	 * top buttons 2 pixels from the top and the bottom buttons 2 pixels from the bottom.
	 */
	private void correctButtonsPos(int width, int height)
	{
		int dy;
		int gap;
		int l;
		int i;
		RelativeLayout.LayoutParams lp;

		// Only for portrait views with free space above and below the image
		if ((imageView.getHeight() < imageView.getWidth()) || (StartActivity.deformerDoc.curBitmap == null))
		{
			return;
		}

		// Half the free vertical space. For example, a height of 800 and a bitmap 600 high give a
		// gap of 100.
		gap = (height - StartActivity.deformerDoc.curBitmap.getHeight()) / 2;

		// Stops when width/height is below 0.6. For example, 480x854 gives 384000 < 409920 and
		// returns; 480x800 gives 384000 = 384000, so it goes on.
		if (gap <= 0 || (width * 800 < height * 480))
		{
			return;
		}

		// Layout-parameter margins are in pixels, so this is 2 raw pixels whatever the screen
		// density.
		dy = 2;

		ArrayList<ImageButton> topButtons = new ArrayList<ImageButton>();
		ArrayList<ImageButton> bottomButtons = new ArrayList<ImageButton>();

		topButtons.add(this.btnPresets);
		topButtons.add(this.btnPlay);

		bottomButtons.add(this.btnTools);
		bottomButtons.add(this.btnUndo);
		bottomButtons.add(this.btnRedo);
		bottomButtons.add(this.btnFacebook);
		bottomButtons.add(this.btnShare);

		l = topButtons.size();
		for (i = 0; i < l; i++)
		{
			lp = (RelativeLayout.LayoutParams) topButtons.get(i).getLayoutParams();
			lp.topMargin = dy;
		}

		l = bottomButtons.size();
		for (i = 0; i < l; i++)
		{
			lp = (RelativeLayout.LayoutParams) bottomButtons.get(i).getLayoutParams();
			lp.bottomMargin = dy;
		}

	}

	/**
	 * Decides who gets a touch, in this priority: tools bar, presets bar, share bar, then the
	 * document. An open bar takes the whole gesture and returns true; only ACTION_UP closes it, so
	 * down and move events are dropped. The result is true except when the document's own handler
	 * returns false.
	 */
	public boolean ProcessMouseEvent(MotionEvent ev)
	{
		boolean result = true;

		if (!sendMode)
		{
			if (barToolsOnScreen)
			{
				if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				{
					// Passing false closes only the top level, so with the sizes bar open a tap
					// outside leaves the tools bar showing.
					hideBarTools(false);
				}
			} else
			{
				if (barPresetsOnScreen)
				{
					if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
					{
						hideBarPresets();
					}
				} else
				{
					if (barShareOnScreen)
					{
						if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
						{
							hideBarShare();
						}
					} else
					{
						result = StartActivity.deformerDoc.ProcessMouseEvent(ev);
					}
				}
			}
		}
		return result;
	}

	public PointF viewToImage(PointF pt)
	{

		// With no view, for example after onCreate finished early, the point comes back unchanged.
		return imageView != null ? imageView.viewToImage(pt) : pt;
	}

	/**
	 * Safe to call from any thread, because the work is posted to the UI thread.
	 */
	public void updateImage()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The view is cleared and then given the document's current bitmap again, so each
				// call hands it the bitmap afresh, even when curBitmap is the same object as
				// before.
				imageView.setImageBitmap(null);
				imageView.setImageBitmap(StartActivity.deformerDoc.curBitmap);
			}
		});
	}

	/**
	 * Does nothing while the buttons are hidden. hideShowButtons and play check canUndo and
	 * canRedo again when they bring the buttons back.
	 */
	public void updateUndoRedo()
	{
		if (buttonsOnScreen)
		{
			if (StartActivity.deformerDoc.canUndo())
			{
				btnUndo.setVisibility(ImageButton.VISIBLE);
			} else
			{
				btnUndo.setVisibility(ImageButton.INVISIBLE);
			}

			if (StartActivity.deformerDoc.canRedo())
			{
				btnRedo.setVisibility(ImageButton.VISIBLE);
			} else
			{
				btnRedo.setVisibility(ImageButton.INVISIBLE);
			}

		}
	}

	/**
	 * Shows the pause icon during playback and the play icon otherwise. With a dark background,
	 * the stopped icon is the light one while the buttons are on screen and the dark one while
	 * they are hidden.
	 */
	public void updatePlayState()
	{
		if (StartActivity.deformerDoc.isOnPlay())
		{
			if (useBlackBckg)
			{
				btnPlay.setImageResource(R.drawable.pause_dark);
			} else
			{
				btnPlay.setImageResource(R.drawable.pause);
			}
		} else
		{
			if (useBlackBckg)
			{
				btnPlay.setImageResource(buttonsOnScreen ? R.drawable.play : R.drawable.play_dark);
			} else
			{
				btnPlay.setImageResource(R.drawable.play);
			}
		}
	}

	public void updatePower(int power)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();

		StartActivity.deformerDoc.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		StartActivity.deformerDoc.pause();
	}

	/**
	 * Routes every button on the screen. The seven tool buttons only record the choice and open
	 * the sizes bar; the tool itself is applied when a size is tapped. The size buttons map large,
	 * mid and small to 2, 1 and 0.
	 */
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.save:
				hideBarShare();
				save();
				break;
			case R.id.play:
				if (useBlackBckg)
				{
					FlurryAgent.logEvent("Deformer2:Play button (black bckg)");
				} else
				{
					FlurryAgent.logEvent("Deformer2:Play button (pattern bckg)");
				}
				play();
				break;
			case R.id.facebook:
				faceBook();
				break;

			case R.id.hide:
				hideShowButtons();
				break;

			case R.id.tools:
				// The other bars are closed before this one is toggled, so at most one bar is ever
				// open.
				hideBarPresets();
				hideBarShare();
				if (barToolsOnScreen)
				{
					hideBarTools(true);
				} else
				{
					showBarTools();
				}
				FlurryAgent.logEvent("Deformer2:Select tool button");
				break;
			case R.id.share:
				hideBarPresets();
				// true closes the sizes bar and the tools bar together.
				hideBarTools(true);
				if (barShareOnScreen)
				{
					hideBarShare();
				} else
				{
					showBarShare();
				}
				break;

			case R.id.undo:
				hideBarPresets();
				hideBarTools(true);
				hideBarShare();
				StartActivity.deformerDoc.undo();
				if (StartActivity.deformerDoc.oldStyleUndo)
				{
					FlurryAgent.logEvent("Deformer2:Undo button old style");
				} else
				{
					FlurryAgent.logEvent("Deformer2:Undo button new style");
				}
				break;
			case R.id.redo:
				FlurryAgent.logEvent("Deformer2:Redo button");
				hideBarPresets();
				hideBarTools(true);
				hideBarShare();
				StartActivity.deformerDoc.redo();
				break;
			case R.id.presets:
				hideBarTools(true);
				hideBarShare();

				if (barPresetsOnScreen)
				{
					hideBarPresets();
				} else
				{
					showBarPresets();
				}
				FlurryAgent.logEvent("Deformer2:Presets button");
				break;
			case R.id.tool_move:
			case R.id.tool_zoomin:
			case R.id.tool_zoomout:
			case R.id.tool_rotleft:
			case R.id.tool_rotright:
			case R.id.tool_bomb:
			case R.id.tool_undo:

				// Remembered for the size tap that follows; showBarSizes also uses it to find the
				// button to align with.
				curToolID = v.getId();
				showBarSizes();
				break;

			case R.id.tool_large:
				setTools(curToolID, 2);
				break;
			case R.id.tool_mid:
				setTools(curToolID, 1);
				break;
			case R.id.tool_small:
				setTools(curToolID, 0);
				break;

			case R.id.preset_nose:
				preset(0);
				break;
			case R.id.preset_eyes:
				preset(1);
				break;
			case R.id.preset_smile:
				preset(2);
				break;
			case R.id.preset_chin:
				preset(3);
				break;

			case R.id.send:
				FlurryAgent.logEvent("Deformer2:Send button");
				hideBarShare();
				// SendPicture receives this screen. As the TmpSaver, it writes the temporary file
				// through SaveTmpPhoto or SaveTmpAnimation.
				new SendPicture(this, this);
				break;

		}
	}

	/**
	 * Toggles the hidden-buttons view. buttonsOnScreen is flipped only at the end, so both
	 * branches test the old state. When the buttons come back, undo, redo and presets reappear
	 * only if the document allows them, and the patterned background returns.
	 */
	void hideShowButtons()
	{
		useBlackBckg = Prefs.darkBckg(this);
		// The first child of the content frame, which is the root of the deformscreen layout.
		View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		if (!buttonsOnScreen)
		{
			btnTools.setVisibility(ImageButton.VISIBLE);
			if (StartActivity.deformerDoc.canUndo())
			{
				btnUndo.setVisibility(ImageButton.VISIBLE);
			}
			if (StartActivity.deformerDoc.canRedo())
			{
				btnRedo.setVisibility(ImageButton.VISIBLE);
			}
			if (StartActivity.deformerDoc.getNumFaces() != 0)
			{
				btnPresets.setVisibility(ImageButton.VISIBLE);
			}
			btnFacebook.setVisibility(ImageButton.VISIBLE);
			btnShare.setVisibility(ImageButton.VISIBLE);
			btnPlay.setImageResource(R.drawable.play);

			Drawable background = getResources().getDrawable(R.drawable.bakgdeform);
			root.setBackgroundDrawable(background);

			// The icon variant follows the hide button's own shape: wider than tall picks the _up
			// icon, otherwise the _right icon.
			if (btnHide.getWidth() > btnHide.getHeight())
			{
				btnHide.setImageResource(R.drawable.hide_up);
			} else
			{
				btnHide.setImageResource(R.drawable.hide_right);
			}

		} else
		{
			btnTools.setVisibility(ImageButton.INVISIBLE);
			btnUndo.setVisibility(ImageButton.INVISIBLE);
			btnRedo.setVisibility(ImageButton.INVISIBLE);
			btnPresets.setVisibility(ImageButton.INVISIBLE);
			btnFacebook.setVisibility(ImageButton.INVISIBLE);
			btnShare.setVisibility(ImageButton.INVISIBLE);
			// With the light background, the patterned background and the play icon are left as
			// they are while the buttons are hidden.
			if (useBlackBckg)
			{
				btnPlay.setImageResource(R.drawable.play_dark);
				root.setBackgroundColor(Color.TRANSPARENT);
			}
			if (btnHide.getWidth() > btnHide.getHeight())
			{
				btnHide.setImageResource(R.drawable.unhide_up);
			} else
			{
				btnHide.setImageResource(R.drawable.unhide_right);
			}
		}
		buttonsOnScreen = !buttonsOnScreen;

	}

	/**
	 * Shows a four-item chooser. The order of the values array must match the positions in
	 * onItemClick: 0 photo, 1 GIF, 2 full size, 3 deformation.
	 */
	private void save()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.saveselector);

		ListView list = dialog.findViewById(R.id.listview);

		String savePhoto = getString(R.string.saveasimage);
		String saveAnimation = getString(R.string.saveasgif);
		String saveFullPhoto = getString(R.string.saveasfullimage);
		String saveDeformation = getString(R.string.saveasdeformation);

		String[] values = new String[]
		{
				savePhoto, saveAnimation, saveFullPhoto, saveDeformation
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.saveselectoritem, values);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The chooser is closed before the save starts, so it is gone before any progress
				// dialog or toast appears.
				dialog.dismiss();
				switch (position)
				{
					case 0:
						FlurryAgent.logEvent("Deformer2:Save photo");
						savePhoto();
						break;
					case 1:
						FlurryAgent.logEvent("Deformer2:Save animation");
						saveGIFAnimation();
						break;
					case 2:
						FlurryAgent.logEvent("Deformer2:Save full size photo");
						saveFullPhoto();
						break;
					case 3:
						FlurryAgent.logEvent("Deformer2:Save deformation (by button)");
						// Sets the same flag as the save-on-back path in onBackPressed.
						StartActivity.needLoadProjects = true;
						if (!StartActivity.deformerDoc.saveDeformation())
							Toast.makeText(DeformScreen.this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
					default:
						break;
				}

			}

		});

		dialog.show();
	}

	/**
	 * Toggles playback. Stopping brings back the buttons that are allowed if they were on screen,
	 * otherwise it only resets the play icon; the hide button returns in both cases. Starting
	 * hides every control except the play button.
	 */
	private void play()
	{
		useBlackBckg = Prefs.darkBckg(this);
		View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if (StartActivity.deformerDoc.isOnPlay())
		{
			if (buttonsOnScreen)
			{
				btnTools.setVisibility(ImageButton.VISIBLE);
				if (StartActivity.deformerDoc.canUndo())
				{
					btnUndo.setVisibility(ImageButton.VISIBLE);
				}
				if (StartActivity.deformerDoc.canRedo())
				{
					btnRedo.setVisibility(ImageButton.VISIBLE);
				}
				if (StartActivity.deformerDoc.getNumFaces() != 0)
				{
					btnPresets.setVisibility(ImageButton.VISIBLE);
				}
				btnFacebook.setVisibility(ImageButton.VISIBLE);
				btnShare.setVisibility(ImageButton.VISIBLE);
				btnPlay.setImageResource(R.drawable.play);
				Drawable background = getResources().getDrawable(R.drawable.bakgdeform);
				root.setBackgroundDrawable(background);
			} else
			{
				btnPlay.setImageResource(useBlackBckg ? R.drawable.play_dark : R.drawable.play);
			}
			btnHide.setVisibility(ImageButton.VISIBLE);
			StartActivity.deformerDoc.stopPlay();
		} else
		{
			// When zeroRepers() reports true and at least one face was found, all four presets are
			// applied before playback, so playback starts from a deformed face.
			if (StartActivity.deformerDoc.zeroRepers() && StartActivity.deformerDoc.getNumFaces() != 0)
			{
				StartActivity.deformerDoc.presetNose();
				StartActivity.deformerDoc.presetEyes();
				StartActivity.deformerDoc.presetSmile();
				StartActivity.deformerDoc.presetChin();
			}
			btnTools.setVisibility(ImageButton.INVISIBLE);
			btnUndo.setVisibility(ImageButton.INVISIBLE);
			btnRedo.setVisibility(ImageButton.INVISIBLE);
			btnPresets.setVisibility(ImageButton.INVISIBLE);
			btnFacebook.setVisibility(ImageButton.INVISIBLE);
			btnShare.setVisibility(ImageButton.INVISIBLE);
			btnHide.setVisibility(ImageButton.INVISIBLE);
			// With the light background, starting playback here leaves the background and play
			// icon unchanged.
			if (useBlackBckg)
			{
				root.setBackgroundColor(Color.TRANSPARENT);
				btnPlay.setImageResource(R.drawable.pause_dark);
			}
			StartActivity.deformerDoc.startPlay();
		}

	}

	/**
	 * n follows the order of the preset buttons in onClick: 0 nose, 1 eyes, 2 smile, 3 chin. Any
	 * other value only closes the bar.
	 */
	private void preset(int n)
	{

		hideBarPresets();

		switch (n)
		{
			case 0:
				StartActivity.deformerDoc.presetNose();
				break;
			case 1:
				StartActivity.deformerDoc.presetEyes();
				break;
			case 2:
				StartActivity.deformerDoc.presetSmile();
				break;
			case 3:
				StartActivity.deformerDoc.presetChin();
				break;
		}
	}

	private void showBarPresets()
	{
		barPresets.setVisibility(View.VISIBLE);
		barPresetsOnScreen = true;
	}

	private void hideBarPresets()
	{
		barPresets.setVisibility(View.INVISIBLE);
		barPresetsOnScreen = false;
	}

	private void showBarShare()
	{
		barShare.setVisibility(View.VISIBLE);
		barShareOnScreen = true;
	}

	private void hideBarShare()
	{
		barShare.setVisibility(View.INVISIBLE);
		barShareOnScreen = false;
	}

	/**
	 * Turns a tool id and a size (0 small, 1 mid, 2 large) into the tool bar icon and the
	 * document's tool index. Each tool owns three consecutive indices, with large lowest: move
	 * 0-2, zoom in 3-5, zoom out 6-8, rotate left 9-11, rotate right 12-14, undo 15-17, bomb
	 * 18-20. For example, zoom in at small gives 5.
	 */
	private void setTools(int id, int size)
	{
		int n;
		int drawableID = 0;
		boolean moveTool = false;

		// An unknown id leaves n at 0 and drawableID at 0.
		n = 0;
		switch (id)
		{
			case R.id.tool_move:
				moveTool = true;
				switch (size)
				{
					case 0:
						drawableID = R.drawable.move3;
						n = 2;
						break;
					case 1:
						drawableID = R.drawable.move2;
						n = 1;
						break;
					case 2:
						drawableID = R.drawable.move1;
						n = 0;
						break;
				}
				break;
			case R.id.tool_zoomin:
				switch (size)
				{
					case 0:
						drawableID = R.drawable.zoom_in3;
						n = 5;
						break;
					case 1:
						drawableID = R.drawable.zoom_in2;
						n = 4;
						break;
					case 2:
						drawableID = R.drawable.zoom_in1;
						n = 3;
						break;
				}
				break;
			case R.id.tool_zoomout:
				switch (size)
				{
					case 0:
						drawableID = R.drawable.zoom_out3;
						n = 8;
						break;
					case 1:
						drawableID = R.drawable.zoom_out2;
						n = 7;
						break;
					case 2:
						drawableID = R.drawable.zoom_out1;
						n = 6;
						break;
				}
				break;
			case R.id.tool_rotleft:
				switch (size)
				{
					case 0:
						drawableID = R.drawable.rot_l3;
						n = 11;
						break;
					case 1:
						drawableID = R.drawable.rot_l2;
						n = 10;
						break;
					case 2:
						drawableID = R.drawable.rot_l1;
						n = 9;
						break;
				}
				break;
			case R.id.tool_rotright:
				switch (size)
				{
					case 0:
						drawableID = R.drawable.rot_r3;
						n = 14;
						break;
					case 1:
						drawableID = R.drawable.rot_r2;
						n = 13;
						break;
					case 2:
						drawableID = R.drawable.rot_r1;
						n = 12;
						break;
				}
				break;
			case R.id.tool_bomb:
				switch (size)
				{
					case 0:
						drawableID = R.drawable.bomb3;
						n = 20;
						break;
					case 1:
						drawableID = R.drawable.bomb2;
						n = 19;
						break;
					case 2:
						drawableID = R.drawable.bomb1;
						n = 18;
						break;
				}
				break;
			case R.id.tool_undo:
				switch (size)
				{
					case 0:
						drawableID = R.drawable.undo3;
						n = 17;
						break;
					case 1:
						drawableID = R.drawable.undo2;
						n = 16;
						break;
					case 2:
						drawableID = R.drawable.undo1;
						n = 15;
						break;
				}
				break;
		}
		// Both the sizes bar and the tools bar close once a size has been chosen.
		hideBarTools(true);

		btnTools.setImageResource(drawableID);

		StartActivity.deformerDoc.setSelectedTool(n);
		if (showToolTips)
		{
			// The move tool gets the move tip and every other tool gets the press tip.
			ToolTip.show(this, moveTool ? R.string.movetip : R.string.presstip);
		}
	}

	/**
	 * Loads the chosen tool's three icons into the size buttons (1 large, 3 small) and places the
	 * sizes bar next to the tapped tool button. It needs curToolID to be one of the seven tool
	 * ids, because findViewById(curToolID) gives the button to align with.
	 */
	private void showBarSizes()
	{
		ImageButton btn = findViewById(curToolID);
		ImageButton btnL = findViewById(R.id.tool_large);
		ImageButton btnM = findViewById(R.id.tool_mid);
		ImageButton btnS = findViewById(R.id.tool_small);

		int l;
		int t;

		switch (curToolID)
		{
			case R.id.tool_move:
				btnL.setImageResource(R.drawable.move1);
				btnM.setImageResource(R.drawable.move2);
				btnS.setImageResource(R.drawable.move3);
				break;
			case R.id.tool_zoomin:
				btnL.setImageResource(R.drawable.zoom_in1);
				btnM.setImageResource(R.drawable.zoom_in2);
				btnS.setImageResource(R.drawable.zoom_in3);
				break;
			case R.id.tool_zoomout:
				btnL.setImageResource(R.drawable.zoom_out1);
				btnM.setImageResource(R.drawable.zoom_out2);
				btnS.setImageResource(R.drawable.zoom_out3);
				break;
			case R.id.tool_rotleft:
				btnL.setImageResource(R.drawable.rot_l1);
				btnM.setImageResource(R.drawable.rot_l2);
				btnS.setImageResource(R.drawable.rot_l3);
				break;
			case R.id.tool_rotright:
				btnL.setImageResource(R.drawable.rot_r1);
				btnM.setImageResource(R.drawable.rot_r2);
				btnS.setImageResource(R.drawable.rot_r3);
				break;
			case R.id.tool_bomb:
				btnL.setImageResource(R.drawable.bomb1);
				btnM.setImageResource(R.drawable.bomb2);
				btnS.setImageResource(R.drawable.bomb3);
				break;
			case R.id.tool_undo:
				btnL.setImageResource(R.drawable.undo1);
				btnM.setImageResource(R.drawable.undo2);
				btnS.setImageResource(R.drawable.undo3);
				break;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		boolean horizontal;

		// The tool bar's shape decides where the sizes bar goes: a wide bar puts it below, and a
		// tall bar puts it to the right.
		horizontal = (barTools.getWidth() > barTools.getHeight());

		if (horizontal)
		{
			params.addRule(RelativeLayout.BELOW, barTools.getId());
			// The button's left edge is measured inside the tool bar, so the bar's own left is
			// added. For example, a bar left of 40 and a button left of 120 give a margin of 160.
			l = btn.getLeft() + barTools.getLeft();
			params.leftMargin = l;
			barSizes.setLayoutParams(params);
		} else
		{
			params.addRule(RelativeLayout.RIGHT_OF, barTools.getId());
			t = btn.getTop() + barTools.getTop();
			params.topMargin = t;
			barSizes.setLayoutParams(params);
		}
		barSizes.setVisibility(View.VISIBLE);
		barSizesOnScreen = true;
	}

	private void showBarTools()
	{
		barTools.setVisibility(View.VISIBLE);
		barToolsOnScreen = true;
	}

	/**
	 * With all=true both bars close. With false, only the top level closes: the sizes bar if it is
	 * open, otherwise the tools bar.
	 */
	private void hideBarTools(boolean all)
	{
		if (all)
		{
			if (barSizesOnScreen)
			{
				barSizes.setVisibility(View.INVISIBLE);
				barSizesOnScreen = false;
			}
			if (barToolsOnScreen)
			{
				barTools.setVisibility(View.INVISIBLE);
				barToolsOnScreen = false;
			}
		} else
		{
			if (barSizesOnScreen)
			{
				barSizes.setVisibility(View.INVISIBLE);
				barSizesOnScreen = false;
			} else
			{
				if (barToolsOnScreen)
				{
					barTools.setVisibility(View.INVISIBLE);
					barToolsOnScreen = false;
				}
			}
		}
	}

	/**
	 * Each back press first closes one open bar, in the order tools, presets, share. The screen is
	 * left only when no bar is open, and a modified document first asks whether to save the
	 * deformation.
	 */
	@Override
	public void onBackPressed()
	{
		if (barToolsOnScreen)
		{
			hideBarTools(false);
			return;
		}

		if (barPresetsOnScreen)
		{
			hideBarPresets();
			return;
		}

		if (barShareOnScreen)
		{
			hideBarShare();
			return;
		}

		if (bannerView != null)
		{
			bannerView.setVisibility(View.INVISIBLE);
		}

		StartActivity.notLoadFromShareMenu = true;
		if (StartActivity.deformerDoc.isModified())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String str = getString(R.string.asksave);
			String strYes = getString(R.string.yes);
			String strNo = getString(R.string.no);

			// setCancelable(false) means the back key cannot dismiss the question; one of the two
			// buttons must be tapped.
			builder.setMessage(str)
					.setCancelable(false)
					.setPositiveButton(strYes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							StartActivity.needLoadProjects = true;
							FlurryAgent.logEvent("Deformer2:Save deformation (by suggestion)");
							if (!StartActivity.deformerDoc.saveDeformation())
							{
								// not saved: the message says so, and the work stays on screen
								Toast.makeText(DeformScreen.this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
								return;
							}
							// Calls Activity's own back handling, skipping the bar and save checks
							// in this override.
							DeformScreen.super.onBackPressed();
						}
					})
					.setNegativeButton(strNo, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							DeformScreen.super.onBackPressed();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else
		{
			super.onBackPressed();
		}
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Only drags by the user reach the document; progress changes made in code are ignored.
		if (fromUser)
		{
			StartActivity.deformerDoc.setPowerPercent(progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Ends the power change when the drag stops, after the stream of setPowerPercent calls.
		StartActivity.deformerDoc.stopPowerPercent();
	}

	/**
	 * Written by the UI thread and by the worker threads in SaveTmpPhoto and SaveTmpAnimation. It
	 * is set to null at the start and again on failure, so it should be read only after the 101
	 * message arrives.
	 */
	String tmpSavedFileName;

	/**
	 * Returns false only when no temporary name could be made. Otherwise it returns true at once,
	 * and the handler later gets arg1 101 whether or not the save worked, so the caller must check
	 * GetTmpSavedFileName for null.
	 */
	@Override
	public boolean SaveTmpPhoto(final Handler h)
	{
		boolean ok = true;

		tmpSavedFileName = null;

		String prefix = getString(R.string.sendprefix);

		tmpSavedFileName = StartActivity.tempManager.getFileName(prefix, "", ".jpg");
		if (tmpSavedFileName == null)
		{
			ok = false;
		} else
		{
			Thread thr = new Thread()
			{
				public void run()
				{
					try
					{
						if (!StartActivity.deformerDoc.savePhoto(tmpSavedFileName))
						{
							tmpSavedFileName = null;
						}
					}
					catch (Exception e)
					{
						tmpSavedFileName = null;
					}

					Message mLoad = h.obtainMessage();
					mLoad.arg1 = 101;
					h.sendMessage(mLoad);
				}
			};
			thr.start();
			ok = true;
		}

		return ok;
	}

	/**
	 * Same protocol as SaveTmpPhoto. The same Handler is also passed to saveAnimatedGif, and
	 * saveGIFAnimation treats values up to 100 on such a handler as progress.
	 */
	@Override
	public boolean SaveTmpAnimation(final Handler h)
	{
		boolean ok = true;

		tmpSavedFileName = null;

		String prefix = getString(R.string.sendprefix);

		tmpSavedFileName = StartActivity.tempManager.getFileName(prefix, "", ".gif");
		if (tmpSavedFileName == null)
		{
			ok = false;
		} else
		{

			Thread thr = new Thread()
			{
				public void run()
				{
					try
					{
						if (!StartActivity.deformerDoc.saveAnimatedGif(tmpSavedFileName, h))
						{
							tmpSavedFileName = null;
						}
					}
					catch (Exception e)

					{
						tmpSavedFileName = null;
					}

					Message mLoad = h.obtainMessage();
					mLoad.arg1 = 101;
					h.sendMessage(mLoad);
				}
			};
			thr.start();

			ok = true;
		}

		return ok;

	}

	@Override
	public String GetTmpSavedFileName()
	{
		return tmpSavedFileName;
	}

	/**
	 * Saves on the UI thread into Deformer2/<album> on external storage, with a yyMMddHHmmss
	 * timestamp as the name. Two saves in the same second therefore get the same name.
	 */
	private void savePhoto()
	{
		String state = Environment.getExternalStorageState();
		String str;

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			str = getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else
		{
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			String filename = sdf.format(date);

			String fileName;

			String path = Environment.getExternalStorageDirectory().toString();
			File dir = new File(path + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname));
			dir.mkdirs();

			fileName = path + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname) + "/" + filename + ".jpg";

			if (!StartActivity.deformerDoc.savePhoto(fileName))
			{
				str = getString(R.string.cantsdcard);
				Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			} else
			{
				File file = new File(fileName);
				// The scanner adds the new file to the media store on its own.
				new SingleMediaScanner(this, file);

				str = getString(R.string.savedas) + " " + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname) + " " + getString(R.string.savedas1) + " " + filename + ".jpg";
				Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs the GIF save on a worker thread and updates a horizontal progress dialog through the
	 * handler.
	 */
	private void saveGIFAnimation()
	{
		String str;
		final String fileName;
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			str = getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else
		{
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			final String filename = sdf.format(date);

			String path = Environment.getExternalStorageDirectory().toString();
			File dir = new File(path + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname));
			dir.mkdirs();
			fileName = path + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname) + "/" + filename + ".gif";

			final ProgressDialog progress;

			progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getString(R.string.render));
			progress.show();

			// Created on the UI thread, so handleMessage runs there and may touch the dialog and
			// show toasts.
			final Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					String str;
					// Values of 100 or less move the bar; any larger value ends the save, with
					// 1000 meaning failure and anything else (101 here) meaning success.
					if (msg.arg1 <= 100)
					{
						progress.setProgress(msg.arg1);
					} else
					{

						progress.dismiss();
						if (msg.arg1 == 1000)
						{
							str = getString(R.string.cantsdcard);
							Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
						} else
						{
							File file = new File(fileName);
							new SingleMediaScanner(DeformScreen.this, file);

							str = getString(R.string.gifsavedas) + " " + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname) + " " + getString(R.string.savedas1) + " " + filename + ".gif";
							Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
						}
					}
				}

			};
			Thread thr = new Thread()
			{
				public void run()
				{
					try
					{
						if (!StartActivity.deformerDoc.saveAnimatedGif(fileName, handler))
						{
							Message mLoad = handler.obtainMessage();
							mLoad.arg1 = 1000;
							handler.sendMessage(mLoad);
							return;
						}
					}
					catch (Exception e)
					{
						Message mLoad = handler.obtainMessage();
						mLoad.arg1 = 1000;
						handler.sendMessage(mLoad);
						return;
					}
					Message mLoad = handler.obtainMessage();
					mLoad.arg1 = 101;
					handler.sendMessage(mLoad);
				}
			};
			thr.start();
		}
	}

	/**
	 * Reloads the original image file and hands it to saveFullSize on a worker thread. An empty
	 * name, a missing file or a failed decode each end with a toast before any dialog opens. The
	 * output name carries a _big suffix.
	 */
	private void saveFullPhoto()
	{
		String str;
		final String strInitial, path, fullSizeFileName, fullSizeFilePath;
		String state;
		Bitmap bm;

		strInitial = StartActivity.deformerDoc.initialFileName;

		if (strInitial.length() == 0)
		{
			Toast.makeText(this, getString(R.string.nofullfile), Toast.LENGTH_LONG).show();
		} else
		{
			File f = new File(strInitial);
			if (!f.exists())
			{
				Toast.makeText(this, getString(R.string.nofullfile), Toast.LENGTH_LONG).show();
			} else
			{

				bm = StartActivity.deformerDoc.decodeFile(strInitial);

				if (bm == null)
				{
					Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
				} else
				{
					state = Environment.getExternalStorageState();

					if (!Environment.MEDIA_MOUNTED.equals(state))
					{
						str = getString(R.string.cantsdcard);
						Toast.makeText(this, str, Toast.LENGTH_LONG).show();
					} else
					{
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
						fullSizeFileName = sdf.format(date) + "_big";

						path = Environment.getExternalStorageDirectory().toString();
						f = new File(path + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname));
						f.mkdirs();

						fullSizeFilePath = path + "/" + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname) + "/" + fullSizeFileName + ".jpg";

						// One-element array shared with the worker, so saveFullSize can write its
						// percent into it while the timer reads it.
						final int[] percent =
						{
							0
						};

						final ProgressDialog progress = new ProgressDialog(this);
						progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progress.setMessage(getString(R.string.render));
						progress.show();

						final Timer timer = new Timer();
						TimerTask tt = new TimerTask()
						{
							@Override
							public void run()
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										progress.setProgress(percent[0]);
									}
								});
							}
						};
						// Polls every 500 ms, starting at once, and pushes the latest percent to
						// the dialog on the UI thread.
						timer.schedule(tt, 0, 500);

						// Every message ends the save. The timer is cancelled in both outcomes,
						// and only 1000 counts as failure.
						final Handler handler = new Handler()
						{
							public void handleMessage(Message msg)
							{
								String str;
								progress.dismiss();
								timer.cancel();
								if (msg.arg1 == 1000)
								{
									str = getString(R.string.cantsdcard);
									Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
								} else
								{
									File file = new File(fullSizeFilePath);
									new SingleMediaScanner(DeformScreen.this, file);

									str = getString(R.string.savedas) + " " + DeformerDoc.MAIN_FOLDER_NAME + "/" + getString(R.string.albumname) + " " + getString(R.string.savedas1) + " " + fullSizeFileName + ".jpg";
									Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
								}
							}

						};
						final Bitmap bmSrc = bm;
						Thread thr = new Thread()
						{
							public void run()
							{
								try
								{
									if (!StartActivity.deformerDoc.saveFullSize(fullSizeFilePath, bmSrc, percent))
									{
										Message mLoad = handler.obtainMessage();
										mLoad.arg1 = 1000;
										handler.sendMessage(mLoad);
										return;
									}

								}
								catch (Exception e)
								{
									Message mLoad = handler.obtainMessage();
									mLoad.arg1 = 1000;
									handler.sendMessage(mLoad);
									return;
								}
								Message mLoad = handler.obtainMessage();
								mLoad.arg1 = 101;
								handler.sendMessage(mLoad);
							}
						};
						thr.start();

					}
				}

			}

		}

	}

	/**
	 * Loads the stored session, and only when it is not valid runs the login dialog. A successful
	 * login saves the new token and expiry before posting; a cancelled login does nothing.
	 */
	private void faceBook()
	{
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null)
		{
			facebook.setAccessToken(access_token);
		}

		if (expires != 0)
		{
			facebook.setAccessExpires(expires);
		}

		/*
		 * Only call authorize if the session is not valid.
		 */
		if (!facebook.isSessionValid())
		{

			facebook.authorize(this, new String[]
			{
				"user_photos,publish_checkins,publish_actions,publish_stream"
			}, new Facebook.DialogListener()
			{

				public void onComplete(Bundle values)
				{
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", facebook.getAccessToken());
					editor.putLong("access_expires", facebook.getAccessExpires());
					editor.commit();
					postImageonWall();
				}

				public void onFacebookError(FacebookError error)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + error.getMessage(), Toast.LENGTH_LONG).show();

				}

				public void onError(DialogError e)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
				}

				public void onCancel()
				{
				}

			});
		} else
		{
			postImageonWall();
		}

	}

	/**
	 * Every result is passed to the Facebook client. Then the preferences the settings screen
	 * (request 1) can change are read again, and realocateRepers is called whatever the
	 * requestCode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		facebook.authorizeCallback(requestCode, resultCode, data);

		StartActivity.deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
		StartActivity.deformerDoc.realocateRepers();

		StartActivity.showTooltips = Prefs.showToolTips(this);
		showToolTips = StartActivity.showTooltips;
	}

	/**
	 * Shared by the upload and logout flows; their callbacks dismiss it.
	 */
	ProgressDialog progressFb;

	/**
	 * Writes the current photo to a temporary JPEG, decodes it, and compresses it again at quality
	 * 100 into bytes. These are sent through the photos.upload method with the caption. The reply
	 * arrives in this class's RequestListener callbacks.
	 */
	public void postImageonWall()
	{
		String file, caption;
		progressFb = ProgressDialog.show(this, "", getString(R.string.fb_progress), true);

		file = saveImageToTmp();
		Bitmap bi = BitmapFactory.decodeFile(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();

		Bundle params = new Bundle();
		params.putString("access_token", facebook.getAccessToken());
		params.putString("method", "photos.upload");
		caption = getString(R.string.fb_caption);
		params.putString("caption", caption);
		params.putByteArray("picture", data);

		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request(null, params, "POST", this, null);
	}

	/**
	 * Returns the temporary path, or null when no name was available, the save failed or anything
	 * threw.
	 */
	private String saveImageToTmp()
	{
		String path = null;
		try
		{

			String prefix = getString(R.string.sendprefix);

			path = StartActivity.tempManager.getFileName(prefix, "", ".jpg");

			if (path == null)
			{
				path = null;
			} else
			{
				File fout = new File(path);
				OutputStream fOut = null;
				fOut = new FileOutputStream(fout);
				if (!StartActivity.deformerDoc.savePhoto(path))
				{
					path = null;
				}
				fOut.flush();
				fOut.close();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			path = null;
		}
		return path;
	}

	/**
	 * The runner calls back on its worker thread, so the toast is posted to the UI thread. The
	 * success toast appears only when the reply parses and contains src; parse and API errors show
	 * nothing.
	 */
	@Override
	public void onComplete(String response, Object state)
	{
		try
		{
			progressFb.dismiss();

			JSONObject json = Util.parseJson(response);
			// Throws when the response carries no uploaded photo
			json.getString("src");
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_ok), Toast.LENGTH_LONG).show();
				}
			});

		}
		catch (JSONException e)
		{
		}
		catch (FacebookError e)
		{
		}

	}

	/**
	 * All upload error callbacks follow this pattern: close the progress dialog, then post a toast
	 * on the UI thread with the fb_error text followed by the exception message.
	 */
	@Override
	public void onFacebookError(final FacebookError e, Object state)
	{
		progressFb.dismiss();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onIOException(final IOException e, Object state)
	{
		progressFb.dismiss();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onFileNotFoundException(final FileNotFoundException e, Object state)
	{
		progressFb.dismiss();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onMalformedURLException(final MalformedURLException e, Object state)
	{
		progressFb.dismiss();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Stops playback when the menu is first built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		StartActivity.deformerDoc.stopPlay();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.delete_fb);

		String access_token = mPrefs.getString("access_token", null);

		if (item != null)
		{
			// Disconnect is offered when a token is stored or the in-memory session is still
			// valid.
			item.setEnabled(access_token != null || facebook.isSessionValid());

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.delete_fb:
				deleteFacebook();
				break;

			case R.id.settings:
				// Request code 1 brings the result back through onActivityResult, which reloads
				// the preferences.
				startActivityForResult(new Intent(this, Prefs.class), 1);
				break;
			case R.id.about:
				Intent aboutIntent = new Intent(this, About.class);
				startActivity(aboutIntent);
				break;
		}
		// Returns true for every item, including ones not listed above.
		return true;
	}

	/**
	 * Removes the stored token first, but still loads the old values into the client, so logout
	 * can reach the server with a valid session. When the session is not valid, only the local
	 * copy is removed.
	 */
	private void deleteFacebook()
	{
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null)
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove("access_token");
			editor.remove("access_expires");
			editor.commit();
		}

		if (access_token != null)
		{
			facebook.setAccessToken(access_token);
		}

		if (expires != 0)
		{
			facebook.setAccessExpires(expires);
		}

		if (facebook.isSessionValid())
		{
			progressFb = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);

			mAsyncRunner.logout(this, new LogoutListener());
		}
	}

	/**
	 * Logout callbacks on the runner's thread. A successful logout only closes the progress
	 * dialog; errors also toast on the UI thread.
	 */
	public class LogoutListener implements AsyncFacebookRunner.RequestListener
	{

		@Override
		public void onComplete(String response, Object state)
		{
			progressFb.dismiss();

		}

		@Override
		public void onIOException(final IOException e, Object state)
		{
			progressFb.dismiss();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onFileNotFoundException(final FileNotFoundException e, Object state)
		{
			progressFb.dismiss();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e, Object state)
		{
			progressFb.dismiss();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onFacebookError(final FacebookError e, Object state)
		{
			progressFb.dismiss();
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(getApplicationContext(), getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		// Hands back the banner created in onCreate before the activity is torn down.
		AdsManager.stopAdsInView(this, bannerView);
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics session spans onStart to onStop, so the events logged from clicks fall
		// inside it.
		FlurryAgent.onStartSession(this, StartActivity.flurryID);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
