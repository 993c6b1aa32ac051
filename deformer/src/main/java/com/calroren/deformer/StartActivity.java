/*
 * Runs the launch screen: it lists up to eight saved deformation projects and starts new work from
 * the gallery, the camera, FbLoad or an image shared from another app. Every source ends as a file
 * path loaded into the static deformerDoc, usually on a worker thread whose Handler callback on
 * the UI thread then opens DeformScreen. Results of launched activities return through
 * onActivityResult, told apart by the request-code constants. Launch and shot counters persist in
 * the "stats" preferences and decide when the camera tip appears, while analytics sessions and ads
 * follow the activity lifecycle.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;

public class StartActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	static final boolean useFlurry = true;
	static final String flurryID = "YOUR_FLURRY_API_KEY";

	static final boolean proVersion = true;
	static final boolean demoProjectDeformed = false;
	static final boolean loadSampleOnFirstStart = false;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * which activity returned.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SHOT_PICTURE = 2;
	private static final int FACEBOOK = 3;

	public static final String faceBookID = "YOUR_FACEBOOK_APP_ID";
	public static final boolean useDoubleView = true;

	/**
	 * Static, so it holds across activity instances; onCreate sets it, and onResume rebuilds the
	 * project list only while it is true, then clears it.
	 */
	public static boolean needLoadProjects = true;

	/**
	 * When true, checkFromShareMenu ignores the launch intent; onCreate resets it to false for
	 * each new activity instance.
	 */
	public static boolean notLoadFromShareMenu = false;

	// statistic
	private static long numStarts = 0;
	/**
	 * Static copies of the persisted counters; onCreate loads them from the "stats" preferences
	 * and showCameraTip reads them.
	 */
	private static long numShots = 0;

	private View bannerView = null;

	/**
	 * Backs the project ListView with a list of project file paths, one row per path, each drawn
	 * as a ProjectView holding that project's two bitmaps.
	 */
	public class ProjectsAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<String> projects;

		public LayoutInflater inflater;

		public ProjectsAdapter(Context context, ArrayList<String> projects)
		{
			this.context = context;
			this.projects = projects;
			inflater = (LayoutInflater)context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		}
		
		/**
		 * Ignores out-of-range positions, so a stale index from a context menu leaves the list as
		 * it is; on a valid index it notifies the ListView to redraw.
		 */
		void removeItem(int pos)
		{
			if (pos < 0 || pos >= projects.size())
				return;
			projects.remove(pos);
			this.notifyDataSetChanged();
		}
		
		/**
		 * Unlike removeItem, this does not call notifyDataSetChanged, so the caller must refresh
		 * the list itself for the change to show.
		 */
		void setItem(String item, int pos)
		{
			projects.set(pos, item);
		}

		public int getCount() {
			return projects.size();
		}

		public Object getItem(int position) {
			return projects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

/**
 * Sizes each row to the parent's width and to a height that keeps the project's aspect ratio,
 * capped at four fifths of the parent's height. With a 480x800 parent and a 300x400 first bitmap,
 * the width doubles to 600 for the double view and the height is 480*400/600 = 320, which is under
 * the cap of 640. A 300x1000 bitmap would give 800, clipped to 640. If no bitmap can be read, the
 * row falls back to half the parent's height.
 */
public View getView(int position, View convertView, ViewGroup parent) {
	int h = parent.getHeight();
	int w = parent.getWidth();
	
	ProjectView projectView = null;

	if (convertView == null) {
		projectView = new ProjectView(context);
		projectView.setLayoutParams(new AbsListView.LayoutParams(w, h/2));
	} else {
		projectView = (ProjectView) convertView;
	}
	
	int hh = h/2;
	
	String projectPath = projects.get(position);
	Bitmap[] bitmaps = new Bitmap[2];	
	// Fills both slots from the project file on the UI thread, once for every row that is bound.
	deformerDoc.readBitmaps(projectPath, bitmaps);
	if (bitmaps[0] != null)
	{
	int wBm = bitmaps[0].getWidth();
	int hBm = bitmaps[0].getHeight();
	// With the double view on, two images of the first bitmap's width share one row, so the aspect
	// ratio uses twice that width.
	wBm = useDoubleView ? 2*wBm : wBm;
	hh = w*hBm/wBm;
	hh = Math.min(hh, (h*4)/5);
	}
	projectView.setLayoutParams(new AbsListView.LayoutParams(w, hh));		
	projectView.setBitmaps(bitmaps[0], bitmaps[1]);

	return projectView;
}
}

	public static class ViewHolder { 
		TextView txtViewTitle; 
		ImageView initial;
		ImageView deformed;
	} 

	private final int maxProjects = 8;

	/**
	 * Rebuilds projectsAdapter from the deformations folder. Any name containing ".dfm" passes the
	 * filter, including names where it sits mid-name. Only the first maxProjects entries are kept,
	 * in whatever order File.list returns them, which that method does not guarantee. A missing
	 * folder gives an empty list.
	 */
	private void loadFileList() {
		File path = new File(deformerDoc.getDeformationsPath());
		ArrayList<String> paths = new ArrayList<String>();
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.contains(DeformerDoc.FTYPE)||filename.contains(DeformerDoc.FTYPEOLD); 
				}
			};

			String[] list = path.list(filter);
			int count = Math.min(list.length, maxProjects);
			for (int i = 0; i < count; i++) {
				String fileName = list[i];
				paths.add(path + "/" + fileName );
			}
		}
		projectsAdapter = new ProjectsAdapter(this, paths);
	}
	ProjectsAdapter projectsAdapter;
	/**
	 * Row chosen through the context menu, set in onCreateContextMenu and read when a context item
	 * is picked.
	 */
	int projToOpenPos;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forces onResume to build the project list for this new instance.
		needLoadProjects = true;

		deformerDoc.prepare(this);
		showTooltips = Prefs.showToolTips(this);

		setContentView(R.layout.main);

		View loadphotoButton = findViewById(R.id.loadphoto_button);
		loadphotoButton.setOnClickListener(this);

		View shotButton = findViewById(R.id.shotphoto_button);
		shotButton.setOnClickListener(this);
		
		View fbButton = findViewById(R.id.facebook_button);
		fbButton.setOnClickListener(this);

		
		ListView lv = findViewById(R.id.listview);
		if (lv != null)
		{
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			// Lets a long press on a row open startcontextmenu through onCreateContextMenu.
			registerForContextMenu(lv);			
		}				
		
		
		AdsManager.startAds(this);	
		
		bannerView = AdsManager.startAdsInView(this);

		// numStarts keeps the value stored before this launch, while the stored value is raised by
		// one for the next launch.
		SharedPreferences prefs = getSharedPreferences("stats", MODE_PRIVATE);
		numStarts = prefs.getLong("num_starts", 0);
		numShots = prefs.getLong("num_shots", 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("num_starts", numStarts+1);		
		editor.commit();

		AppRater.app_launched(this);

		notLoadFromShareMenu = false;
	}

	
	
	
	/**
	 * Order matters here: the camera tip reads numStarts before the increment at the end. On the
	 * first launch numStarts is 0 and no tip appears. On the second launch the stored value is 1,
	 * so the tip appears as long as no photo has been shot, up to a count of 5.
	 */
	@Override 
	public void onResume(){
	    super.onResume();		
		if (needLoadProjects)
		{
			loadFileList();

			ListView lv = findViewById(R.id.listview);
			if (lv != null)
				lv.setAdapter(projectsAdapter);		
			needLoadProjects = false;
		}
		
		loadSample();
		
		showCameraTip();
		
		// getIntent returns the same intent on every resume, so a shared image is processed again
		// on each resume unless notLoadFromShareMenu is set.
		checkFromShareMenu();
		
		numStarts++;
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.shotphoto_button:
			// Shot photo
			FlurryAgent.logEvent("Deformer2:Shot photo button");
			camera();
			break;
		case R.id.loadphoto_button:
			// Open photo
			FlurryAgent.logEvent("Deformer2:Load photo button");
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
			break;
		case R.id.facebook_button:
			// Open Fb
			FlurryAgent.logEvent("Deformer2:FB load button");
			intent = new Intent(this,FbLoad.class );
			View view = findViewById(R.id.mainview_id);
			// Orientation for user login
	        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        if (view.getWidth() > view.getHeight())
	        	   orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        
	        intent.putExtra(FbLoad.KEY_ORIENTATION, orientation);
			startActivityForResult(intent, FACEBOOK);			
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up the file path in the media store's DATA column for the URI, reading the first row.
	 * Returns null when the query yields no cursor, no DATA column or no row; the activity manages the cursor's lifetime
	 * through managedQuery.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null,null);
		if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0
				&& cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.getString(column_index);
		} else
			return null;
	}
	
	boolean loadOK;

	/**
	 * The image is decoded on a worker thread while a progress dialog is shown. The Handler is
	 * created here on the UI thread, so handleMessage runs there once the worker posts its
	 * message. It opens DeformScreen or shows a toast. An exception in the worker leaves loadOK
	 * false, so the failure path runs.
	 */
	private void loadImage(final String strFileName) {
		if (deformerDoc == null)
			deformerDoc = new DeformerDoc();
		
		final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true);
		loadOK = false;

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try
				{					
					progress.dismiss();
					if (loadOK)
					{
						Intent intent = new Intent(StartActivity.this, DeformScreen.class);
						startActivity(intent);
					}
					else
					{
						String strMessage = getString(R.string.cantload);
						Toast.makeText(StartActivity.this, strMessage, Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e)
				{
					//There was error
				}
			}
		};
		new Thread() {
			public void run() {
				try
				{					
					loadOK = deformerDoc.loadImage(strFileName);
				}
				catch(Exception e)
				{
					//There was error
				}
				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	/**
	 * Runs synchronously on the calling thread with no progress dialog, and opens DeformScreen
	 * only when loading succeeds; a failure shows cantload.
	 */
	private void loadImageNoThread(final String strFileName) {
		if (deformerDoc == null)
			deformerDoc = new DeformerDoc();
							
		if (deformerDoc.loadImage(strFileName)) {
			Intent intent = new Intent(this, DeformScreen.class);
			startActivity(intent);
		} else
			Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Preferences are read again on every result, because the settings screen also reports
		// back here.
		deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
		showTooltips = Prefs.showToolTips(this);

		if (resultCode == RESULT_OK) {
			// The settings menu item also launches Prefs with this request code, so this branch
			// runs for it whenever it returns RESULT_OK.
			if (requestCode == SELECT_PICTURE) {
				// Open photo
				Uri selectedImageUri = data.getData();
				String filemanagerstring = selectedImageUri.getPath();
				String selectedImagePath = getPath(selectedImageUri);
				// The media store path is tried first, then the URI's own path. When neither names
				// an existing file, the content is copied through the ContentResolver into a temp
				// file and loaded from there.
				if (selectedImagePath != null) {
					File file = new File(selectedImagePath);
					if (file.exists()) {
						loadImage(selectedImagePath);
					} else {
						final ContentResolver resolver = getContentResolver();
						InputStream inputStream;
						try {
							inputStream = resolver.openInputStream(selectedImageUri);
							String fileName = this.writeTmpFile(inputStream);   
							// writeTmpFile returns null when no temp name is available and "" when
							// copying failed; both cases skip loading and show cantload.
							if (fileName!=null && !fileName.equals(""))
								loadImage(fileName);
							else
								Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
						} catch (Exception e) {				
							Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
						} 
					}
				} else if (filemanagerstring != null) {
					File file = new File(filemanagerstring);
					if (file.exists()) {
						loadImage(filemanagerstring);
					} else {
						final ContentResolver resolver = getContentResolver();
						InputStream inputStream;
						try {
							inputStream = resolver
									.openInputStream(selectedImageUri);
							String fileName = this.writeTmpFile(inputStream);
							
							if (fileName!=null && !fileName.equals(""))
								loadImage(fileName);
							else
								Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
						}

					}
				}
			} else if (requestCode == SHOT_PICTURE) {
				// Processing taken photos
				SharedPreferences prefs = getSharedPreferences("stats", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				numShots++;
				editor.putLong("num_shots", numShots);		
				editor.commit();

				// shotFileName is static and is set in camera() before the capture app starts, so
				// it still names the output file when the result arrives.
				loadImage(shotFileName);
			}
			else if (requestCode == FACEBOOK)
			{
				String strFileName = data.getStringExtra(FbLoad.KEY_FILE_NAME); 
				loadImage(strFileName);
			}
		}
	}

	public static TempManager tempManager = new TempManager(DeformerDoc.MAIN_FOLDER_NAME);

	private static String shotFileName;

	/**
	 * Returns null after a toast when external storage is not mounted. Otherwise it creates
	 * Deformer2/Shoots under external storage and picks "shoot.jpg", or if that exists the first
	 * free "shot_N.jpg". For example, if shoot.jpg and shot_1.jpg both exist, the result is
	 * shot_2.jpg.
	 */
	private String getShotFileName()
	{
		// File name for the photo from camera
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string.cantsdcard);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return null;
		}

		String path = Environment.getExternalStorageDirectory().
		toString() + "/" + DeformerDoc.MAIN_FOLDER_NAME;

		String shootsPath = path + "/" + "Shoots" + "/";  

		File f = new File(shootsPath);
		f.mkdirs();

		String baseName = "shoot";                
		String fileName = shootsPath + baseName + ".jpg";
		File file = new File(fileName);
		if (file.exists()) {
			int n = 1;
			for (;;) {
				baseName = "shot_" + Integer.toString(n);
				file = new File(shootsPath + baseName + ".jpg");
				if (!file.exists())
					break;
				n++;
			}
		}

		return shootsPath + baseName + ".jpg";

	}

	
	
	
	/**
	 * The camera is opened only to test that one can be opened, and is released at once so the
	 * capture app can use it. If getShotFileName returns null, building the File throws, which
	 * lands in the catch block and shows the storage message.
	 */
	private void camera()
	{	        
		// Check - if there is camera with the package
		boolean bHasCamera = true;
		try {
			Camera cam = Camera.open();
			if (cam != null) {
				bHasCamera = true;
				cam.release();
			} else
				bHasCamera = false;
		} catch (Exception e) {
			bHasCamera = false;
		}

		if (!bHasCamera) {
			String message = getString(R.string.cantcamera);
			Toast.makeText(this, message, 10000).show();
			return;
		}

		try{

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			shotFileName = getShotFileName();
			File file = new File(shotFileName);
			file.delete();

			Uri outputFileUri = Uri.fromFile(file);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			startActivityForResult(intent, SHOT_PICTURE);
		}
		catch(Exception e)
		{
			String message = getString(R.string.cantsdcard);
			Toast.makeText(this, message, 10000).show();	
		}
	}

	/**
	 * Same thread and Handler pattern as loadImage, but it reads a saved project with readFromFile
	 * instead of decoding an image.
	 */
	void loadProject(final String strFileName)
	{
		if (deformerDoc == null)
			deformerDoc = new DeformerDoc();
		
		final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true);
		loadOK = false;
		
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try
				{					
					progress.dismiss();
					if (loadOK)
					{
						Intent intent = new Intent(StartActivity.this, DeformScreen.class);
						startActivity(intent);
					}
					else
					{
						String strMessage = getString(R.string.cantload);
						Toast.makeText(StartActivity.this, strMessage, Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e)
				{
					//There was error
				}
			}
		};
		new Thread() {
			public void run() {
				try
				{					
					loadOK = deformerDoc.readFromFile(strFileName);
				}
				catch(Exception e)
				{
					//There was error
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
		
	}
	
	
	/**
	 * Static document shared by every load path in this class and reachable from other classes as
	 * StartActivity.deformerDoc.
	 */
	public static DeformerDoc deformerDoc = new DeformerDoc();
	public static boolean showTooltips = true;
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{		
		String strFileName = (String)(projectsAdapter.getItem(position));		
		loadProject(strFileName);
	}

	/**
	 * Returning false leaves the long press unconsumed, so the registered context menu still
	 * opens.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		return false;
	}

	private void loadSample() {
	}
	
	/**
	 * Shows the tip only while no photo has been shot and numStarts is between 1 and 5.
	 */
	private void showCameraTip()
	{
		if (numShots <= 0 && numStarts <= 5 && numStarts != 0)
		{
			ToolTip.show(this, R.string.cameratip);				
		}
	}
	
	
	/**
	 * Copies the stream in 16 KB chunks to a unique "Caricature*.jpg" temp file and returns its
	 * path. It returns null when tempManager cannot supply a name because storage is unmounted,
	 * and "" when an exception occurs.
	 */
	private String writeTmpFile(InputStream inputStream) {
		try {
			String fileName = tempManager.getFileName("Caricature", "", ".jpg");

			if (fileName!=null) {        
				File file = new File(fileName);
				FileOutputStream fOut = new FileOutputStream(file);  
				int nReaded;
				final int bufferSize = 16384;
				byte[] data = new byte[bufferSize];
				while ((nReaded=inputStream.read(data,0,data.length)) != -1)
				{
					fOut.write(data, 0, nReaded);
				}
				fOut.close();
				inputStream.close();
				return fileName;
			}
			return null;

		} catch (Exception e) {
		}
		return "";
	}
	
	
	
	// Loading from the share menu
	private void checkFromShareMenu()
	{			
		if (notLoadFromShareMenu)
		{
			return;
		}
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();

		String strAction = intent.getAction();

		if (Intent.ACTION_SEND.equals(strAction)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					// Get resource path from intent callee
					Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);

					// Copy the shared content into a temp file via
					// Android ContentResolver interface
					final ContentResolver resolver = getContentResolver();
					InputStream inputStream = resolver.openInputStream(uri);
					String fileName = this.writeTmpFile(inputStream);   
					if (fileName!=null && !fileName.equals(""))
					{
						// Counts an image received through sharing as one more start.
						numStarts++;
						loadImageNoThread(fileName);
					}
					else
						Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
				} catch (Exception e) {				
					Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
				}
			}
			else if (extras.containsKey(Intent.EXTRA_TEXT)) {
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Playback of the document is stopped before any menu is shown, here and in
		// onCreateContextMenu.
		deformerDoc.stopPlay();   		   		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs each time the menu opens, hiding the delete_fb entry from the shared menu resource
		// on this screen.
		menu.removeItem(R.id.delete_fb);
		return true;
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent ii;
		switch (item.getItemId()) {
		case R.id.settings:
			startActivityForResult(new Intent(this, Prefs.class), SELECT_PICTURE);
			break;

		case R.id.about:
			ii = new Intent(this, About.class);
			startActivity(ii);
			break; 
		}

		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {	           
		AdapterView.AdapterContextMenuInfo mi =     
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Keeps the row position for onContextItemSelected, which gets only the MenuItem.
		projToOpenPos = mi.position;
		super.onCreateContextMenu(menu, v, menuInfo);		
		deformerDoc.stopPlay();  
	    MenuInflater inflater = getMenuInflater(); 
	    inflater.inflate(R.menu.startcontextmenu, menu); 
	 } 
	  

	public boolean onContextItemSelected(MenuItem item) { 
		Intent ii;
		switch (item.getItemId()) {
		case R.id.open:
			{
				String strFileName = (String)(projectsAdapter.getItem(projToOpenPos));		
				loadProject(strFileName);
				break;
			}

		case R.id.delete:
			{
				deleteProject(projToOpenPos);
				break;
			}

		case R.id.about:
			ii = new Intent(this, About.class);
			startActivity(ii);
			break; 
		} 

	    return true; 
	}
	
	/**
	 * Asks for confirmation before deleting. On yes it deletes the project file at the captured
	 * position and removes the row, which notifies the list. Any exception is swallowed and the
	 * list is left as it is.
	 */
	private void deleteProject(final int pos)
	{
		 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 String message = getString(R.string.askdeleteproj);
		 String strYes = getString(R.string.yes);
		 String strNo = getString(R.string.no);
		
		 builder.setMessage(message)
		    .setCancelable(false)
		    .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		    		
		    		try
		    		{
		    			String strFileName = (String)(projectsAdapter.getItem(pos));
		    			File file = new File(strFileName);
		    			file.delete();
		    			projectsAdapter.removeItem(pos);		    		                 		    		                                  			    			
		    		}
		    		catch(Exception e)
		    		{			    		                                  			
		    		}		    		                                  		
		    	}
		    })
		    .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();	                		     
		    	}
		    });				 
		 AlertDialog alert = builder.create();
		 alert.show();		
	}
	
	@Override 
	public void onBackPressed() 
	{
		// The back key is handed to MoreSoft.app_stoped instead of closing the activity.
		MoreSoft.app_stoped(this);  
	}
	
	

	@Override
	public void onDestroy() {
		// Ads are stopped before super.onDestroy while the activity is still valid.
		AdsManager.stopAdsInView(this, bannerView);
		AdsManager.stopAds(this);
		super.onDestroy();
	}	
	
	/**
	 * Runs Activity's default back handling, skipping the override above.
	 */
	public void processBackButton()
	{
		super.onBackPressed();
	}	
	
    //Flurry stuff
    @Override
    public void onStart() {
        super.onStart();

        // Each session started here in onStart is closed by onEndSession in onStop.
        if (useFlurry)
        {
		 	FlurryAgent.onStartSession(this, flurryID);
        }
        
    }
 
    @Override
    public void onStop() {
        super.onStop();       
        if (useFlurry)
        {
        	FlurryAgent.onEndSession(this);
        }        
    }
	
}
