/*
 * Holds the image being deformed and a per-pixel displacement array (repers), and turns touch
 * input, presets, playback and file I/O into edits and renders of that data. prepare must run
 * first, since decodeFile refuses to decode while the static heapSize is 0. An image is decoded,
 * then cropped and scaled by scaleBitmap, which allocates repers and makes curBitmap from
 * scaledBitmap; a document from readFromFile supplies all three instead. Each edit writes into
 * repers and re-renders a rectangle of curBitmap through calcImageRect. Untimed tools are fed
 * through a queue drained by a worker thread and timed tools by a 100 ms Timer, both synchronized
 * on this object.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.calroren.deformerfree.AnimatedGifEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;

public class DeformerDoc
{
	
	/**
	 * Static, so it holds the heap class measured by the most recent prepare call for every
	 * instance.
	 */
	public static boolean smallHeap = false;

	public static final String FTYPE = ".dfm2";
	public static final String FTYPEOLD = ".dfm";
	
	 /**
	  * When true, undo and redo step power down or up by 8 instead of swapping buffers, and
	  * allocRepers keeps no backup buffers.
	  */
	 public boolean oldStyleUndo = false;
	 /**
	  * When true, a second finger pinches to change power instead of driving a second tool
	  * position.
	  */
	 public boolean zoomPower = false;
	
	/**
	 * Value of mode while a pinch is changing power; NONE is the idle value.
	 */
	static final int ZOOM = 1; 

	public Bitmap initialImage;
	public Bitmap scaledBitmap;
	public Bitmap curBitmap;
	
	private ViewHolder viewHolder;
	
	int imageWidth;
	int imageHeight;
	int imageWidthInitial;
	int imageHeightInitial;
	
	/**
	 * Pinch state captured at ACTION_POINTER_DOWN: finger distance, midpoint and the power in
	 * force at that moment.
	 */
	PointF mid = new PointF();
    float oldDist = 1f;
    private int oldPower;
    
    int mode = NONE;
    int toolIndex;
	static final int NONE = 0;

	String initialFileName = "";

	private boolean onPlay = false;
	/**
	 * Strength on a 0..64 scale passed to the render routines; 64 is full, and applyPower folds
	 * any other value into repers and resets it to 64.
	 */
	private int power = 64;
	/**
	 * Playback maps frame to power as frame*64/playDur/FPS, so with these values each frame adds 6
	 * (integer division of frame*6.4).
	 */
	private static final int playDur = 1;
	private static final int FPS = 10;
	private int playDir;
	private int frame;

	/**
	 * Scratch square allocated by the current tool; applyTool fills it and copies it into repers.
	 */
	public int tool_rep[];
	
	Timer timer;
	private boolean onWork = false;

    /**
     * Three equally sized displacement buffers: slot 0 takes edits, slot 1 gets a snapshot at the
     * start of each edit, and slot 2 is a further fallback that undo clears to zero. repers
     * normally points at one of them.
     */
    private int[][] repersBU = new int[3][];
    /**
     * Number of snapshots available to undo; undo turns canUndo off once it reaches 0.
     */
    private int numUpdateBU = 0;
	
	private boolean modified = false;
	/**
	 * Set by readFromFile so that scaleBitmap returns early and keeps the loaded displacement
	 * data.
	 */
	private boolean fromFile = false;
	
	/**
	 * tool[0] follows the first finger; tool[1] is created only by the move tools in
	 * setSelectedTool and follows a second finger.
	 */
	public Tool[] tool = new Tool[2];
	
	boolean canUndo = false;
	boolean canRedo = false;
	
    /**
     * Two ints per pixel of scaledBitmap, row-major with a row stride of 2*imageWidth ints.
     */
    public int[] repers;
	private FaceProcess faceProcess;

	public static final String MAIN_FOLDER_NAME = "Deformer2";
	public static final String PROJECTS_FOLDER_NAME = "/Deformations";	
	
	ToolTimerTask toolTimerTask = null;
	
	/**
	 * Position the timed tool works at; move events update it and each timer tick reads it, both
	 * under this object's monitor.
	 */
	Point toolPoint = new Point(0, 0);
	
	public boolean isModified() {
		return modified;
	}
	
	public boolean canUndo() {
		return canUndo;
	}
	
	public boolean canRedo() {
		return canRedo;
	}
	
	/**
	 * Memory classes in megabytes as reported by ActivityManager; 0 until prepare runs.
	 */
	private static int heapSize = 0;
	private static int heapSizeLarge = 0;
	
	/**
	 * Measures the heap, creates the sample projects on first run and reads the undo preference,
	 * in that order, because createDemoProjects decodes images and decodeFile needs heapSize
	 * already set.
	 */
	void prepare(Activity activity){
	    ActivityManager actvityManager = (ActivityManager)
	    	    activity.getSystemService(
	    	    			Context.ACTIVITY_SERVICE );
	    heapSize = actvityManager.getMemoryClass();   
	    // Older platforms lack getLargeMemoryClass; the NoSuchMethodError is caught and treated as
	    // no large heap.
	    try {
	    	heapSizeLarge = actvityManager.getLargeMemoryClass();
	    } catch( java.lang.NoSuchMethodError e){
	    	heapSizeLarge = 0;
	    }

	    // Small heap means no large class and under 32 MB, e.g. a 24 MB class with no large class.
	    if( heapSizeLarge == 0 && heapSize < 32){
	    	smallHeap = true;
	    	oldStyleUndo = true;
	    } else {
	    	smallHeap = false;
	    }
		
		createDemoProjects(activity);

	    // The stored preference is what oldStyleUndo ends up as when prepare returns.
	    oldStyleUndo = Prefs.oldStyleUndo(activity);
	}
	
	
	/**
	 * Copies the asset samples/<name> to the Samples folder under external storage, then decodes
	 * the copy through decodeFile, so initialFileName records the copied path; patchBaba compares
	 * against that path.
	 */
	public boolean loadImageFromAssets(Activity activity, String strFileName)
	{
		boolean ret = false;

		String FilePath = String.format("%s/%s", Environment.getExternalStorageDirectory().toString(), MAIN_FOLDER_NAME); 
		FilePath = String.format("%s/Samples/", FilePath);

		File fpath = new File(FilePath);
		
		// mkdirs is harmless when the folder already exists; a failure surfaces as an exception
		// from FileOutputStream below.
		fpath.mkdirs();
		
		FilePath = String.format("%s%s", FilePath, strFileName);
	      
		InputStream is0 = null;
		OutputStream os = null;
		try {
			AssetManager assetManager = activity.getAssets();
			is0 = assetManager.open("samples/" + strFileName);
			os = new FileOutputStream(FilePath);
	      
			byte[] buffer = new byte[4096];
			int bytesRead;
	    	  
			while((bytesRead = is0.read(buffer)) != -1) 
				os.write(buffer, 0, bytesRead);
			is0.close();
			os.close();
		} catch (Exception e) {
			try {
				if(is0 != null) is0.close();
				if(os != null) os.close();
			} catch (IOException e1) {}
			return ret;
		} 
	      
		fromFile = false;
		
		initialFileName = FilePath;
		// The bitmaps are cleared so that the next scaleBitmap builds them afresh from
		// initialImage.
		initialImage = decodeFile(FilePath);
		if(initialImage != null){
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		
		scaledBitmap = null;
		curBitmap = null;
		ret = (initialImage != null);

		return ret;
	}
	
	
	/**
	 * Replaces the source image with a file decoded under decodeFile's pixel budget; returns false
	 * when decoding fails or prepare has not set heapSize.
	 */
	public boolean loadImage(String strFileName)
	{
		boolean ret = false;

		fromFile = false;
		initialFileName = strFileName;
		initialImage = decodeFile(strFileName);
		if(initialImage != null){
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}
		
		scaledBitmap = null;
		curBitmap = null;
		ret = (initialImage != null);

		return ret;
	}
	
	
	/**
	 * Decodes an app resource directly, without decodeFile's pixel budget, and clears
	 * initialFileName because there is no file path.
	 */
	public boolean loadImage(Activity activity, int id)
	{
		boolean ret = false;

		{
			initialFileName = "";
			initialImage = BitmapFactory.decodeResource(activity.getResources(), id);
			if(initialImage != null){
				imageWidthInitial = initialImage.getWidth();
				imageHeightInitial = initialImage.getHeight();
			}
			scaledBitmap = null;
			curBitmap = null;
			ret = (initialImage != null);
		}

		return ret;
	}
     
     /**
      * Returns an RGB_565 bitmap no larger than a pixel budget tied to the heap class, or null on
      * failure. Only image bounds are read first, so oversized files are subsampled rather than
      * decoded whole.
      */
     Bitmap decodeFile(String fileName){
    	 int numPixels = 2560*1920;
    	
    	if(heapSize == 0) return null;
    	
    	// Budget scales 2560*1920 by heapSize/64: a 32 MB class allows 2,457,600 pixels, a 64 MB
    	// class 4,915,200.
    	numPixels = heapSize*numPixels/64;
    	
    	Bitmap bm = null;

     	BitmapFactory.Options opt = new BitmapFactory.Options();
     	opt.inJustDecodeBounds = true;
     	BitmapFactory.decodeFile(fileName, opt);
     	int w = opt.outWidth;
     	int h = opt.outHeight;
     	opt.inJustDecodeBounds = false;
     	
     	// Images within budget skip to the plain decode at the end of the method.
     	if(w*h > numPixels){

     		// Picks the largest power-of-two subsample, up to 16, whose reciprocal still exceeds
     		// scale. Example with a 64 MB class: 8000x6000 gives scale 0.32; 1/2 is not below 0.32
     		// so subsample becomes 2, then 1/4 is below it and the loop stops at 2.
     		double scale = Math.sqrt((double)numPixels/(w*h));
     		int subsample = 1;
     		
     		while(subsample < 16){
     			int s = 2*subsample;
     			if(1.0f/s < scale) break;
     			subsample = s;
     		}

     		// retry with a coarser subsampling while decoding runs out of memory
     		for(;;){

         		try {
         			if(subsample  == 1)
         				bm = BitmapFactory.decodeFile(fileName);
         			else {
         				opt.inSampleSize = subsample;
         				bm = BitmapFactory.decodeFile(fileName, opt);
         			}
    				break;
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError the sample size grows by one, not doubled, and the loop
					// gives up with null after 16.
					subsample++;
				}
 			
         		if(subsample > 16) return null;
     		}

     		if(bm == null) return null;
     		
        	w = bm.getWidth();
        	h = bm.getHeight();
        	boolean cont = true;
        	double s = 1.0;
        	int atempts = 0;
        	Bitmap bm1 = null;
        	
        	// Copies the decoded bitmap, shrinking by 0.8 after each OutOfMemoryError for up to 6
        	// tries; the first try uses scale 1.0.
        	Matrix matrix = new Matrix();
        	for(;cont && atempts < 6;){
             	matrix.reset();
             	matrix.postScale((float) s, (float) s);
              	try {
            		bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
            		cont = false;
        		} catch (java.lang.OutOfMemoryError e) {
            		System.gc();
            		System.runFinalization();
            		System.gc();
            		cont = true;
            		s *= 0.8;
            		bm1 = null;
            		atempts++;
				}
        	}
        	// createBitmap can return the source itself when nothing changes, so the source is
        	// recycled only if a new bitmap came back.
        	if(bm1 != bm) bm.recycle();
        	// Every path out of decodeFile converts to RGB_565, the format the rest of the class
        	// copies and renders in.
        	if(bm1.getConfig() != Bitmap.Config.RGB_565){
        		Bitmap bmSrc = bm1;
        		bm1 = bm1.copy(Bitmap.Config.RGB_565, true);
        		bmSrc.recycle();
        	}
 		
 			System.gc();
			System.runFinalization();
			System.gc();
		
         	return bm1;
     	}

 		// Within budget: a single full decode, with memory and other errors both mapped to null.
 		try { 
 			bm = BitmapFactory.decodeFile(fileName);
 	 		if(bm != null){
 	 			if(bm.getConfig() != Bitmap.Config.RGB_565){
 	 	 			Bitmap bmSrc = bm;
 	 	 			bm = bm.copy(Bitmap.Config.RGB_565, true);
 	 	 			bmSrc.recycle();
 	 			}
 	 		}
 		} catch (OutOfMemoryError e) {
 			bm = null;
 		} catch(Exception e) {
 			bm = null;
 		}
		
         return bm;
     }
     
     
	/**
	 * Center-crops initialImage to 4:3 (landscape or square) or 3:4 (portrait), scales the crop to
	 * fit wScreen x hScreen, then allocates repers for that size and resets undo state. noBU asks
	 * allocRepers for no backup buffers. initialImage is recycled afterwards, so a second call
	 * does nothing until a new image is loaded.
	 */
	public void scaleBitmap(int wScreen, int hScreen, boolean noBU)
	{
		if(initialImage == null) return;
		if(initialImage.isRecycled()) return;
		
		modified  = false;
		
		// A document read from file already has its bitmaps and displacement data; rescaling would
		// discard them.
		if(fromFile) {
			return;
		} else {
			int w = initialImage.getWidth();
			int h = initialImage.getHeight();
			int propw, proph;
			if(w >= h){
				propw = 4;
				proph = 3;
			} else {
				propw = 3;
				proph = 4;
			}
			
			int w1, h1;
			// Example: 1000x600 is landscape; 1000*3 > 600*4, so the crop keeps height 600 and
			// width 800, starting 100 pixels in from the left.
			if(w*proph > h*propw){
				h1 = h;
				w1 = h1*propw/proph;
			} else {
				w1 = w;
				h1 = w1*proph/propw;
			}
			
			// Skips the rebuild when the existing scaled bitmap already has the crop's size.
			if(scaledBitmap != null && !scaledBitmap.isRecycled() && w1 == scaledBitmap.getWidth() && h1 == scaledBitmap.getHeight())
				return;

			float scale = 1.0f;
			// Fits the crop inside the screen. Example: an 800x600 crop on 1280x720 compares
			// 576,000 with 768,000, so height decides and scale is 720/600 = 1.2, giving 960x720.
			if(w1*hScreen > h1*wScreen){
				scale = (float)wScreen/w1;
			} else {
				scale = (float)hScreen/h1;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			try {
				// Failure here leaves initialImage intact so the call can be retried.
				Bitmap bm = Bitmap.createBitmap(initialImage, (w-w1)/2, (h-h1)/2, w1, h1, matrix, true);
				scaledBitmap = bm;
	    		imageWidth = scaledBitmap.getWidth();
	    		imageHeight = scaledBitmap.getHeight();
	    		// repers is sized from the new imageWidth and imageHeight, so this must follow
	    		// those two assignments.
	    		allocRepers(noBU);
	    		numUpdateBU = 0;
				canUndo = false;
				canRedo = false;
				if(viewHolder != null) viewHolder.updateUndoRedo();
			} catch (Exception e) {
				return;
			} catch (java.lang.OutOfMemoryError e) {
				return;
			}
			
			// createBitmap can return initialImage itself, in which case it must not be recycled
			// because it is now scaledBitmap.
			if(initialImage != scaledBitmap) initialImage.recycle();
			initialImage = null;

			{
				Bitmap.Config cfg = scaledBitmap.getConfig();
				if(cfg != Bitmap.Config.RGB_565){
					Bitmap bm = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
					scaledBitmap.recycle();
					scaledBitmap = bm;
				}
			}

			// curBitmap starts as an undeformed copy and is the bitmap calcImageRect draws into;
			// scaledBitmap stays the undeformed source.
			curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
			if(curBitmap != null)
				faceProcess = new FaceProcess(scaledBitmap);
		}
	}
	
	void setViewHolder(ViewHolder v)
	{
		viewHolder = v;
	}	
	
	/**
	 * Starts an untimed two-finger gesture: pending queued moves from the previous gesture are
	 * dropped, both tools are placed, and updateBU takes the undo snapshot before any move edits
	 * repers.
	 */
	private synchronized void initNotTimedTool(Point pt, Point pt1)
	{
		mouseEvents.clear();
		tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		if(tool[1] != null && pt1 != null)
			tool[1].initTool(pt1.x, pt1.y, imageWidth, imageHeight);
		updateBU();
	}
	
	/**
	 * Moves the timed tool to the first finger, or to the midpoint of two fingers; if the second
	 * finger is off the image toolPoint is left where it was.
	 */
	private synchronized void processTimedMove(MotionEvent event)
	{
		Point pt0=null, pt1=null;
		pt0 = getImagePoint(new PointF(event.getX(0), event.getY(0)));
		if(pt0 == null) return;
		if(event.getPointerCount() > 1){
			pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
			if(pt1 != null){
				toolPoint.x = (pt0.x + pt1.x)/2;
				toolPoint.y = (pt0.y + pt1.y)/2;
			}
		} else {
			toolPoint.x = pt0.x; 
			toolPoint.y = pt0.y;
		}
	}
	
	/**
	 * Single-finger form of the untimed setup above.
	 */
	private synchronized void initNotTimedTool(Point pt)
	{
		mouseEvents.clear();
		tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		updateBU();
	}
	
	/**
	 * Starts a timed tool and its timer; because processToolTimer is synchronized on the same
	 * monitor, no tick can run until this setup and the snapshot are finished.
	 */
	private synchronized void initTimedTool(Point pt)
	{
		mouseEvents.clear();
		tool[0].initTool(pt.x, pt.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		startToolTimer();
		modified = true;
		updateBU();
	}
	
	
	/**
	 * Distance in pixels between the first two pointers.
	 */
	private float spacing(MotionEvent event) {
	      float x = event.getX(0) - event.getX(1);
	      float y = event.getY(0) - event.getY(1);
	      return (float) Math.sqrt(x * x + y * y);
	   }
	
	   /** Calculate the mid point of the first two fingers */
	   private void midPoint(PointF point, MotionEvent event) {
	      float x = event.getX(0) + event.getX(1);
	      float y = event.getY(0) + event.getY(1);
	      point.set(x / 2, y / 2);
	   }
	   
	/**
	 * Dispatches one touch event and returns true when it was handled; events are ignored during
	 * playback. Down events start a tool, pointer-down either starts a pinch of power or adds a
	 * second position, moves feed the tool or the pinch, and up stops the timer and ends the tool.
	 */
	public boolean ProcessMouseEvent(MotionEvent event) {
		if(onPlay) return false;
				
		boolean ret = false;

		Point pt0 = null;
		pt0 = getImagePoint(new PointF(event.getX(), (int)event.getY()));
		
		// Off-image events are dropped except ACTION_UP, which must still stop the timer and end
		// the tool.
		if(pt0 == null){
			if(MotionEvent.ACTION_UP != (event.getAction() & MotionEvent.ACTION_MASK))
			return false;
		}
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			stopToolTimer();
			// A power set by a pinch or slider is folded into repers before a new edit starts.
			if (power != 64) applyPower();
			ret = true;
			if(tool[0].timed()){
				toolPoint = pt0;
				initTimedTool(pt0);
			} else {
				initNotTimedTool(pt0);
			}
			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			stopToolTimer();
			// A pinch needs the fingers more than 10 pixels apart; closer, mode stays NONE and
			// moves keep driving the tool.
			if (zoomPower) {
			    oldPower = power;
				oldDist = spacing(event);
			    if (oldDist > 10f) {
			       midPoint(mid, event);
			       mode = ZOOM;
			    }
			 } else {
				if (power != 64) applyPower();
				Point pt1_ = null;
				pt1_ = getImagePoint(new PointF(event.getX(1), event.getY(1)));
				if(tool[0].timed()){
					if(pt0!=null){
						if(pt1_!=null){
							toolPoint.x = (pt0.x + pt1_.x)/2;
							toolPoint.y = (pt0.y + pt1_.y)/2;
						} else {
							toolPoint.x = pt0.x;
							toolPoint.y = pt0.y;
						}
						initTimedTool(toolPoint);
					}
				} else {
					// pt0 is not null here, since a null pt0 returned false above for every action
					// except ACTION_UP.
					initNotTimedTool(pt0, pt1_);
				}
			 }
			ret = true;
			break;
		}
			case MotionEvent.ACTION_POINTER_UP:
				if (zoomPower) mode = NONE;
				ret = true;
				break;
			case MotionEvent.ACTION_UP:
				mode = NONE;
				// The timer runs only for timed tools, so only they need it stopped.
				if(tool[0].timed())
					stopToolTimer();
				tool[0].terminateTool();
				ret = true;
				break;

			case MotionEvent.ACTION_MOVE:
				 if (mode == ZOOM) {
				         float k;
					      float newDist = spacing(event);
					      if (newDist > 10f) {
					          // Shrinking the pinch scales power down, spreading it moves power
					          // toward 64. From oldPower 32: k 0.5 gives 16, k 1.5 gives 32+0.5*32
					          // = 48, and k 2 or more is clamped to 64.
					          k = newDist / oldDist;	
					          if(k < 1.0f)
					        	  power = (int)(oldPower*k+0.5f);
					          else 
					        	  power = (int)(oldPower + (k-1)*(64-oldPower)); 
					          
					          if(power > 64) power = 64;
					          
								// The whole image is re-rendered with the new power; repers itself
								// is unchanged until applyPower runs.
								Rect rc = new Rect(0, 0, imageWidth, imageHeight);
								calcImageRect(rc, power, true);
								if(viewHolder != null) viewHolder.updateImage();
					      }
							ret = true;
							// This break leaves the switch, so tool moves are skipped while
							// pinching.
							break;
				 }
					// Untimed moves are queued for the worker thread; timed moves only shift
					// toolPoint for the next tick.
					if(!tool[0].timed()){
						AddMouseEvent(event);
					} else {
						processTimedMove(event);
					}
					ret = true;
			break;
		}
		return ret;
   
	}	
	
	/**
	 * Converts a view point to image pixels through the view holder; returns null without a view
	 * holder or scaled bitmap, or when the point falls outside 0..width-1 by 0..height-1.
	 */
	private Point getImagePoint(PointF pt)
	{
		Point ret = null;
		
		if(viewHolder == null) return ret;
		
		if (scaledBitmap == null || scaledBitmap.isRecycled())
			return ret;
		int w = scaledBitmap.getWidth();
		int h = scaledBitmap.getHeight();
		PointF pt_ = viewHolder.viewToImage(pt);
		// The cast truncates toward zero, so a view point mapping to x = -0.5 becomes 0 and counts
		// as inside.
		ret = new Point((int)pt_.x, (int)pt_.y);
		if(ret.x >= 0 && ret.x < w){
			if(ret.y >= 0 && ret.y < h){
			} else ret = null;
		} else ret = null;
		return ret;
	}
    
	/**
	 * onWork prevents a second timer; the task runs at once and then every 100 ms.
	 */
	protected void startToolTimer() {
		if(onWork == false) {
			onWork = true;
			toolTimerTask = new ToolTimerTask(this);
			timer = new Timer();
			timer.schedule(toolTimerTask, 0, 100);
		}
	}
	
	/**
	 * Timer.cancel ends that timer for good, which is why startToolTimer creates a new one each
	 * time.
	 */
	protected void stopToolTimer() {
		if(onWork == true){
			onWork = false;
			if(timer != null)
				timer.cancel();
		}
	}	

	/**
	 * One timed tick: applies the tool at toolPoint, re-renders only the tool's rectangle at full
	 * power and asks for a redraw.
	 */
	public synchronized void processToolTimer()
	{
		applyTool(toolPoint.x, toolPoint.y, 0);
		Rect rc = tool[0].getToolRect(toolPoint.x, toolPoint.y);
		calcImageRect(rc, 64, true);
		redrawImage();
	}

	
	/**
	 * Scales every displacement by power/64 with integer division and resets power to 64. Example:
	 * power 32 turns 10 into 5 and -7 into -3.
	 */
	private void applyPower()
	{
		if(repers == null) return;
		int ll = repers.length;
		for(int i = 0; i < ll; i++){
			repers[i] = repers[i]*power/64;
		}
		power = 64;
		if(viewHolder != null)
			viewHolder.updatePower(power);
    }
    
     private void redrawImage(){
    	if(viewHolder != null)
    		viewHolder.updateImage();
    }

    /**
     * Takes the undo snapshot at the start of an edit: power is folded in, the array being edited
     * becomes slot 0, and its contents are copied into slot 1. Any redo state is lost.
     */
    private void updateBU()
    {
    	if(repers == null) return;
		applyPower();
		canUndo = true;
		canRedo = false;
		numUpdateBU++;
		int size = repers.length;
		// After an undo, repers points at slot 1 or 2; the old slot 0 array moves into that slot
		// so no buffer is lost. Example: repers is slot 1, so slot 1 takes old slot 0 and repers
		// becomes slot 0.
		if(repersBU[0] != repers){
			if(repers == repersBU[1]) {
				repersBU[1] = repersBU[0];
			} else {
				repersBU[2] = repersBU[0];
			}
			repersBU[0] = repers;
		}
		
		// Slot 1 is null in oldStyleUndo mode or when its allocation failed; then no snapshot is
		// kept.
		if(repersBU[1] != null && repers != null)
			System.arraycopy(repers, 0, repersBU[1], 0, size);
		
		if(viewHolder != null) viewHolder.updateUndoRedo();
    }
    
	/**
	 * Applies tool[index] around one point: the tool fills the zeroed tool_rep square, the gaps
	 * are filled by averaging, and the square is copied into repers clipped to the image. Returns
	 * at once when no tool has allocated tool_rep.
	 */
	protected synchronized void applyTool(int pointx, int pointy, int index)
	{
	    int offset;
	    int r0x;
	    int r0y;
	    int r1x;
	    int r1y;
	    int d2;
	    int tool_rad;
	    int off_start;

	    if(tool_rep == null) return; 
		tool[index].initTool(pointx, pointy, imageWidth, imageHeight);
		Rect rc = tool[index].getToolRect(pointx, pointy);
		tool_rad = rc.width()/2;
	    int w = imageWidth;
	    int w1 = w - 1;
	    int h = imageHeight;
	    int h1 = h - 1;
	    
	    int len = tool_rep.length;
	    // The square is cleared so that values from the previous call do not leak into this one.
	    for(int i = 0; i < len; i++){
	    	tool_rep[i] = 0;
	    }

		tool[index].apply(repers, tool_rep, pointx, pointy);

	    // Square side in cells; each cell is an x,y pair, so a row spans 2*d ints.
	    int d = 2*tool_rad + 1;

	    off_start = 2;
	    // Even rows: each odd-column cell becomes the average of its left and right neighbours
	    // (offset 2 ints apart).
	    for(int y = 0; y < d; y+=2 ){
	        offset = off_start;
	        for(int x = 1; x < d; x+=2){
	        	r0x = tool_rep[offset - 2];
	        	r0y = tool_rep[offset - 1];
	        	r1x = tool_rep[offset + 2];
	        	r1y = tool_rep[offset + 3];
	        	tool_rep[offset] = (r0x + r1x)/2;
	        	tool_rep[offset + 1] = (r0y + r1y)/2;
	        	offset +=4;
	        }
	        off_start += (d*4);
	    }

	    // Odd rows: every cell becomes the average of the cells one row (d2 = 2*d ints) above and
	    // below.
	    d2 = 2*d;
	    off_start = d*2;
	    for(int y = 1; y < d; y+=2 ){
	        offset = off_start;
	        for(int x = 0; x < d; x++){
	        	r0x = tool_rep[offset - d2];
	        	r0y = tool_rep[offset - d2 + 1];
	        	r1x = tool_rep[offset + d2];
	        	r1y = tool_rep[offset + d2 + 1];
	        	tool_rep[offset] = (r0x + r1x)/2;
	        	tool_rep[offset + 1] = (r0y + r1y)/2;
	        	offset += 2;
	        }
	        off_start += (d*4);
	    }

	    
	    // Clips the copy horizontally. Example: d = 51 with rc.left = -10 skips 10 cells at the
	    // start of each row and copies 51-2-10 = 39 cells.
	    int to_start = 0;
	    off_start = rc.top * w + rc.left;
	    int size = d - 2;
	    if(rc.right <= 0){
	        size = 0;
	    } else if(rc.left < 0){
	        off_start = rc.top * w;
	        to_start = - rc.left;
	        size = d - 2 -  to_start;
	    } else if(rc.right >= w1){
	        size = d - 2 -  (rc.right - w1);
	    }

	    if(size > 0){
	        to_start *= 2;
	        off_start *= 2;
	        size *= 2;
	    	// Rows outside 0..h-2 are skipped, but both offsets still advance so the rows stay
	    	// aligned.
	    	for(int y = rc.top; y < (rc.bottom - 2); y++ ){
	    		if(y >= 0 && y < h1){
	        		System.arraycopy(tool_rep, to_start, repers, off_start, size);
	    		}
	    		off_start += 2*w;
	    		to_start += 2*d;
	        }
	    }
	
	}
	
	/**
	 * Re-renders rc of curBitmap from scaledBitmap using repers at strength p (0..64); does
	 * nothing without repers. The interpolating routine is used for final images, the other during
	 * slider drags and playback.
	 */
	protected synchronized void calcImageRect(Rect rc, int p, boolean fInterpolate)
	{
		if(repers == null) return;
		if(fInterpolate) calcImageRectInterpolate(rc, p);
		else calcImageRectNoInterpolate(rc, p);
	}
	
	protected void calcImageRectNoInterpolate(Rect rc, int p)
	{
		com.zenvetec.deformer.DeformerDoc.calcImgRectNoInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, p);
	}
	
	protected void calcImageRectInterpolate(Rect rc, int p)
	{
		com.zenvetec.deformer.DeformerDoc.calcImgRectInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, p);
	}
	
	/**
	 * Selects a tool by index: 0-2 move, 3-5 zoom in, 6-8 zoom out, 9-14 rotate in two directions,
	 * 15-17 undo brush, 18-20 explosion, each group built with 25, 12 and 6. Only the move tools
	 * get a second instance for a second finger.
	 */
	public void setSelectedTool(int t)
	{
		toolIndex = t;
		// Cleared first so that every non-move tool, and an unknown index, leaves no second-finger
		// tool.
		tool[1] = null;
		switch(t){
		case 0:
			tool[0] = new ToolMove(25, 1);
			tool[1] = new ToolMove(25, 1);
			break;
		case 1:
			tool[0] = new ToolMove(12, 1);
			tool[1] = new ToolMove(12, 1);
			break;
		case 2:
			tool[0] = new ToolMove(6, 1);
			tool[1] = new ToolMove(6, 1);
			break;
		case 3:
			tool[0] = new ToolZoomIn(25, 1);
			break;
		case 4:
			tool[0] = new ToolZoomIn(12, 1);
			break;
		case 5:
			tool[0] = new ToolZoomIn(6, 1);
			break;
		case 6:
			tool[0] = new ToolZoomOut(25, 1);
			break;
		case 7:
			tool[0] = new ToolZoomOut(12, 1);
			break;
		case 8:
			tool[0] = new ToolZoomOut(6, 1);
			break;
		case 9:
			tool[0] = new ToolRotate(25, -1);
			break;
		case 10:
			tool[0] = new ToolRotate(12, -1);
			break;
		case 11:
			tool[0] = new ToolRotate(6, -1);
			break;
		case 12:
			tool[0] = new ToolRotate(25, 1);
			break;
		case 13:
			tool[0] = new ToolRotate(12, 1);
			break;
		case 14:
			tool[0] = new ToolRotate(6, 1);
			break;
		case 15:
			tool[0] = new ToolUndo(25, 1);
			break;
		case 16:
			tool[0] = new ToolUndo(12, 1);
			break;
		case 17:
			tool[0] = new ToolUndo(6, 1);
			break;
		case 18:
			tool[0] = new ToolExplosion(25, 1);
			break;
		case 19:
			tool[0] = new ToolExplosion(12, 1);
			break;
		case 20:
			tool[0] = new ToolExplosion(6, 1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Move events waiting for the worker thread; guarded by this object's monitor.
	 */
	ArrayList<MouseEvent> mouseEvents = new ArrayList<MouseEvent>();
	

	
	/**
	 * A queued move event in image coordinates. Tool.NO_WHERE marks a pointer that was outside
	 * the image.
	 */
	private class MouseEvent
	{
		private int pt0x;
		private int pt0y;
		private boolean doubleTap;
		private int pt1x;
		private int pt1y;

		/**
		 * Converts both pointers at construction time; with a single pointer the second position
		 * stays 0 and doubleTap is false.
		 */
		public MouseEvent(MotionEvent event)
		{
			Point pt0 = null;
			Point pt1 = null;
			pt0 = getImagePoint(new PointF(event.getX(), event.getY()));
			if(pt0 != null)
			{
				
				pt0x = pt0.x;
				pt0y = pt0.y;
			} else {
				pt0x = Tool.NO_WHERE;
				pt0y = Tool.NO_WHERE;
			}
			
			doubleTap = false;
			
			if(event.getPointerCount() > 1)
			{
				pt1 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
				if(pt1 != null)
				{
					
					pt1x = pt1.x;
					pt1y = pt1.y;
				} else {
					pt1x = Tool.NO_WHERE;
					pt1y = Tool.NO_WHERE;
				}
				
				doubleTap = true;
			}
		}
	}
	
	/**
	 * Called on the touch thread; notify wakes the worker waiting in getMouseEvent.
	 */
	synchronized void AddMouseEvent(MotionEvent event)
	{
	    mouseEvents.add(new MouseEvent(event));
	    notify();
	}
	
	/**
	 * Blocks while the queue is empty and returns the oldest event, or null when interrupted or
	 * woken with nothing queued, as pause does.
	 */
	synchronized MouseEvent getMouseEvent()
	{
		MouseEvent res = null;
		if(mouseEvents.size() == 0)
			try
		{
			wait();
		} catch (InterruptedException e)
		{
			return res;
		}
		if(mouseEvents.size() != 0)
			res = mouseEvents.remove(0);
		return res;
	}
	
	/**
	 * Worker that drains the move queue: each event applies tool[0], and tool[1] for two fingers,
	 * to repers, re-renders the tool rectangles and posts a redraw.
	 */
	private class ProcessMouseThread extends Thread{
		boolean stopMouseThread = false;
	    
		/**
		 * A no-argument Handler binds to the looper of the thread that builds this object, so
		 * handleMessage runs there, not on the worker.
		 */
		Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	redrawImage();
	        }
	    };    

		@Override
		public void run()
		{
		    while(  !stopMouseThread ){
		      while(  !stopMouseThread){
		    	  MouseEvent ev = getMouseEvent();
		    	  // null means woken without work; the outer loop rechecks the stop flag.
		    	  if(ev==null) break;
		    	  
		    	  boolean intrpol = true;
				  int p = 64;
				  if(ev.pt0x != Tool.NO_WHERE){
					  applyTool(ev.pt0x, ev.pt0y, 0);
					  Rect rc = tool[0].getToolRect(ev.pt0x, ev.pt0y);
					  calcImageRect(rc, p, intrpol);
				  }
				  
				  // A second position is used only by tools that set tool[1], which
				  // setSelectedTool does just for the move tools.
				  if(ev.doubleTap && tool[1]!= null){
					  if(ev.pt1x != Tool.NO_WHERE){
						  applyTool(ev.pt1x, ev.pt1y, 1);
						  Rect rc = tool[1].getToolRect(ev.pt1x, ev.pt1y);
						  calcImageRect(rc, p, intrpol);
					  }
				  }
				  
				  mHandler.sendEmptyMessage(0);
		    	  modified = true;
		      }
		    }
		}
	}
	
	ProcessMouseThread mouseThread = new ProcessMouseThread();
	
	/**
	 * Allocates the displacement buffers for imageWidth x imageHeight, two ints per pixel; a
	 * 960x720 image needs 1,382,400 ints per buffer. Slot 0 becomes repers; slots 1 and 2 are
	 * added unless oldStyleUndo or noBU.
	 */
	private void allocRepers(boolean noBU)
	{
		
		// Old buffers are dropped and collected first so the new ones can reuse that memory.
		repersBU[0] = null;
		repersBU[1] = null;
		repersBU[2] = null;
		
			System.gc();
	        System.runFinalization();
	        System.gc();
	        
		try {
			repersBU[0] = new int[imageWidth*2*imageHeight];
			repers = repersBU[0];
		} catch (OutOfMemoryError e) {
			repers = null;
			repersBU[0] = null;
			return;
		}
		
		if(oldStyleUndo)return;
		
		if(noBU)return;
		
		try {
			repersBU[1] = new int[imageWidth*2*imageHeight];
		} catch (OutOfMemoryError e) {
			repersBU[1] = null;
			return;
		}
		
		try {
			repersBU[2] = new int[imageWidth*2*imageHeight];
		} catch (OutOfMemoryError e) {
			repersBU[2] = null;
			return;
		}		
	}
	
	
	
	/**
	 * Restarts the worker: a NEW thread is started, a TERMINATED one is replaced because a Thread
	 * cannot be started twice, and a running one only has its stop flag cleared.
	 */
	public synchronized void resume()
	{
		if(mouseThread != null)
			mouseThread.stopMouseThread = false;
	  
		 Thread.State state = mouseThread.getState();
		 switch( state )
		 {
		  	case NEW:
		  		  mouseThread.start();
		  		  break;

		  	case TERMINATED:
		  		if(mouseThread != null)
		  			mouseThread.stopMouseThread = false;
		  		mouseThread = new ProcessMouseThread();
		  		mouseThread.start();
		  		break;
		  	
		  	default:
		  		break;
		 }
	}
	
	/**
	 * Asks the worker to stop and wakes it if it waits in getMouseEvent; holding the monitor here
	 * is what allows notify. Also ends playback.
	 */
	public synchronized void pause()
	{
		if(mouseThread != null){
		    mouseThread.stopMouseThread = true;
			if(mouseThread.getState() == Thread.State.WAITING)
			    notify();
		}
		stopPlay();
	}
	
    /**
     * Returns the projects folder under external storage, creating it if needed.
     */
    public String getDeformationsPath()
    {
		String extstpath = Environment.getExternalStorageDirectory().toString();

		File fpath = new File(extstpath + "/" + MAIN_FOLDER_NAME + PROJECTS_FOLDER_NAME);
		fpath.mkdirs();

		return fpath.toString();
    }
    
    /**
     * Picks the first free name: "Deformation.dfm2", then "Deformation 1.dfm2", "Deformation
     * 2.dfm2" and so on.
     */
    private String getDeformationPath()
    {
	    String deformationName = "Deformation";
    	String path0 = getDeformationsPath();
    	
    	File f;
    	String fName = getDeformationsPath() + "/" + deformationName + DeformerDoc.FTYPE;
    	f = new File(fName);
        if( f.exists() ){
        	for (int n = 1;; n++)
        	{
        		deformationName =  "Deformation " + Integer.toString(n);
        		fName = path0 + "/" + deformationName + DeformerDoc.FTYPE; 
            	f = new File(fName);
            	if( !f.exists() ) break;
        	}
        }
        path0 = path0 + "/" + deformationName + DeformerDoc.FTYPE;
        return path0;
    }    
    
    /**
     * Saves under a new free name and clears the modified flag only when the write succeeded.
     */
    public boolean saveDeformation()
    {
    	String path = getDeformationPath();
    	boolean saved = writeToFile(path);
    	if(saved)
    		modified = false;
    	return saved;
    }
    
    /**
     * Power-step undo: each call lowers power by 8, so eight calls take 64 to 0, where undo is
     * disabled; repers itself is unchanged.
     */
    private void undoOld()
    {
		if (power > 0)
		{
			power -= 8;
			if (power < 0) power = 0;
			if (power == 0) canUndo = false;
			canRedo = true;
			Rect rc = new Rect(0, 0, imageWidth, imageHeight);
			calcImageRect(rc, power, true);
			if(viewHolder != null){
				viewHolder.updateImage();
				viewHolder.updateUndoRedo();
			}
		}
    }
    
    /**
     * Power-step redo, the mirror of undoOld: 8 per call up to 64.
     */
    private void redoOld()
    {
		if (power < 64)
		{
			power += 8;
			if (power > 64) power = 64;
			if (power == 64) canRedo = false;
			canUndo = true;
			Rect rc = new Rect(0, 0, imageWidth, imageHeight);
			calcImageRect(rc, power, true);
			if(viewHolder != null){
				viewHolder.updateImage();
				viewHolder.updateUndoRedo();
			}
		}
    }
    
    /**
     * Buffer undo: from slot 0 it shows the slot 1 snapshot; from slot 1 it shows slot 2, zeroed
     * first, so a second undo always reaches an undeformed image.
     */
    public void undo()
    {
    	if(oldStyleUndo) {undoOld(); return;}
    	
    	if(repers == null ) return;
    	if(repersBU[1] == null) return;
    	
    	if(repers == repersBU[0]){
			if(repersBU[1] != null){
				repers = repersBU[1];
				canRedo = true;
			} else return;
			
    	} else if(repers == repersBU[1]){
			
			if(repersBU[2] != null){
				repers = repersBU[2];
				int l = repersBU[2].length;
				// Slot 2 is cleared before use, so its old contents never come back.
				for(int i = 0; i < l; i++) repersBU[2][i] = 0;
				canUndo = false;
				canRedo = true;
			} else return;
			
    	} else return;
    	
		// canUndo also goes off when the snapshot count runs out.
		numUpdateBU--;
		if(numUpdateBU <= 0)
			canUndo = false;
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		if(viewHolder != null){
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
    }

    /**
     * Buffer redo: walks back toward slot 0, from slot 2 to slot 1 and from slot 1 to slot 0;
     * already at slot 0 it only clears canRedo.
     */
    public void redo()
    {
    	if(oldStyleUndo) {redoOld(); return;}
    	
    	if(repers == null) return;

    	if(repersBU[1] == null) return;
    	
    	if(repers ==  repersBU[0] ){
	    	canRedo = false;
			if(viewHolder != null){
				viewHolder.updateImage();
				viewHolder.updateUndoRedo();
			}
			return;
    	}
    	
    	if(repers == repersBU[1] && repersBU[0] != null){
    		repers = repersBU[0];
        	canRedo = false;
    	} else if(repers == repersBU[2] && repersBU[1] != null) {
    		repers = repersBU[1];
    	}
    	
		numUpdateBU++;
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		canUndo = true;
		if(viewHolder != null){
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
    }

    /**
     * Takes an undo snapshot, then lets faceProcess apply the nose tool to repers and re-renders
     * the rectangle it returns; requires faceProcess, which scaleBitmap and readFromFile create.
     */
    public void presetNose()
    {
		updateBU();
		FaceTool ft = new BigNoseTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if(viewHolder != null){
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
    }
    
    
    /**
     * Same sequence as presetNose with the eyes tool.
     */
    public void presetEyes()
    {
		updateBU();
		FaceTool ft = new BigEyesTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if(viewHolder != null){
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
    }
    
    /**
     * Same sequence as presetNose with the smile tool.
     */
    public void presetSmile()
    {
		updateBU();
		FaceTool ft = new SmileTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if(viewHolder != null){
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
    }
    
    /**
     * Same sequence as presetNose with the chin tool.
     */
    public void presetChin()
    {
		updateBU();
		FaceTool ft = new ChinTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if(viewHolder != null){
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
    }

    int getNumFaces()
    {
        return faceProcess != null ? faceProcess.numFaces() : 0;
    }
    
    
    /**
     * Writes the document in the layout shown below and returns false on any failure; the two
     * JPEGs use quality 85 and 60.
     */
    public  boolean writeToFile( String fileName)
    {
    	int l;
    	FileOutputStream fOut;
        try {
			File file = new File(fileName);
			fOut = new FileOutputStream(file);
        } catch (Exception e1) {
			return false;
		} catch (OutOfMemoryError e) {
			return false;
		}
        
        try {
        
        // layout: [int len][scaled JPEG][int len][current JPEG][w, h, power, count][repers][name length][name chars]
        FileChannel fc = fOut.getChannel();
        // Space for the length field is skipped and filled in once the JPEG size is known.
        fc.position(4);
        scaledBitmap.compress (Bitmap.CompressFormat.JPEG, 85, fOut);
        // The stored length counts its own 4 bytes: a 1000-byte JPEG gives 1004, which is also
        // where the next block starts.
        l =  (int) fc.position();
        
        ByteBuffer lBuffer = ByteBuffer.allocateDirect(4);
        
        lBuffer.putInt(l);
        fc.position(0);
        lBuffer.position(0);
        fc.write(lBuffer);
        // Writing the field moved the position to 4, so it is set to the end of the first block
        // again.
        fc.position(l + 4);
        
        curBitmap.compress (Bitmap.CompressFormat.JPEG, 60, fOut);
        int l1 = (int) fc.position();
        
        
        lBuffer.position(0);
        // Same rule for the second block: l1 - l includes its 4-byte header.
        lBuffer.putInt(l1-l);
        fc.position(l);
        lBuffer.position(0);
        fc.write(lBuffer);
        fc.position(l1);
        
        // Header ints and displacement data go in one big-endian buffer; the int view starts after
        // the 16 header bytes, so repers follows the header.
        ByteBuffer intsBuffer = ByteBuffer.allocateDirect(repers.length*4+4 + 3*4);
        intsBuffer.putInt(imageWidth);
        intsBuffer.putInt(imageHeight);
        intsBuffer.putInt(power);
        intsBuffer.putInt(repers.length);
        IntBuffer intBuffer = intsBuffer.asIntBuffer();
        intBuffer.put(repers);
        intsBuffer.position(0);
        fc.write(intsBuffer);
        
        // The name is stored as its char count followed by 2 bytes per char.
        ByteBuffer nameBuffer = ByteBuffer.allocateDirect(initialFileName.length()*2 + 4);
        l = initialFileName.length();
        nameBuffer.putInt(l);
        if(l > 0){
        	char [] chars = new char[l];
        	initialFileName.getChars(0, l, chars,  0);
        	for(int i = 0; i < l; i++){
        		nameBuffer.putChar(chars[i]);
        	}
        }
        nameBuffer.position(0);
        fc.write(nameBuffer);
        
        fc.force(false);
        
        fc.close();
        
		fOut.flush();
        fOut.close();
        } catch (Exception e) {
            return false;
		} catch (OutOfMemoryError e) {
			return false;
		} finally {
        	// Closing again after a normal close is harmless, and this close also runs when an
        	// exception skipped the normal one.
        	try { fOut.close(); } catch (IOException e1) {}
		}

        return true;
    }
    
    /**
     * Recycles all bitmaps and drops every displacement buffer, leaving the object empty until the
     * next load.
     */
    void freeAll(){
		if(initialImage != null )
			if(!initialImage.isRecycled()) initialImage.recycle();
		initialImage = null;
		if(scaledBitmap != null)
			if(!scaledBitmap.isRecycled()) scaledBitmap.recycle();
		scaledBitmap = null;
		if(curBitmap != null)
			if(!curBitmap.isRecycled()) curBitmap.recycle();
		curBitmap = null;
		
		repersBU[0] = null;
		repersBU[1] = null;
        repersBU[2] = null;
		repers = null;
		
        System.gc();
        System.runFinalization();
        System.gc();
        
    }
    
    /**
     * Reads one length-prefixed JPEG block at the channel's position and leaves the position at
     * the next block. Returns null, with the position restored, when the block does not start with
     * a JPEG marker; also null on any error.
     */
    Bitmap readBm(FileInputStream fIn, FileChannel fc){
        byte [] header = new byte[4];
        ByteBuffer lBuffer;
        Bitmap bm;

        bm = null;
    	try {
    		long initialPos = fc.position();
    		lBuffer = ByteBuffer.allocate(4);
    		while (lBuffer.remaining() > 0) {
    			if (fc.read(lBuffer) <= 0) {
    				throw new IOException();
    			}
    		}
    		lBuffer.position(0);
    		int l = lBuffer.getInt();

    		// The first bytes after the length field are read to check the JPEG marker before
    		// decoding.
    		fc.position(4 + initialPos);
    		lBuffer.position(0);
    		while (lBuffer.remaining() > 0) {
    			if (fc.read(lBuffer) <= 0) {
    				throw new IOException();
    			}
    		}

    		lBuffer.position(0);
    		for (int i = 0; i < 4; i++)
    			header[i] = lBuffer.get();

    		// JPEG data starts with 0xFF 0xD8
    		if (header[0] == -1 && header[1] == -40) {

    			fc.position(4 + initialPos);
    			// The stream and its channel share one file position, so decoding starts right
    			// after the length field.
    			bm = BitmapFactory.decodeStream(fIn);
    			// The decoder may read past the JPEG end, so the next block's start is set from
    			// the stored length.
    			fc.position(l + initialPos);
    			return bm;
    		}
    		fc.position(initialPos);
    		return null;
    	} catch (Exception e) {
    		return null;
    	}

    }
     

    /**
     * Reads just the two JPEGs of a document into bm[0] and bm[1], after freeing this document's
     * data.
     */
    public boolean readBitmaps(String fileName, Bitmap [] bm)
    {
    	try {
        freeAll();
        
    	File file = new File(fileName);
    	FileInputStream fIn;
    	fIn = new FileInputStream(file);
    	
        FileChannel fc = fIn.getChannel();

        bm[0] = readBm(fIn, fc);
        bm[1] = readBm(fIn, fc);
    	
        fc.close();
        fIn.close();
    	
    	} catch (Exception e) {
    		return false;
    	} 
    	return true;
    }    
    
	/**
	 * Loads a saved document: scaled JPEG, current JPEG, header ints, displacement data and the
	 * optional name. Sizes are checked against the header, so a mismatched file makes the call
	 * return false.
	 */
	public boolean readFromFile(String fileName)
    {
    	FileInputStream fIn = null;
    	try {
    	freeAll();
    	
    	File file = new File(fileName);
    	fIn = new FileInputStream(file);
    	
        FileChannel fc = fIn.getChannel();
        int i; 
        
 
        initialImage = readBm(fIn, fc);
        
        ByteBuffer lBuffer= ByteBuffer.allocate(4);
        
        curBitmap  = readBm(fIn, fc);

        ByteBuffer intsBuffer = ByteBuffer.allocate(4*4);
        IntBuffer intBuffer; 
        
        while(intsBuffer.remaining() > 0 ) {
        	if(fc.read(intsBuffer) <= 0){
        		throw new IOException();
        	}
        }
        
        
        imageWidth = intsBuffer.getInt(0);
        imageHeight = intsBuffer.getInt(4);
        power = intsBuffer.getInt(8);
        i = intsBuffer.getInt(12);

        // The count must equal width*2*height and fit in the bytes left; long arithmetic keeps the
        // check from overflowing.
        if(imageWidth <= 0 || imageHeight <= 0
        		|| (long)imageWidth*2*imageHeight != i
        		|| (long)i*4 > file.length() - fc.position()){
        	throw new IOException();
        }

        ByteBuffer repersBuffer = ByteBuffer.allocate(i*4);
        while(repersBuffer.remaining() > 0 ) {
        	if(fc.read(repersBuffer) <= 0){
        		throw new IOException();
        	}
        }

        repersBuffer.flip();
        // Allocates with backups, unless oldStyleUndo; the file data then goes into slot 0.
        allocRepers(false);

        intBuffer = repersBuffer.asIntBuffer();
        intBuffer.get(repers);
        
    	// Files that end after the displacement data load with an empty name.
    	if(fc.position() >= file.length()){
            initialFileName = "";
    	} else {
        	try{
        		lBuffer= ByteBuffer.allocate(4);
            	while(lBuffer.remaining() > 0 ) {
            		if(fc.read(lBuffer) <= 0){
                		throw new IOException();
            		}
            	}
            	lBuffer.position(0);
            	i = lBuffer.getInt();
            	if(i > 0){
            		// A name longer than the remaining bytes is rejected; that, and any other name
            		// error, gives an empty name.
            		if((long)i*2 > file.length() - fc.position()){
            			throw new IOException();
            		}
            		lBuffer = ByteBuffer.allocate(i*2);
                	while(lBuffer.remaining() > 0 ) {
                		if(fc.read(lBuffer) <= 0){
                    		throw new IOException();
                		}
                	}
            		lBuffer.position(0);
            		char [] chars = new char[i];
            		for(int j = 0; j < i; j++) chars[j] = lBuffer.getChar();
                    initialFileName = new String(chars);
            	} else {
                    initialFileName = "";
            	}
        	} catch (Exception e) {
                initialFileName = "";
    		} 
    	} 
        

     
    	fc.close();
        
        fIn.close();

    	// Loaded bitmaps are converted to RGB_565 like decoded ones.
    	if(initialImage.getConfig() != Bitmap.Config.RGB_565){
    		Bitmap bm = initialImage.copy(Bitmap.Config.RGB_565, false);
    		initialImage.recycle();
    		initialImage = bm;
    	}
    	if(curBitmap != null)
    	if(curBitmap.getConfig() != Bitmap.Config.RGB_565){
    		Bitmap bm = curBitmap.copy(Bitmap.Config.RGB_565, false);
    		curBitmap.recycle();
    		curBitmap = bm;
    	}

    	
		
   		int w = initialImage.getWidth();
   		int h = initialImage.getHeight();
   		
   		if(w != imageWidth || h != imageHeight)
   			throw new IOException();
   		if(curBitmap != null && (curBitmap.getWidth() != imageWidth || curBitmap.getHeight() != imageHeight))
   			throw new IOException();
   		
   		imageWidthInitial = w;
   		imageHeightInitial = h;
   		
   		// createBitmap can return its immutable source itself, so initialImage is set to null
   		// below rather than recycled.
   		scaledBitmap = Bitmap.createBitmap(initialImage);
   		
		// A document without a readable second JPEG starts from an undeformed copy.
		if(curBitmap == null) curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
    	
   		faceProcess = new FaceProcess(scaledBitmap);
		
		initialImage = null;
    	
    	} catch (Exception e) {
            return false;
		} catch (OutOfMemoryError e) {
			return false;
		} finally {
    		try { if(fIn != null) fIn.close(); } catch (IOException e1) {}
		}
    	
		// fromFile makes scaleBitmap keep this data; undo starts with one snapshot, available only
		// when the data is not all zero.
		fromFile = true;
		numUpdateBU = 1;
		canUndo = !zeroRepers();
		canRedo = false;

        return true;
    }

    /**
     * Builds one sample project from an asset: the screen size is oriented to match the image,
     * then the image is scaled, saved under name.dfm2 and freed. A separate document object is
     * used, so this one is untouched.
     */
    private void createDemoProject(Activity activity, String fname, String name)
    {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int h0 = displaymetrics.heightPixels;
    	int w0 = displaymetrics.widthPixels;

    	DeformerDoc tmpDoc = new DeformerDoc();
    	
		tmpDoc.loadImageFromAssets(activity, fname);
		if( tmpDoc.initialImage != null){
			
	    	int w, h;
	    	w = w0;
	    	h = h0;
	     	
	    	// A landscape image on a portrait screen swaps the sizes: 720x1280 becomes 1280x720.
	    	if(tmpDoc.initialImage.getWidth() > tmpDoc.initialImage.getHeight()){
	    		if(w0 < h0){
		    		w = h0;
		    		h = w0;
	    		}
	    	} else {
	    		if(w0 > h0){
		    		w = h0;
		    		h = w0;
	    		}
	    	}
			// noBU true: only slot 0 is allocated, since the data is just saved.
			tmpDoc.scaleBitmap(w, h, true);
	        String path = getDeformationsPath();
	    	
	    	path += "/" + name + DeformerDoc.FTYPE;
	    	
	    	tmpDoc.writeToFile(path);
	    	tmpDoc.freeAll();
		}
    }
    
    /**
     * Samples are created only when the projects folder does not exist yet; later deleting them
     * does not bring them back.
     */
    private void createDemoProjects(Activity activity)
    {
		String extstpath = Environment.getExternalStorageDirectory().toString();

		File fpath = new File(extstpath + "/" + MAIN_FOLDER_NAME + PROJECTS_FOLDER_NAME);
		boolean exists = fpath.exists();

		if(!exists){
			createDemoProject(activity, "sample_man.jpg", "sample1");
			createDemoProject(activity, "sample_woman.jpg", "sample2");
		}
		
    }    

    public boolean loadSample()
    {
        String path = getDeformationsPath();
    	String sn = "/sample.dfm2";
    	path += sn;
    	return readFromFile(path);
    }    

    /**
     * Stops playback and re-renders the whole image at the current power.
     */
    void stopPlay()
    {
		if (onPlay == true){
			if(timer != null)
				timer.cancel();
			onPlay = false;

			Rect rc = new Rect(0, 0, imageWidth, imageHeight);
			calcImageRect(rc, power, true);
			if(viewHolder != null){
				viewHolder.updatePlayState();
				viewHolder.updateImage();
				viewHolder.updatePower(power);
			}
		}
    }
    
    /**
     * Starts playback at frame 0 on a new 100 ms Timer.
     */
    void startPlay()
    {
		playDir = 1;
		onPlay = true;
    	frame = 0;
    	PlayTimerTask playTimerTask = new PlayTimerTask(this);
		timer = new Timer();
		timer.schedule(playTimerTask, 0, 100);
		if(viewHolder != null)
			viewHolder.updatePlayState();
    }
    
    public boolean isOnPlay()
    {
    	return onPlay;
    }
    
    /**
     * One playback tick: power follows the frame number and reverses at the ends. Example: frame
     * 11 gives 70, clamped to 64 with the direction flipped; frame -1 gives -6, clamped to 0 and
     * flipped. Each end value shows for two ticks.
     */
    public void processPlayTimer()
    {
        int p = frame*64/playDur/FPS;
        if(p < 0) {
            playDir = - playDir;
            p = 0;
        }
        if(p > 64) {
            playDir = - playDir;
            p = 64;
        }
        
        if(repers != null && scaledBitmap != null)
        {
            Rect rc = new Rect(0, 0, imageWidth, imageHeight);
        	calcImageRect(rc, p, false);
        	frame += playDir;
    		if(viewHolder != null){
    			viewHolder.updateImage();
    			viewHolder.updatePower(p);
    		}
        } 
    }
   
    /**
     * Maps a 0..100 slider value onto 0..64, so 50 gives 32, and renders fast without
     * interpolation; stopPowerPercent then redraws with interpolation.
     */
    public void setPowerPercent(int p)
    {
        p = p*64/100;
        Rect rc = new Rect(0, 0, imageWidth, imageHeight);
        power = p;
        calcImageRect(rc, power, false);
		if(viewHolder != null)
			viewHolder.updateImage();
    }

    public void stopPowerPercent()
    {
        Rect rc = new Rect(0, 0, imageWidth, imageHeight);
        calcImageRect(rc, power, true);
		if(viewHolder != null)
			viewHolder.updateImage();
    }
    
    public int getPower()
    {
    	return power;
    }
    
    
    /**
     * Writes curBitmap as a JPEG at quality 85.
     */
    public boolean savePhoto(String fileName)
    {
    	try {
			File file = new File(fileName);
        	OutputStream fOut = new FileOutputStream(file);
        	curBitmap.compress (Bitmap.CompressFormat.JPEG, 85, fOut);
        	fOut.flush();
        	fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	
    	return true;
    }
    
    private void recalcAllImage(int p)
    {
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, p, true);
    }
    
    
    /**
     * Writes a looping GIF that ramps power up and back down, reporting progress through
     * actHandler as arg1. Afterwards the image is rendered again at the current power.
     */
    public boolean saveAnimatedGif(String fileName, Handler actHandler)
    {
    	try {
    		AnimatedGifEncoder anim = new  AnimatedGifEncoder();
    	
    		if(anim.start(fileName) == false){
    			actHandler.sendEmptyMessage(0);
    			return false;
    		}

    		anim.setFrameRate(FPS);
    		anim.setRepeat(0);

    		// Rising pass: powers 0, 6, 12, 19, 25, 32, 38, 44, 51, 57 with progress 0 to 45.
    		int maxFrame = 10;
    		int[] buffer = new int[imageWidth*imageHeight];

    		for(int fr = 0; fr < maxFrame; fr++){
    			recalcAllImage(fr*64/maxFrame);
    			curBitmap.getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    			anim.addFrame(buffer, imageWidth, imageHeight);
    			Message msg = actHandler.obtainMessage();
    			msg.arg1 = fr*50/maxFrame;
    			actHandler.sendMessage(msg);
    		}
    		// Falling pass: powers 57 back to 6 with progress 55 to 95, so 19 frames in total.
    		for(int fr = maxFrame - 1; fr > 0; fr--){
    			recalcAllImage(fr*64/maxFrame);
    			curBitmap.getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    			anim.addFrame(buffer, imageWidth, imageHeight);
    			Message msg = actHandler.obtainMessage();
    			msg.arg1 = 100 - fr*50/maxFrame;
    			actHandler.sendMessage(msg);
    		}
    		anim.finish();
    		recalcAllImage(power);
            
    	} catch (Exception e) {
            return false;
		} catch (OutOfMemoryError e) {
			return false;
		}

    	return true;
    }
    

    
    /**
     * Renders a deformed copy of src at full size from the preview-sized repers and writes it as a
     * JPEG; a nonzero result from the render routine means failure.
     */
    public boolean saveFullSize(String fileName, Bitmap src, int [] progress)
    {
    	try {
        	Bitmap.Config cfg = src.getConfig();
        	// A null config falls back to RGB_565.
        	if(cfg == null){
        		cfg = Bitmap.Config.RGB_565;
        	}
        	
    		Bitmap dst = src.copy(cfg, false);

    		if(com.zenvetec.deformer.DeformerDoc.calcImgFullSize(src, dst, repers, imageWidth, imageHeight, power, progress) != 0)
    			return false;
			
			File file = new File(fileName);
        	OutputStream fOut = new FileOutputStream(file);
        	dst.compress (Bitmap.CompressFormat.JPEG, 85, fOut);
        	fOut.flush();
        	fOut.close();
        	
    	} catch (Exception e) {
            return false;
		} catch (OutOfMemoryError e) {
			return false;
		}
    	return true;
    }

	/**
	 * True when there is no data or every displacement is zero.
	 */
	public boolean zeroRepers() {
		
		if(repers == null) return true;
		int ll = repers.length;
		for(int i = 0; i < ll; i++)
			if(repers[i] != 0) return false;
		return true;
	}	
	
    /**
     * Rebuilds the undo buffers after the undo mode changes. In oldStyleUndo mode every buffer
     * except the one repers uses is dropped and that one moves to slot 0; otherwise fresh slots 1
     * and 2 are allocated and the undo state is reset.
     */
    public void realocateRepers(){
    	
    	if(oldStyleUndo)
    	{
        	int num = 0;
        	for(int i = 0; i < 3; i++){

				if(repers != repersBU[i]){
					if(repersBU[i] != null){
						repersBU[i] = null;
					}
				}

    			if(repers == repersBU[i]){
        			num = i;
            	}
        	}
        	if(num != 0){

				repersBU[0] = repersBU[num];
				repersBU[num] = null;
				
			}
    		canRedo = false;
    		if(viewHolder != null) viewHolder.updateUndoRedo();
    		
    		System.gc();
    	    System.runFinalization();
    	    System.gc();
    		return;
    	}

	    try {
			repersBU[1] = new int[imageWidth*2*imageHeight];
		} catch (OutOfMemoryError e) {
			repersBU[1] = null;
			return;
		}
		
		try {
			repersBU[2] = new int[imageWidth*2*imageHeight];
		} catch (OutOfMemoryError e) {
			repersBU[2] = null;
			return;
		}
		
		numUpdateBU = 0;
		canUndo = false;
		canRedo = false;
		if(viewHolder != null) viewHolder.updateUndoRedo();
    }

	/**
	 * True only when the current image is the sample_woman.jpg copy made by loadImageFromAssets.
	 */
	public boolean patchBaba() {
		String FilePath = String.format("%s/%s", Environment.getExternalStorageDirectory().toString(), MAIN_FOLDER_NAME);
		FilePath = String.format("%s/Samples/", FilePath);
		FilePath = String.format("%s%s", FilePath, "sample_woman.jpg");
		return FilePath.equals(initialFileName);
	}
	
}
