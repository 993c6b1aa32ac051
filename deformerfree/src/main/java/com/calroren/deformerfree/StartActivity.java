/*
 * Home screen that lists up to eight saved deformation projects as before/after previews and
 * starts new work from a gallery pick, a camera shot or an image shared into the app. New images
 * go through loadImageNoThread and saved projects through loadProject's background read; both fill
 * the shared document from DeformerDocFactory and then open DeformScreen. Whether ads show is kept
 * in static flags: a stored activation-code key file or a purchase found by the billing helper
 * turns them off, and updateUi applies the flag. The list is dropped in onPause and rebuilt in
 * onResume, and the camera file path survives recreation.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.calroren.facecameraHuawei.FaceCameraActivity;
import com.calroren.facecamerax.FaceCameraActivityX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity handles its own button and list clicks; onItemLongClick returns false, so a long
 * press falls through to the list's registered context menu.
 */
public class StartActivity extends AppCompatActivity implements View.OnClickListener,
AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private final String TAG = "StartActivity";
    private View bannerView = null;
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult; INAPP_PURCHASE is the
	 * code given to the billing purchase flow.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SHOT_PICTURE=2;
	private static final int FACEBOOK=3;
	private static final int INAPP_PURCHASE = 1004;

    private final String KEY_CAMERAFILE="KEY_CAMERAFILE";

    /**
     * Cap on how many of the newest project files loadFileList shows.
     */
    private final int maxProjects = 8;

    Menu mainMenu = null;
	
	public static final String appMarketAddress = "market://details?id=com.calroren.deformer";
	public static final String appProMarketAddress = "market://details?id=com.calroren.deformer";
	public static final String moreSoftMarketAddress = "market://search?q=mdscan";
    public static final String faceBookID = "YOUR_FACEBOOK_APP_ID";

    public static final boolean useLVL = false;

    static final boolean useFlurry = true;
    static final String flurryID = "YOUR_FLURRY_API_KEY";

	static final String inneractiveID = "YOUR_INNERACTIVE_APP_ID";

	static final boolean proVersion = true;

	static final boolean demoProjectDeformed = true;
	
	static final boolean PROMO_VERSION = false;

    static final boolean noFB = true;

    /**
     * When false, onCreateInternal passes each launch to AppRater.
     */
    static boolean noStore;

    public static final boolean useDoubleView = true;

	static final String SAMSUNG_ITEM_ID = "YOUR_SAMSUNG_ITEM_ID";
	static final String SAMSUNG_ITEM_GROUP_ID = "YOUR_SAMSUNG_ITEM_GROUP_ID";
	
	public static final int INAPP_NONE = 0;
	public static final int INAPP_GOOGLE = 1;
	public static final int INAPP_SAMSUNG = 2; 

	/**
	 * Selects the purchase route used by inapp and onCreateInternal and holds one of the INAPP_
	 * constants; like the fields below it is static and shared by every instance.
	 */
	public static int inAppMethod;
	 /**
	  * Billing helper kept static so the static purchase methods can reach it; created in
	  * onCreateInternal only on the INAPP_GOOGLE route, then disposed and set to null in
	  * onDestroy.
	  */
	 static IabHelper mHelper;
	 public static boolean canInapp = true;
	 static int transactionId;

    /**
     * Runs when a purchase flow ends. A failed result leaves the ad flag as it was, and only the
     * remove_ads product turns ads off; the UI is not refreshed here.
     */
    static  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	   = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	   {
	      if (result.isFailure()) {
	         return;
	      }       
	      else if (purchase.getSku().equals("remove_ads")) {
	    	  showAds = false;
	         }

	   }
    };


   /**
    * Counters loaded from the stats preferences in onCreateInternal. numShots is incremented and
    * written back after each camera result; numStarts is written once per creation and later
    * increments stay in memory.
    */
   private static long numStarts;
   private static long numShots;

   /**
    * showAds decides in updateUi whether banners start or are hidden; needLoadProjects tells
    * onResume to rebuild the project list.
    */
   public	static boolean showAds = true;
   public static boolean showTooltips = true;
   public static	 boolean noAdsOnDeformScreen;
   public static boolean needLoadProjects;
   public static boolean notLoadFromShareMenu;

    ProjectsAdapter projectsAdapter;
    /**
     * Path the camera writes to. It is static and also saved in the instance state, because
     * onActivityResult needs it even if the activity was recreated while the camera was open.
     */
    private static String shotFileName;


    /**
     * Sorts names newest first by the modification time of the matching file in the deformations
     * folder. The comparator returns 1 when the first file is older, which moves it later, so
     * loadFileList keeps the most recent projects.
     */
    private void sortFileList(ArrayList<String> names )
    {
    	final String path = DeformerDocFactory.getDoc().getDeformationsPath(this)+"/";
    	
    	Collections.sort(names,new Comparator<String> (){
    		public int compare(String f1, String f2) {
    			
    			final File file1 = new File(path+f1); 
    			final File file2 = new File(path+f2);
    			if (file1.lastModified()<file2.lastModified())
    				return  1; 
    			else if (file1.lastModified()>file2.lastModified())
    				return  -1;
    			else
    				return 0;
    		}});
    }
    

    /**
     * Rebuilds the adapter from files whose names contain either project extension, sorted newest
     * first and cut to maxProjects; with 12 files only the 8 newest remain. A missing folder gives
     * an empty adapter, while a null listing returns before any adapter is set.
     */
    public void loadFileList()
    { 
        final String path = DeformerDocFactory.getDoc().getDeformationsPath(this);
        File projDir = new File(path);
        
       final ArrayList<String> al = new  ArrayList<String>();
       final ArrayList<String> al0 = new  ArrayList<String>();

        if (projDir.exists())
        {

           String []files= projDir.list(new FilenameFilter()
            {
            	public boolean accept(File dir, String name) {
                            DeformerDocFactory.getDoc();
                            return (name.contains(DeformerDoc.FTYPE) ||name.contains(DeformerDoc.FTYPEOLD));
                        }});
           if (files==null)
        	   return;

           int len = files.length;

           for (int i=0;i<len;i++)
        	   al.add(files[i]);
           
           sortFileList(al);

           int end = Math.min(len, maxProjects);
           for (int i=0;i<end;i++)
        	   al0.add(projDir+"/"+al.get(i));
        }

       projectsAdapter = new ProjectsAdapter(this,al0); 
       final ListView lv = (ListView)findViewById(R.id.listview);
       if (lv!=null)
    	   lv.setAdapter(projectsAdapter);  
    }




    /**
     * List adapter whose items are project file paths; each row is a ProjectView showing that
     * project's initial and deformed bitmaps.
     */
    public class ProjectsAdapter extends BaseAdapter
    {
       private ArrayList<String> projects;
       /**
        * Two slots per project, index 2*i for the initial bitmap and 2*i+1 for the deformed one;
        * guarded by the adapter's monitor because readBitmaps fills it from a worker thread.
        */
       private ArrayList<Bitmap> bitmaps;
       private Context context;
       public  LayoutInflater inflater;

        public ProjectsAdapter(Context context, ArrayList<String> projects)
       {
          super();
          this.context = context;
          this.projects = projects;
          inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

          // two slots per project: initial and deformed bitmap
          final int size = projects.size();
          bitmaps = new ArrayList<Bitmap>();
          for (int i=0;i<size;i++)
          {
             bitmaps.add(null);
             bitmaps.add(null);
          }
       }

       /**
        * Loads both bitmaps of every project on a worker thread and posts a message after each
        * project, so the list redraws as previews arrive. The handler is bound to the calling
        * thread's looper, so this must be called from the UI thread. A project that fails to read,
        * out-of-memory included, keeps its null slots.
        */
       void readBitmaps()
       {
    	   final Handler handler = new Handler()
    	   {
    	       @Override
				public void handleMessage(Message m)
    	        {

    	                      notifyDataSetChanged();

    	        }
           };
           
          new Thread()
    	   {
    	       @Override
				public void run()
    	        {

    	                final int size = projects.size();

    	                for (int i=0;i<size;i++)
    	                {
    	                   try
    	                   {
    	                      String fileName = projects.get(i);
    	                      Bitmap [] bmps = new Bitmap[2];
    	                      DeformerDoc.readBitmaps(fileName, bmps);
    	                      synchronized (ProjectsAdapter.this)
    	                      {
    	                         bitmaps.set(i*2, bmps[0]);
    	                         bitmaps.set(i*2+1, bmps[1]);
    	                      }
    	                   } 
    	                   catch (Exception ex) {}
    	                   catch (OutOfMemoryError ex) {}


    	                   handler.sendEmptyMessage(0);

    	                }
    	        }
           }.start();       	   

       }

       /**
        * Out-of-range positions are ignored. Both removals use the same index because the first
        * one shifts the deformed bitmap down into position*2; for position 1, slots 2 and then the
        * former slot 3 go.
        */
       void removeItem(int position)
       {
    	  if (position<0 || position>=projects.size())
    		  return;
    	  
          projects.remove(position);

          synchronized (ProjectsAdapter.this)
          {
             bitmaps.remove( position*2);
             bitmaps.remove( position*2);
          }
          notifyDataSetChanged();
       }

       /**
        * Replaces only the path; the bitmap slots stay as they were.
        */
       void setItem(String s, int position)
       {
          projects.set(position, s);
       }
       
       public int getCount() 
      {
         return projects.size();
      }
      public Object getItem(int position) 
      {
          return projects.get(position);
      } 
      public long getItemId(int position) 
      {
         return position;
      }

      /**
       * Reads the project's bitmaps on every call and sizes the row so that half the width keeps
       * the initial bitmap's aspect ratio, capped at four fifths of the list height. Example: a
       * 1000x1600 list and an 800x600 bitmap give 600*1000/1600 = 375 px. With no readable bitmap
       * the row is half the list height.
       */
      public View getView(int position, View convertView, ViewGroup parent) 
      {  
          final int h = parent.getHeight();
          final int w = parent.getWidth();
          ProjectView pv;

          // Recycled rows are cast to ProjectView, which holds because getView returns only that
          // type.
          if ( convertView == null )
          {
             pv = new ProjectView(context);
             // This first layout is replaced below once the bitmap size is known.
             pv.setLayoutParams(new AbsListView.LayoutParams(w,  h/2 ));
          }
          else
             pv = (ProjectView)convertView;
          
          int itemH = h/2;

          String fileName = projects.get(position);
          Bitmap[] bmps = new Bitmap[2];
          DeformerDoc.readBitmaps(fileName, bmps);
          if ((bmps[0]!=null))
          {
             int bmpW = bmps[0].getWidth();
             int bmpH = bmps[0].getHeight();

             itemH = bmpH*w/(2*bmpW);
             itemH = Math.min(itemH, h*4/5);
          }

          pv.setLayoutParams(new AbsListView.LayoutParams(w, itemH));
          // ProjectView takes its drawing size from the initial bitmap and draws both bitmaps side
          // by side in the row.
          pv.setBitmaps(bmps[0], bmps[1]);
         
         return pv;
      }
    } 

    public static class ViewHolder 
    {
        TextView txtViewTitle;
        ImageView initial;
        ImageView deformed;
     } 
    
    
    /**
     * Restores the camera output path first, because a camera result can reach an activity that
     * was recreated while the camera was open; the layout is then built and the shared start-up
     * runs with first set to true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);

        Log.d(TAG,"onCreate");
        if (savedInstanceState!=null) {
            shotFileName = savedInstanceState.getString(KEY_CAMERAFILE);
            Log.d(TAG,"onCreate:"+shotFileName);
        }
        loadInterface();

   	  onCreateInternal(true);

   	
          Huawei.init(this);

    }

    /**
     * True when any installed activity can open a URI with the ethereum: scheme.
     */
    private static boolean hasWalletInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("ethereum:"));
        return hasHandlerAvailable(intent, context);
    }

    private static boolean hasHandlerAvailable(Intent intent, Context context) {
        return !context.getPackageManager().queryIntentActivities(intent, 0)
                .isEmpty();
    }

    /**
     * Both buttons finish the given activity; the install button first sends the user to the store
     * page.
     */
    private static void showWalletInstallDialog(final Activity context, String message) {
        new AlertDialog.Builder(context).setTitle(R.string.wallet_missing)
                .setMessage(message)
                .setPositiveButton(R.string.install,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoStore(context);
                                context.finish();
                            }
                        })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.finish();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Tries the store app's market: link and falls back to the web listing when startActivity
     * finds no handler for it.
     */
    private static void gotoStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.appcoins.wallet")));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + "com.appcoins.wallet")));
        }
    }

    /**
     * Start-up run on creation. It prepares the document, counts the launch, decides whether ads
     * show, loads an image shared into the app and creates the demo projects. Ads are decided on
     * one of three routes: a stored activation key turns them off at once, the INAPP_GOOGLE route
     * decides after the inventory query, and any other route leaves them off.
     */
    public void  onCreateInternal(boolean first)
    {

        {
            if (!check())
                return;

            MyCalldorado calldorado = new MyCalldorado();
            calldorado.init(this, findViewById(R.id.listview));


    	  // Makes the first onResume load the project list.
    	  needLoadProjects = true;
    	  
            DeformerDocFactory.getDoc().prepare(this, first) ;

            showTooltips = Prefs.showToolTips(this);
            // Ads start off; they are turned on only by a failed billing setup or inventory query,
            // or by an inventory without the remove_ads purchase.
            showAds = false;


        // num_starts is stored as the previous value plus one; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("stats",MODE_PRIVATE);
        numStarts = prefs.getLong("num_starts", 0);
        numShots = prefs.getLong("num_shots", 0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("num_starts", numStarts+1);
        ed.commit();

        
        
     if (!noStore)
        AppRater.app_launched(this);

        {

            notLoadFromShareMenu = false;

            // getCode looks in the private files folder for a key file whose name passes
            // checkCode.
            if (getCode(this))
            {
                showAds = false;
                updateUi();
            } 
            else if (inAppMethod==INAPP_GOOGLE)
            {
               String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

               mHelper = new IabHelper(this, base64EncodedPublicKey);
               mHelper.enableDebugLogging(false);

               mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
               {
       public void onIabSetupFinished(IabResult result) 
       {
          // Setup finishes asynchronously; if it failed or the helper was disposed in the
          // meantime, ads come back on and purchases are marked unavailable.
          if (!result.isSuccess() || mHelper == null)
          {
          showAds = true;
    	  canInapp = false;
          updateUi();	 
             return;
          }

                    try {
               canInapp = true;
                     // The result arrives in mGotInventoryListener, which sets showAds from the
                     // remove_ads purchase.
                     mHelper.queryInventoryAsync(mGotInventoryListener);

                        } catch (Exception ex) {
                            showAds = true;
                            canInapp = false;
                            updateUi();
                        }
       }
   });	
            }
            else
                {
                    showAds = false;
                    updateUi();
                }


           // An image shared into the app is loaded here, during creation, before the demo-project
           // task starts.
           checkFromShareMenu();

        AdsManager.initOnStart(this);

        MyOpenSignal.requestPermissions(this, findViewById(R.id.listview));

        // creates the demo projects in the background and reloads the list if needed
        new TaskWithProgress(this)
        {
            boolean needLoad = false;
            public void process()
            {
                // needLoad is set in process and read in postprocess, so the list is reloaded only
                // when createDemoProjects returned true.
                needLoad = DeformerDocFactory.getDoc().createDemoProjects(StartActivity.this);
            }
            public void postprocess()
            {
                if (needLoad)
                    loadFileList();
            }

        };
     }
    }
    }


    /**
     * A failed query shows ads; otherwise ads show unless the inventory holds the remove_ads
     * purchase. Both paths refresh the UI.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
       = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(IabResult result, Inventory inventory)
       {
          if (result.isFailure())
          {
             showAds = true;
             updateUi();
            return;
          }
          else
          {
            showAds = !inventory.hasPurchase("remove_ads");
             updateUi();
          }
             
       }
    };      
    
    
    
    /**
     * Returns true, so onCreateInternal always goes on.
     */
    private boolean check()
    {
        return true;
    }

    /**
     * Re-inflating the layout replaces the list view, so the adapter has to be rebuilt and
     * attached to the new one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);

       loadInterface();  
       loadFileList();
    }
    
 
    
    /**
     * Sets the main layout and wires the buttons, the list's click and long-click listeners, and
     * context menus for the menu button and the list. The on-screen menu button is hidden when the
     * device has a hardware menu key, and the no-ads button always starts hidden.
     */
    private void loadInterface()
    {
    	       
       setContentView(R.layout.main);

      View ibtn = findViewById(R.id.noads_button);
        ibtn.setVisibility(View.GONE);

      findViewById(R.id.loadphoto_button).setOnClickListener(this);
      findViewById(R.id.shotphoto_button).setOnClickListener(this);

      ibtn.setOnClickListener(this);

      findViewById(R.id.settings_button).setOnClickListener(this);
      
      View v = findViewById(R.id.menuBtn);
      v.setOnClickListener(this);
      registerForContextMenu(v);
      if (hasMenuButton())
         v.setVisibility(View.INVISIBLE);
      
     ListView lv = (ListView)findViewById(R.id.listview);
     if (lv!=null)
     {
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        registerForContextMenu(lv);
     }

     
    }

    /**
     * Applies showAds. When it is true, ads start and the banner returned by AdsManager is kept in
     * bannerView; when it is false, that banner and the ad area are hidden. The no-ads button is
     * hidden either way.
     */
    private void updateUi()
    {
        updateMenu();
               if (showAds)
               {
                   AdsManager.startAds(this);
                   bannerView = AdsManager.startAdsInView(this);
                   findViewById(R.id.noads_button).setVisibility(View.GONE);
               }
               else
               {
                   if (bannerView!=null)
                       bannerView.setVisibility(View.INVISIBLE);
            View adsView = findViewById(R.id.noads_button);
            adsView.setVisibility(View.GONE);
                   findViewById(R.id.adsplace).setVisibility(View.GONE);
               }
    }
    
    @Override
    public void onPause()
    {
       // Detaches and drops the adapter with its preview bitmaps and sets needLoadProjects, so
       // onResume reads the folder again and shows projects saved in the meantime.
       super.onPause();
       
       //need load projects on resume
       needLoadProjects = true;
       
       {
       final ListView lv = (ListView)findViewById(R.id.listview);
       if (lv!=null)
    	   lv.setAdapter(null);  
       }
       
       projectsAdapter = null;
       // Only a hint to the runtime; the released previews become collectable once no view holds
       // the adapter.
       System.gc();
    }
    
    
    @Override
    public void onResume()
    {
       super.onResume();

       // Also runs on the first resume after creation, because onCreateInternal sets the flag.
       if (needLoadProjects)
       {
    	   loadFileList();
    	   
    	   needLoadProjects = false;
       }


       {
          numStarts++;
       }

        // A one-shot request: cleared before inapp runs, so the purchase flow starts only once.
        if (callInAppOnStart)
           {
             callInAppOnStart = false;
             inapp();
           }


    }
    
 
    @Override
   public void onClick(View v)
   {
      // Both image buttons first go through the isPurchase check; the shot button only requests
      // camera permission here.
      switch (v.getId()) 
      {
         case R.id.noads_button:
            inapp();
         break;
         
         case R.id.settings_button:
        	 Intent i = new Intent(this, Prefs.class);
        	  // The settings screen reuses the SELECT_PICTURE request code, so its result also
        	  // passes through the picture branch of onActivityResult.
        	  startActivityForResult(i, SELECT_PICTURE); 
            break;

         case R.id.loadphoto_button:
           if (Aptoid.getAptoid(this).isPurchase(this, true))
            {
            	 Intent intent = new Intent();
            	 intent.setType("image/*");
            	 intent.setAction(Intent.ACTION_GET_CONTENT);

            	 startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);  
   	      	  break;
   	      }
            break;
    
         case R.id.shotphoto_button:
            if (Aptoid.getAptoid(this).isPurchase(this, true))
            {
            	RequestPermissions.requestCameraPermission(this, findViewById(R.id.listview));
            }
         break;
     
         case R.id.menuBtn:
                 openContextMenu(findViewById(R.id.menuBtn));
                 break;


      }      
   }
    
    /**
     * Set to make the next onResume start the purchase flow once.
     */
    protected static boolean callInAppOnStart;
    /**
     * Starts the purchase route for this activity and refreshes ads and menu at once; on the
     * billing route the final answer comes later through mPurchaseFinishedListener.
     */
    public void inapp()
    {
    	inapp(this);
    	updateUi();
    }
    
    /**
     * Chooses the route from inAppMethod: the billing helper's purchase flow for INAPP_GOOGLE, or
     * opening the store listing for INAPP_NONE.
     */
    public static void inapp(Activity activity)
    {

    	if (inAppMethod==INAPP_GOOGLE)
    		inappGoogle(activity, "remove_ads");
    	
    	if (inAppMethod == INAPP_NONE)
   {
         Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse(appMarketAddress));
         activity.startActivity(i);
   }
  
}
    
   /**
    * The outcome arrives in mPurchaseFinishedListener. Any exception, including one from a null
    * helper when billing was never set up, marks purchases unavailable.
    */
   private static void inappGoogle(Activity activity, String str)
   {
     try
      {
    	  mHelper.launchPurchaseFlow(activity, "remove_ads",
         INAPP_PURCHASE, mPurchaseFinishedListener);
      }
      catch (Exception ex)
      {
          canInapp = false;
      }
   }

   private void inappSamsung()
   {
   }

    
   /**
    * Shows the message in a dialog with one OK button; complain adds an Error: prefix.
    */
   void complain(String message)
   {
      alert("Error: " + message);
   }

   void alert(String message)
   {
      AlertDialog.Builder bld = new AlertDialog.Builder(this);
      bld.setMessage(message);
      bld.setNeutralButton("OK", null);
      bld.create().show();
   }


   /**
    * Asks the content provider for the file-path column of the chosen image and reads only the
    * first row. It returns null when there is no cursor or on any error, including a missing
    * column.
    */
   private String getPath(Uri uri)
   {
      try
      {
         Cursor cursor =
            managedQuery(uri,
               new String[] {MediaStore.Images.Media.DATA}, null, null, null);
         if (cursor !=null)
         {
            int column_index =
               cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
         } 
         else
            return null;
      }
      catch (Throwable ex)
      {
         return null;
      }
   }

   private void loadImage(final String strFileName)
   {
      // Loads a new image on a worker thread; the handler, bound to the calling thread's looper,
      // closes the progress dialog and then opens DeformScreen or shows the load error.
      final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true);

      if ((strFileName==null)||(strFileName.length()==0)) 
      {
        Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
      	return;
      }

      loadOK = false;
      final Handler handler = new Handler()
      {
          @Override
		public void handleMessage(Message m)
           {
               try
               {
                  progress.dismiss();
               }
               catch(Exception ex) {}
     		  try 
     		  {
            // loadOK is the field shared with the worker thread; it is read only after that thread
            // has sent its message.
            if (loadOK)
            {
               Intent intent = new Intent(StartActivity.this, DeformScreen.class);
               startActivity(intent);
            }
            else
            {
              String str = getString(R.string.cantload);
              Toast.makeText(StartActivity.this,str,Toast.LENGTH_LONG).show();
            }
     		  } catch (Exception ex){}
           
       }  
      };
      
      new Thread()
      {
         public void run()
         {
            try
            {
              loadOK = DeformerDocFactory.getDoc().loadImage(strFileName);
            }
            catch (Exception ex) {}
            handler.sendEmptyMessage(0);
         }
      }.start();
   }
   
   
   /**
    * Loads on the calling thread: clears faceProcess, loads into the shared document and opens
    * DeformScreen on success, otherwise shows a toast.
    */
   private void loadImageNoThread(String strFileName)
    {
       DeformerDocFactory.getDoc().faceProcess = null;
       if (DeformerDocFactory.getDoc().loadImage(strFileName))
       {
         Intent intent = new Intent(StartActivity.this, DeformScreen.class);           
          startActivity(intent);
       }
       else
          Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
    }

   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
   	  // Each helper sees the result first and ends processing when it claims it, in this order:
   	  // the billing helper, the isPurchase helper, then the vendor helper. Undo style and tooltip
   	  // preferences are then read again for every other result.
   	  super.onActivityResult(requestCode, resultCode, intent);

        if ((mHelper != null) && (mHelper.handleActivityResult(requestCode, resultCode, intent))) {
            return;
        }
        if (Aptoid.getAptoid(this).onActivityResult(this, requestCode, resultCode, intent))
               return;

        if (Huawei.onActivityResult(requestCode, resultCode, intent))
            return;
        
      DeformerDocFactory.getDoc().oldStyleUndo = Prefs.oldStyleUndo(this);
      showTooltips = Prefs.showToolTips(StartActivity.this);

         
      // Only successful results are handled; a cancelled pick or shot does nothing.
      if (resultCode == RESULT_OK)
      {
         if (requestCode == SELECT_PICTURE)
         {
                 DeformerDocFactory.getDoc().faceProcess = null;
         Uri selectedImage = intent.getData();
         String uriPath = selectedImage.getPath();
              
        // The chosen image is found in this order: the media store's file path, then the URI's own
        // path. When the path that was tried does not name an existing file, the content is copied
        // to a temporary file and that copy is loaded.
        String path = getPath(selectedImage);
         String fn="";
         
         if (path != null  )  
          {
        	 // A media-store path can name a file that no longer exists, hence the existence check
        	 // before loading it directly.
        	 File f = new File(path);
        	 if (f.exists())
        	 {
        	 	fn = path;
        	 	  loadImageNoThread(fn);
        	 }
             else
            {
                   // not a readable file: copy the content to a temporary file
                   ContentResolver cr = getContentResolver();
                   InputStream is;
                   try
                   {
                       is = cr.openInputStream(selectedImage);
                       // writeTmpFile gives null or an empty string on failure, and both count as
                       // a load error.
                       fn = writeTmpFile(is);
                          if ((fn==null)||(fn.equals("")))
                             Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
                          else
                        	  loadImageNoThread(fn);
                      }
                      catch (Exception ex) 
                      {
                          Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
                      }
                   }              	 
        }
        else if (uriPath != null)
        {
        	File f = new File(uriPath);
        	if (f.exists())
        	{
        		 fn = uriPath;
      	 	  loadImageNoThread(fn);
            }
            else
            {
                // not a readable file: copy the content to a temporary file
                ContentResolver cr = getContentResolver();
                InputStream is;
                try
                {
                    is = cr.openInputStream(selectedImage);
                    // Same copy path as above, taken when the URI's own path names no existing
                    // file.
                    fn = writeTmpFile(is);
                       if ((fn==null)||(fn.equals("")))
                          Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
                       else
                    	   loadImageNoThread(fn);
                   }
                   catch (Exception ex) 
                   {
                       Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
                   }
                }                	
        }
        }

         else if (requestCode==SHOT_PICTURE)
         {
         // Counts the shot in the stats preferences before loading it.
         SharedPreferences.Editor ed = getSharedPreferences("stats",MODE_PRIVATE).edit();
         ed.putLong("num_shots", ++numShots);
         ed.commit();


            // With a built-in camera, the facing used is read back from whichever camera activity
            // the device check picked and is stored, so the next shot starts with the same camera.
            if (!Prefs.getUseSystemCamera(this ))
            {
                if (Utils.useHuawei(this)) {
                    Prefs.setFacing(this, FaceCameraActivity.getFacing());
                }
                else
                    {
                    Prefs.setFacing(this, com.calroren.facecamera.FaceCameraActivity.getFacing());
                }
            }

         // Registers the new shot with the media store so gallery apps can list it.
         new SingleMediaScanner(StartActivity.this, new File(shotFileName));

              loadImageNoThread(shotFileName);
          }
          else if (requestCode==FACEBOOK)
         {
            // The file name comes from the KEY_FILE_NAME extra of the returning intent.
            String fn = intent.getStringExtra(FbLoad.KEY_FILE_NAME);
            loadImageNoThread(fn);
         }
        
       }

   }
   

   /**
    * Returns the first free name in the DeformerShots folder: shot.jpg, then shot_1.jpg,
    * shot_2.jpg and so on; with shot.jpg and shot_1.jpg present it returns shot_2.jpg. Returns
    * null with a toast when external storage is not mounted.
    */
   private String getShotFileName()
   {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
      {
        Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
         return null;
      }

      String tmpPath = Utils.getStorageDir(this).toString()+"/DeformerPlus" +"/DeformerShots/";
      
      File f = new File ( tmpPath);
      f.mkdirs();

      String fn = "shot";
      if (new File( tmpPath+ fn+".jpg").exists())
      {
         for (int i=1;true;i++)
         {
            fn = "shot_"+Integer.toString(i);
            if (!new File( tmpPath+ fn+".jpg").exists())
               break;
         } 
      }
      tmpPath +=fn+".jpg";
      return tmpPath;
   }

   /**
    * Starts one of three cameras writing to a fresh shot file: the system camera, given a
    * FileProvider URI, or one of two built-in face cameras, given the plain path. The choice comes
    * from preferences and the device check, and every route returns with SHOT_PICTURE.
    */
   public void camera()
   {
      boolean hasCamera = false; 
      boolean hasFrontCamera = false;

           try
           {
             hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
           } catch (Exception ex) {}
           catch (NoSuchMethodError ex) {}

           try
           {
             hasFrontCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
           } catch (Exception ex) {}
           catch (NoSuchMethodError ex) {}
           
           // A back or a front camera is enough. A NoSuchMethodError is caught as well and leaves
           // that flag false.
           if (!hasCamera && !hasFrontCamera)
           {
              Toast.makeText(this, getString(R.string.cantcamera), Toast.LENGTH_LONG).show(); 
              return;
           }

         try
         {
             // A null name from getShotFileName makes new File throw, and the catch below turns
             // that into the storage toast.
             shotFileName = getShotFileName();
             File photo  = new File(shotFileName);
             photo.delete();

             if (Prefs.getUseSystemCamera(this))
             {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photo);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // cameraStarted makes onSaveInstanceState keep shotFileName while the camera is in
                // front.
                cameraStarted = true;
                startActivityForResult(intent, SHOT_PICTURE);
             }
             else if (Utils.useHuawei(this))
             {
                FaceCameraActivity.setFacing(Prefs.getFacing(this));
                Intent intent = new Intent(this, FaceCameraActivity.class);
                intent.putExtra("output", shotFileName);
                cameraStarted = true;
                startActivityForResult(intent, SHOT_PICTURE);
             }
             else
             {
                com.calroren.facecamera.FaceCameraActivity.setFacing(Prefs.getFacing(this));
                Intent intent = new Intent(this, FaceCameraActivityX.class);
                intent.putExtra("output", shotFileName);
                cameraStarted = true;
                startActivityForResult(intent, SHOT_PICTURE);
             }
         }
         catch (Exception ex)
         {
             Toast.makeText(StartActivity.this, getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
         }
   }
   
   
   void loadProject( final String strFileName)
   {

      // Reads a saved project on a worker thread; the handler, bound to the calling thread,
      // dismisses the progress dialog and opens DeformScreen when readFromFile succeeded.
      final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true);

      loadOK = false;
      final Handler handler = new Handler()
      {
          @Override
		public void handleMessage(Message m)
           {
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
                      String str = getString(R.string.cantload);
                      Toast.makeText(StartActivity.this,str,Toast.LENGTH_LONG).show();
                    }
              }
              catch(Exception ex) {}
       }
      };
      
      new Thread()
      {
         public void run()
         {
            try
            {
              loadOK = DeformerDocFactory.getDoc().readFromFile(strFileName);
            }
            catch (Exception ex) {}
            handler.sendEmptyMessage(0);
         }
      }.start();

   }

   public void onItemClick(AdapterView<?> parent, View v, int position, long id)
   {
      // A list position is also the index into the adapter's path list.
      loadProject((String)projectsAdapter.getItem(position));
   }
   
   /**
    * Written by the load threads and read by their handlers after the message is sent.
    */
   boolean loadOK;
   
   
   
   
  /**
   * Copies the stream in 16 KB blocks, until read returns -1, into a new temporary .jpg named by
   * TempManager. The try-with-resources closes both the input stream and the output file. Returns
   * null when no temp name is available and an empty string when copying fails.
   */
  private String writeTmpFile(InputStream is)
  {
      String fn = "";
      
    try
    {
        fn =  TempManager.getTempManager(this).getFileName(this, "Caricature", "",".jpg");
         if (fn==null)
             return null;
        
             File f = new File(fn);
             try (is; FileOutputStream out =  new FileOutputStream (f)) {

             int bufferSize = 16*1024;
             byte[] buffer = new byte[bufferSize];
             int count;

             do
             {
                   count = is.read(buffer, 0, bufferSize);

                   if (count == -1) break;
                   out.write(buffer, 0, count);

             } while (true);   
             }
    }
    catch (Exception ex) { return fn="";}
             
      return fn;
    
   }

    /**
     * Handles an ACTION_SEND launch: the EXTRA_STREAM URI is copied to a temporary file, a start
     * is counted and the copy is loaded. Any exception along the way shows the load error.
     */
    private void checkFromShareMenu()
    {
        if (notLoadFromShareMenu)
            return;
        
         Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    
    if (Intent.ACTION_SEND.equals(intent.getAction()))    
    {
       if (bundle.containsKey(Intent.EXTRA_STREAM)) 
       {
         try
         {

        	 Uri srcUri =  bundle.getParcelable(Intent.EXTRA_STREAM); 
        	 
          ContentResolver cr = getContentResolver();
          InputStream is = cr.openInputStream(srcUri);
          String fn = writeTmpFile(is);
                         if ((fn!=null)&&(!fn.equals("")))
                         {
                              numStarts++;
                              loadImageNoThread(fn);
                         }
         }
         catch (Exception ex) { Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show(); }
       }
       else if  (bundle.containsKey(Intent.EXTRA_TEXT)) 
       {
       }
    }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
       // Keeps the menu for updateMenu and stops the document's playback before the menu is shown.
       super.onCreateOptionsMenu(menu);
       mainMenu = menu;
       DeformerDocFactory.getDoc().stopPlay();
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.menu, menu);
       updateMenu();
       return true;
    }

    /**
     * Does nothing before the menu exists; after that it always removes the activation-code item.
     */
    void updateMenu()
    {	
    	if (mainMenu==null)
    		return;
    	
    	getCode(this);
    	mainMenu.removeItem(R.id.activation_code);
    	
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
       super.onPrepareOptionsMenu(menu);
       return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       switch (item.getItemId())
       {
          case R.id.activation_code:
              setActivationCode(this);
          break;
          case R.id.about:
              Utils.about(this);
              break;
          case R.id.settings:
              Intent i = new Intent(this, Prefs.class);
              // Settings reuse SELECT_PICTURE here as well.
              startActivityForResult(i, SELECT_PICTURE);
          break;
          case R.id.support:
              Utils.mailToSupport(this);
              break;
          case R.id.buy:
              inapp();
              break;
     }
       return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    	ContextMenu.ContextMenuInfo menuInfo)
    {
         // Three menus share this method: the menu button gets the main menu without the
         // activation item, the no-ads button gets its own menu, and a list row stores its
         // position in projToOpenPos and stops playback.
         if (v.getId()==R.id.menuBtn)
         {
        	 MenuInflater inflater = getMenuInflater();
             inflater.inflate(R.menu.menu, menu);
        	 
        	 menu.removeItem(R.id.activation_code);
         }
         else if (v.getId()==R.id.noads_button)
         {

        	 MenuInflater inflater = getMenuInflater();
             inflater.inflate(R.menu.noads, menu);

         }
         else
         {
          projToOpenPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
          super.onCreateContextMenu(menu, v, menuInfo);
          DeformerDocFactory.getDoc().stopPlay();
          
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.startcontextmenu, menu);
         }
    }

    /**
     * Row position stored when the list's context menu opens, used by its open and delete items.
     */
    int projToOpenPos;
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

       switch (item.getItemId())
       {
       case R.id.settings:
       {
      	 Intent i = new Intent(this, Prefs.class);
   	      startActivityForResult(i, SELECT_PICTURE);
   	      break;
         }



         case R.id.activation_code:
             setActivationCode(this);
          break;

        case R.id.support:
           Utils.mailToSupport(this);
           break;

        case R.id.about:
           Utils.about(this);
           break;

       case R.id.buy:
          {
             inapp();
          }
       break;
           
       case R.id.open:
          loadProject((String)projectsAdapter.getItem(projToOpenPos));
          break;
       case R.id.delete:
          deleteProject(projToOpenPos);
          break;


       }
       return true;
    }

   /**
    * Asks for a code in a dialog that cannot be cancelled by back; a code passing checkCode is
    * written as a key file and turns ads off at once, and any other code opens the error dialog.
    */
   void setActivationCode(final Activity activity)
   {
      AlertDialog.Builder bld = new AlertDialog.Builder(activity);

      bld.setTitle(activity.getString(R.string.activation_code_title));
      final EditText input = new EditText(activity);
      input.setText("");
       bld.setView(input);
       bld.setCancelable(false);
      bld.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() 
      {
         public void onClick(DialogInterface dialog, int which)
         {
            String code = input.getText().toString();
            if (checkCode(code))
            {
               dialog.cancel();
               writeCode(code, activity);
               {

                  showAds = false;

                  updateUi();
               }
            }
            else
                notValideCode(activity);

         }
      });
      bld.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
      {

         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.cancel(); 
         }
       }
       );
      bld.show();
   }
   
   static void notValideCode(final Activity activity)
   {
      AlertDialog.Builder bld = new AlertDialog.Builder(activity);

      bld.setTitle(activity.getString(R.string.activation_code_wrong));
       bld.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener()
       {
         public void onClick(DialogInterface dialog, int which)
         {
         }
      });
       bld.show();
   }


   // a code is valid when the sum of its bytes matches the expected value
   static boolean checkCode(String code)
   {
      // Bytes use the platform's default charset and are added as signed values, so bytes of 128
      // and above add negative amounts.
      int cd = 0;
      byte [] bytes = code.getBytes() ;
      for (int i=0;i< bytes.length;i++)
         cd +=bytes[i];
		

      if (cd==1173)
         return true;
      else
          return false;

   }

   // stores the activation code as the name of a marker file
   static void writeCode(String code, Activity activity)
   {
      File dir0 = activity.getFilesDir();
      if (dir0==null)
         return;

       // The code itself becomes the file name, with a .key extension, in the app's private files
       // folder that getCode scans.
       String fn = dir0.toString()+"/"+code+".key";
       new File(fn);

        try
        {
           File fl = new File(fn);
           
           FileOutputStream fis = new FileOutputStream(fl);
         FileChannel ch = fis.getChannel();
           
           // The content is a four-byte big-endian int; getCode checks only the name, never this
           // content.
           ByteBuffer bb = ByteBuffer.allocateDirect(4);
           bb.putInt(130960);
           
           ch.position(0);
           bb.position(0);
           ch.write(bb);
           ch.force(false);
           ch.close();
           
           fis.flush();
            fis.close();
        } catch (IOException e)
         {
         }
   }

    static boolean getCode(Activity activity)
    {
        // Returns true at the first file whose name before the last dot passes checkCode; names
        // starting with a dot or with no dot are skipped. A missing folder or a failed listing
        // gives false.
        File dir = activity.getFilesDir();
        if (dir==null)
            return false;
        
        File [] fileArr= dir.listFiles  ( );
        if (fileArr==null)
            return false;
         
        for (int i=0; i < fileArr.length;i++)
        {
            File fl = fileArr[i];
            String name = fl.getName();
              
            int nn = name.lastIndexOf('.');

            if ((nn!=-1)&&(nn!=0))
            {
              String code = name.substring(0, nn);
              if (checkCode(code))
              {
                 return true;
              }
            }
        }
        return false;
        
    }
    
    private void deleteProject(final int pos)
    { 
       // After confirmation, deletes the project file and removes its row and bitmap slots from
       // the adapter. An exception, such as one from a stale position, is swallowed.
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       String askDelete =  getString(R.string.askdeleteproj);
       String yes = getString(R.string.yes);
       String no  = getString(R.string.no);
       
       builder .setMessage( askDelete)
           .setCancelable(false)
           .setPositiveButton( yes,
       new DialogInterface.OnClickListener() 
             {
                public void onClick(DialogInterface dialog, int id)
                {
                   dialog.cancel();
                   try
                   {
                      String fn = (String)projectsAdapter.getItem(pos);
                      new File(fn).delete();

                      projectsAdapter.removeItem(pos);

                   }
                   catch (Exception ex) {}
                }
             })
           .setNegativeButton(no, new DialogInterface.OnClickListener() 
        	   {
                  public void onClick(DialogInterface dialog, int id) 
                  {
                     dialog.cancel();
                  }
               });
        AlertDialog alertProjDeleteDialog = builder.create();

        alertProjDeleteDialog.show();                     // show alert dialog  
    }
    
   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View v,
         int position, long id)
   {
       return false;
   }

    @Override
    public void onBackPressed()
    {
       // Back goes to MoreSoft.app_stoped instead of the default handling; processBackButton below
       // gives access to the default behaviour.
       MoreSoft.app_stoped(this);
    }
         
    @Override
    public void onDestroy()
    {
        // Stops the banner and the ads, then disposes the billing helper and clears the static
        // reference, so later static calls find no helper.
        AdsManager.stopAdsInView(this, bannerView);
        AdsManager.stopAds(this);
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
      super.onDestroy();
    }
    
    public void processBackButton()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Allow to lock the screen orientation
     */
    public void lockScreenOrientation(){
        // Fixes the orientation shown now by combining the display rotation with portrait or
        // landscape; for example rotation 90 in portrait gives reverse portrait, and rotation 0 in
        // landscape gives landscape.
        int currentOrientation = getResources().getConfiguration().orientation;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else  
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else  
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default :
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }             
    }    
    boolean hasMenuButton()
    {
       // True on API level 10 or lower, or from level 14 when the device reports a permanent menu
       // key; levels 11 to 13 give false, and so does any exception.
       boolean ok = false;
       try
       {
          if (  (Build.VERSION.SDK_INT<=10) ||
                (Build.VERSION.SDK_INT>=14) &&
                ((Build.VERSION.SDK_INT>=14)&&(ViewConfiguration.get(this).hasPermanentMenuKey()))
                )
          {
         ok = true;
          }
       }
       catch (Exception ex) {}
       
       return ok;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the shot path only after a camera was started, matching the restore in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        if (cameraStarted)
        {
            savedInstanceState.putString(KEY_CAMERAFILE, shotFileName);
            Log.d(TAG,"onSaveInstanceState:"+shotFileName);
        }
    }

    boolean cameraStarted = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         // RequestPermissions sees the result first; only results it does not claim reach the
         // default handling.
         if (RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
            return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
