package com.calroren.deformerfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zenvetec.deformer.GifAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DeformerDoc {

    /**
     * Folder for saved projects, appended to MAIN_FOLDER_NAME under Utils.getStorageDir;
     * getDeformationsPath creates the whole chain when it is missing.
     */
    public static final String PROJECTS_FOLDER_NAME = "/Deformations";
    public static final String MAIN_FOLDER_NAME = "DeformerPlus";

    public static final String FTYPEOLD = ".dfm";
    /**
     * Extension of every project this class writes; getDeformationPath and createDemoProject
     * append it, and loadSample spells the same ending out literally.
     */
    public static final String FTYPE = ".dfm2";

    /**
     * Memory class in megabytes from ActivityManager, set by prepare. decodeFile returns null
     * while it is still zero and scales its pixel budget by it, so prepare has to run first.
     */
    private static int heapSize = 0;
    /**
     * Large memory class, or zero when the platform lacks getLargeMemoryClass; zero also selects
     * the 160-pixel project previews.
     */
    private static int heapSizeLarge = 0;
    public static boolean smallHeap = false;

    /**
     * Longest side, in pixels, of the previews that readThumbsBitmaps returns; prepare lowers it
     * to 160 when no large memory class is reported.
     */
    public static int projectPreviewSize = 160;
    /**
     * Ticks per second of play mode; with playDur it sets both the length of the play ramp and the
     * frame count of saveAnimatedGifOld, which here is 10 frames.
     */
    private static final int FPS = 10;

    /**
     * Index into presets chosen by the last getRandomFaceTool call, so the next call never picks
     * it twice in a row; -1 before the first pick.
     */
    int prevRandPresets = -1;
    /**
     * When true, undo and redo step power by 8 instead of swapping repers arrays, and allocRepers
     * skips the two backup arrays.
     */
    public boolean oldStyleUndo = false;
    /**
     * When true, a second finger starts a pinch that changes power instead of applying the tool.
     */
    public boolean zoomPower = false;
    /**
     * Screen midpoint and finger distance captured when a pinch starts; oldDist is the divisor of
     * the pinch ratio in ACTION_MOVE.
     */
    PointF mid = new PointF();
    float oldDist = 1f;

    static final int NONE = 0;
    static final int ZOOM = 1;
    /**
     * ZOOM only while a pinch is active; ACTION_UP returns it to NONE, and so does
     * ACTION_POINTER_UP under zoomPower.
     */
    int mode = NONE;
    /**
     * Path of the image the document was built from. It is written into the project file and
     * compared by patchBaba, and it is empty after loading from a resource.
     */
    String initialFileName = "";
    private boolean effectsMode = false;
    /**
     * -1 means no effect; any other value is passed to HandDrawNDK as the effect id whenever
     * effectBitmap is rebuilt.
     */
    private int effectType = -1;
    /**
     * Set between startPlay and stopPlay; ProcessMouseEvent ignores every touch while it is true.
     */
    private boolean onPlay = false;
    private static final int playDur = 1;
    /**
     * True while animateTool or animateToZero runs its timer; magic does nothing until it clears.
     */
    private boolean mOnAnimation = false;

    /**
     * Step added to frame on each play tick, +1 or -1; processPlayTimer flips it at either end of
     * the ramp.
     */
    private int playDir;
    private int frame;
    /**
     * Strength applied when rendering, from 0 to 64, where 64 is full; applyPower bakes it into
     * repers and resets it to 64.
     */
    private int power = 64;

    /**
     * Decoded source before scaleBitmap; scaleBitmap and readFromFile release or drop it once
     * scaledBitmap exists.
     */
    public Bitmap initialImage;
    /**
     * Undeformed image at working size; its width and height are imageWidth and imageHeight, which
     * define the index space of repers.
     */
    public Bitmap scaledBitmap;
    /**
     * Rendered result that calcImgRect writes into; getCurBitmap returns effectBitmap instead
     * while effectsMode is on.
     */
    private Bitmap curBitmap;
    private Bitmap effectBitmap;
    /**
     * Optional brush overlay, drawn over the result at drawBitmapPos in working-image pixels; it
     * is saved and read with the project.
     */
    Bitmap drawBitmap;
    PointF drawBitmapPos;
    /**
     * Value of power when a pinch starts; the pinch scales from it rather than from the current
     * power.
     */
    private int oldPower;

    /**
     * Guards startToolTimer and stopToolTimer so that only one tool timer exists at a time.
     */
    private boolean onWork = false;

    private boolean modified = false;
    /**
     * Raised by pause and stopThreads; export loops and GetFrame check it to quit early, and
     * resume and setViewHolder clear it.
     */
    boolean stopThreadsSignaled = false;
    /**
     * Set by readFromFile; scaleBitmap then returns early, so a loaded project keeps its stored
     * size and repers.
     */
    private boolean fromFile = false;
    /**
     * Working point of a timed tool; processTimedMove updates it on the UI thread and
     * processToolTimer reads it.
     */
    Point toolPoint = new Point(0, 0);

    /**
     * Preset names: nose, eyes, smile and chin first, then each asset template name without
     * ".msk"; getRandomFaceTool picks from this list.
     */
    public String[] presets;
    private ViewHolder viewHolder;
    public FaceProcess faceProcess;
    int imageWidth;
    int imageHeight;
    int imageWidthInitial;
    int imageHeightInitial;

    /**
     * Two ints per pixel of scaledBitmap, row by row, so pixel (x, y) owns entry
     * 2*(y*imageWidth+x) and the one after it. It is null when allocation failed, which makes
     * tools and undo return early.
     */
    public int[] repers;
    /**
     * Three arrays for undo: after updateBU, index 0 is the working array and index 1 a copy taken
     * before the next change, while index 2 is the oldest step and is zeroed when undo reaches it.
     */
    private int[][] repersBU = new int[3][];
    /**
     * Number of updateBU snapshots not yet undone; undo stops offering undo when it drops to zero.
     */
    private int numUpdateBU = 0;
    /**
     * Scratch grid the tool fills, taken from tool[0].allocWorkRep when a stroke starts; applyTool
     * copies it back into repers.
     */
    public int[] tool_rep;

    /**
     * tool[0] is the selected tool; tool[1] is set only for the move tool and follows the second
     * finger.
     */
    public Tool[] tool = new Tool[2];
    int toolIndex;
    boolean canUndo = false;
    boolean canRedo = false;

    /**
     * Shared by the tool timer and play mode; each start replaces the reference and each stop
     * cancels whatever timer it holds.
     */
    Timer timer;
    ToolTimerTask toolTimerTask = null;

    /**
     * Queue of pending moves, filled on the UI thread and drained by ProcessMouseThread, guarded
     * by the document's monitor.
     */
    ArrayList<MouseEvent> mouseEvents = new ArrayList<>();

    ProcessMouseThread mouseThread = null;

    /**
     * Adds a move and wakes the worker waiting in getMouseEvent; it is synchronized because notify
     * needs the monitor.
     */
    synchronized void AddMouseEvent(MotionEvent event) {
        mouseEvents.add(new MouseEvent(event));
        notify();
    }

    /**
     * Blocks once when the queue is empty. It returns null if the wait is interrupted or ends with
     * the queue still empty, as after the notify in pause, which sends the worker back to check
     * its stop flag.
     */
    synchronized MouseEvent getMouseEvent() {
        if ( mouseEvents.size() == 0 ) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if ( mouseEvents.size() == 0 ) {
            return null;
        }
        return mouseEvents.remove(0);
    }

    /**
     * Snapshot of one move in image coordinates. Tool.NO_WHERE marks a finger outside the image.
     */
    private class MouseEvent {
        private int pt0x;
        private int pt0y;
        private int pt1x;
        private int pt1y;
        /**
         * True whenever the event has a second pointer, even if that pointer lies outside the
         * image; the worker therefore also checks pt1x.
         */
        private boolean doubleTap;

        /**
         * Converts through getImagePoint, which yields null for a point off the image or when no
         * view is attached.
         */
        public MouseEvent( MotionEvent event ) {
            Point p = getImagePoint(new PointF(event.getX(), event.getY()));
            if ( p != null ) {
                pt0x = p.x;
                pt0y = p.y;
            } else {
                pt0x = pt0y = Tool.NO_WHERE;
            }

            doubleTap = false;
            if ( event.getPointerCount() > 1 ) {
                p = getImagePoint(new PointF(event.getX(1), event.getY(1)));
                if ( p != null ) {
                    pt1x = p.x;
                    pt1y = p.y;
                } else {
                    pt1x = pt1y = Tool.NO_WHERE;
                }
                doubleTap = true;
            }
        }
    }

    /**
     * Creates the worker without starting it; resume starts it.
     */
    public DeformerDoc() {
        super();
        mouseThread = new ProcessMouseThread();
    }

    /**
     * Leaves mouseThread null; it is used for off-screen documents such as the demo project and
     * the template icon renderer, which never receive touches.
     */
    public DeformerDoc(boolean bitmapsOnly) {
        super();
    }

    private class ProcessMouseThread extends Thread {
        boolean stopMouseThread = false;

        /**
         * Created when the thread object is built, so the default Handler constructor binds it to
         * the constructing thread's Looper and redrawImage runs there, not on the worker.
         */
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                redrawImage();
            }
        };

        public void run() {
            // The outer loop keeps the worker alive when getMouseEvent returns null; only
            // stopMouseThread ends run.
            while (!stopMouseThread) {

                while( !stopMouseThread ) {
                    MouseEvent mouseEvent = getMouseEvent();
                    if ( mouseEvent == null ) {
                        break;
                    }

                    if ( mouseEvent.pt0x != Tool.NO_WHERE ) {
                        // Applies the tool at the finger, then recomputes just the tool's
                        // rectangle at full strength 64 with interpolation.
                        applyTool(mouseEvent.pt0x, mouseEvent.pt0y, 0);
                        Rect rc = tool[0].getToolRect(mouseEvent.pt0x, mouseEvent.pt0y);
                        calcImageRect(rc, 64, true);
                    }

                    // The second finger is skipped when it is outside the image.
                    if ( mouseEvent.doubleTap && tool[1] != null && mouseEvent.pt1x != Tool.NO_WHERE ) {
                        applyTool(mouseEvent.pt1x, mouseEvent.pt1y, 1);
                        Rect rc = tool[1].getToolRect(mouseEvent.pt1x, mouseEvent.pt1y);
                        calcImageRect(rc, 64, true);
                    }
                    // One redraw message goes out per processed event, and modified marks the
                    // document for saving.
                    mHandler.sendEmptyMessage(0);
                    modified = true;
                }
            }
        }
    }

    /**
     * Drops the old arrays and collects garbage before allocating, so old and new buffers are not
     * held at the same time. Each array has 2*imageWidth*imageHeight ints; at 1080x1440 that is
     * 3,110,400 ints, about 12 MB. With oldStyleUndo or realocation set, only repers is allocated.
     * Any failed allocation returns early, and a failure on the first one leaves repers null,
     * which disables tools.
     */
    private void allocRepers(boolean realocation ) {
        repersBU[0] = null;
        repersBU[1] = null;
        repersBU[2] = null;
        System.gc();
        System.runFinalization();
        System.gc();
        try {
            repersBU[0] = new int[2 * imageWidth * imageHeight];
            // repers starts as repersBU[0], the starting point that updateBU and undo expect.
            repers = repersBU[0];
        } catch (OutOfMemoryError outOfMemoryError) {
            repers = null;
            repersBU[0] = null;
            return;
        }
        if (!oldStyleUndo && !realocation) {
            try {
                repersBU[1] = new int[2 * imageWidth * imageHeight];
            } catch (OutOfMemoryError outOfMemoryError) {
                repersBU[1] = null;
                return;
            }
            try {
                repersBU[2] = new int[2 * imageWidth * imageHeight];
            } catch (OutOfMemoryError outOfMemoryError) {
                repersBU[2] = null;
                return;
            }
        }
    }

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
     * Reads the heap limits that decodeFile and the preview size depend on, then starts generating
     * template icons. getLargeMemoryClass is missing on old platforms, and the NoSuchMethodError
     * catch maps that case to zero.
     */
    void prepare(Activity activity, boolean noTemplatesGen) {
        ActivityManager am = (ActivityManager)
                activity.getSystemService(activity.ACTIVITY_SERVICE);
        heapSize = am.getMemoryClass();
        try {
            heapSizeLarge = am.getLargeMemoryClass();
        } catch ( java.lang.NoSuchMethodError e ) {
            heapSizeLarge = 0;
        }
        // A heap under 32 MB with no large memory class marks the device as small and turns on
        // oldStyleUndo.
        if (heapSizeLarge == 0 && heapSize < 32) {
            smallHeap = true;
            oldStyleUndo = true;

        } else {
            smallHeap = false;
        }

        if ( heapSizeLarge == 0 ) {
            projectPreviewSize = 160;      // Old devices.
        } else {
            projectPreviewSize = 320;
        }

        // The preference decides oldStyleUndo in the end, replacing the value the heap check set.
        oldStyleUndo = Prefs.oldStyleUndo(activity);
        createTemplateIcons(activity, noTemplatesGen);
    }

    /**
     * Copies the asset into the Samples folder first, so decodeFile can read EXIF from a real path
     * and initialFileName names a file that exists; patchBaba compares against this same path.
     * Returns false when the copy or the decode fails.
     */
    public boolean loadImageFromAssets(Activity activity, String fileName ) {
        // Copy sample image to storage.

        String deformationsPath = Utils.getStorageDir(activity) + "/" + DeformerDoc.MAIN_FOLDER_NAME;
        String samplesPath = deformationsPath + "/Samples/";
        File samplesRoot = new File(samplesPath);
        samplesRoot.mkdirs();
        String assetFileSrc = samplesPath + fileName;

        try (InputStream in = activity.getAssets().open("samples/" + fileName);
             OutputStream out = new FileOutputStream(assetFileSrc)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            return false;
        }

        // A new image is always rebuilt through scaleBitmap, so fromFile is cleared and the
        // derived bitmaps are dropped.
        fromFile = false;

        initialFileName = assetFileSrc;
        initialImage = decodeFile( assetFileSrc);

        if ( initialImage != null ) {
            imageWidthInitial = initialImage.getWidth();
            imageHeightInitial = initialImage.getHeight();
        }

        scaledBitmap = null;
        curBitmap = null;

        if ( initialImage == null ) {
            return false;
        }

        return true;
    }


    /**
     * Decodes a file through decodeFile, which applies EXIF rotation and the heap-based size
     * limit; returns false when decoding fails.
     */
    public boolean loadImage( String name ) {
        fromFile = false;

        initialFileName = name;
        initialImage = decodeFile( name );

        if ( initialImage != null ) {
            imageWidthInitial = initialImage.getWidth();
            imageHeightInitial = initialImage.getHeight();
        }

        scaledBitmap = null;
        curBitmap = null;

        // Unlike the other loaders, this one also drops the brush overlay.
        drawBitmap = null;

        if ( initialImage == null ) {
            return false;
        }

        return true;
    }


    /**
     * Decodes a resource directly, without EXIF rotation or the size limit; initialFileName is
     * cleared because there is no path to save.
     */
    public boolean loadImage( Activity context, int resId ) {
        fromFile = false;

        initialFileName = "";

        initialImage = BitmapFactory.decodeResource(context.getResources(), resId);

        if ( initialImage != null ) {
            imageWidthInitial = initialImage.getWidth();
            imageHeightInitial = initialImage.getHeight();
        }

        scaledBitmap = null;
        curBitmap = null;

        if ( initialImage == null ) {
            return false;
        }

        return true;
    }

    /**
     * Returns an RGB_565 bitmap, turned upright by its EXIF orientation and shrunk to fit a pixel
     * budget that grows with heapSize, or null on failure. Images within the budget are decoded
     * whole. Larger ones are subsampled by a power of two, then copied through a scale that
     * shrinks by 0.8 after each out-of-memory error.
     */
    Bitmap decodeFile( String fileName ) {
        Bitmap out = null;

        if ( heapSize == 0 ) {
            return null;
        }

        float rotate = 0.f;
        // EXIF errors are ignored, and the image is then treated as upright.
        try {
            ExifInterface exif = new ExifInterface(fileName);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Mirrored orientations are left as decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }

        } catch(Exception e) {
        } catch(OutOfMemoryError e) {
        }

        // Pixel budget proportional to the heap: heapSize 64 gives 2560*1920 = 4,915,200 pixels,
        // and heapSize 32 gives 2,457,600.
        int MaxResolution = 2560 * 1920 * heapSize / 64;
        BitmapFactory.Options options10 = new BitmapFactory.Options();
        // Reading bounds only fills outWidth and outHeight without allocating pixels; the same
        // options object is reused for the subsampled decode.
        options10.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options10);
        int w = options10.outWidth;
        int h = options10.outHeight;

        options10.inJustDecodeBounds = false;

        if (w * h <= MaxResolution) {
            try {
                out = BitmapFactory.decodeFile(fileName);

                // RGB_565 halves memory compared with ARGB_8888 and matches the config that every
                // other bitmap here is converted to.
                if ( out != null &&  out.getConfig() != Bitmap.Config.RGB_565) {
                    Bitmap out1 = out.copy(Bitmap.Config.RGB_565, true);
                    out.recycle();
                    out = out1;
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                return null;
            } catch (Exception e) {
                return null;
            }

            if ( out == null ) {
                return null;
            }

            // Rotation happens after the config change; if it fails, the unrotated bitmap is
            // returned.
            if ( rotate != 0.f ) {
                try {
                    Matrix mtx = new Matrix();
                    mtx.postRotate(rotate, 0, 0); // Rotate around point

                    Bitmap out1 = Bitmap.createBitmap(out, 0, 0, out.getWidth(),
                            out.getHeight(), mtx, true);
                    out.recycle();
                    out = out1;
                } catch ( Exception e ) {
                } catch ( OutOfMemoryError e ) {
                }
            }

            // Two collections around runFinalization release the bitmaps just recycled before the
            // caller allocates more.
            System.gc();
            System.runFinalization();
            System.gc();

            return out;
        }

        // Linear shrink factor that meets the budget. Example: 4000x3000 is 12,000,000 pixels;
        // with a budget of 4,915,200 the ratio is 0.4096, and its square root is 0.64.
        double stepSizeD = Math.sqrt((double) MaxResolution / (double) (w * h));

        // Power-of-two sample size that brings the image under the limit.
        int stepSize;
        // Smallest power of two whose reciprocal is within that factor. Continuing the example,
        // 1/1 = 1.0 is above 0.64 but 1/2 = 0.5 is not, so stepSize is 2 and the decode comes out
        // at 2000x1500. If no step matches, the loop ends at 16.
        for (stepSize = 1; stepSize < 16; stepSize *= 2) {
            if (1.0f / stepSize <= stepSizeD) break;
        }

        boolean DecodeOk = false;
        Bitmap out1 = null;

        // A decode that runs out of memory retries with stepSize one larger; past 16 the method
        // gives up and returns null.
        while (!DecodeOk) {
            try {
                options10.inSampleSize = stepSize;

                if (stepSize == 1) {
                    out1 = BitmapFactory.decodeFile(fileName);
                } else {
                    out1 = BitmapFactory.decodeFile(fileName, options10);
                }
                DecodeOk = true;
            } catch (OutOfMemoryError outOfMemoryError) {
                stepSize++;
            }

            if (stepSize > 16) {
                return null;
            }
        }

        if (out1 == null) {
            return null;
        }

        // Scale.
        int nw = out1.getWidth();
        int nh = out1.getHeight();

        double sizeMul = 1.0;

        DecodeOk = false;
        Matrix matrix = new Matrix();

        int counter = 0;
        out = null;
        // The first pass copies at full size. Each out-of-memory error collects garbage and
        // shrinks the scale by 0.8, giving factors 1.0, 0.8, 0.64, 0.512, 0.4096 and 0.32768
        // before the method gives up with null.
        while (!DecodeOk && counter < 6) {
            matrix.reset();
            matrix.postScale((float) sizeMul, (float) sizeMul);

            try {
                out = Bitmap.createBitmap(out1, 0, 0, nw, nh, matrix, true);
                DecodeOk = true;
            } catch (OutOfMemoryError outOfMemoryError) {
                System.gc();
                System.runFinalization();
                System.gc();
                sizeMul *= 0.8;
                counter++;
            }
        }

        // createBitmap can hand back its source unchanged, so the source is recycled only when a
        // new bitmap came back.
        if ( out1 != out )
            out1.recycle();

        out1 = null;

        if ( out == null ) {
            return null;
        }

        if ( out.getConfig() != Bitmap.Config.RGB_565) {
            try {
                out1 = out.copy(Bitmap.Config.RGB_565, true);
                out.recycle();
                out = out1;
            } catch (OutOfMemoryError outOfMemoryError) {
                return null;
            }
            out1 = null;
        }

        if ( rotate != 0.f ) {
            try {
                Matrix mtx = new Matrix();
                mtx.postRotate(rotate, 0, 0); // Rotate around point

                out1 = Bitmap.createBitmap(out, 0, 0, out.getWidth(),
                        out.getHeight(), mtx, true);
                out.recycle();
                out = out1;
            } catch ( Exception e ) {
            } catch ( OutOfMemoryError e ) {
            }
        }

        System.gc();
        System.runFinalization();
        System.gc();

        return out;
    }

    /**
     * Builds scaledBitmap and curBitmap at a size that fits the screen, allocates repers to match
     * and resets undo. With fromFile set it only clears modified and returns, keeping the loaded
     * project. It also returns without change when scaledBitmap already has the target crop size,
     * and it leaves state as it was when the scaled copy cannot be made.
     */
    public void scaleBitmap(Activity activity, int screenWidth, int screenHeight, boolean realocation, boolean createFaceProcess) {
        if ( initialImage == null ) {
            return;
        }
        if ( initialImage.isRecycled() ) {
            return;
        }

        // Screen sizes below 400 are raised to 400, so the working image is never fitted into a
        // smaller box.
        if ( screenHeight < 400 ) {
            screenHeight = 400;
        }
        if ( screenWidth < 400 ) {
        	screenWidth = 400;
        }
        
        modified = false;
        if ( fromFile ) {
            return;
        }

        int initialWidth = initialImage.getWidth();
        int initialHeight = initialImage.getHeight();
        int imageWidthCut = initialWidth;
        int imageHeightCut = initialHeight;

        // Optional centred crop to 3:4 portrait or 4:3 landscape. Example: 4000x2000 is landscape,
        // so mul1 = 3 and mul2 = 4; since 12000 > 8000, the width becomes 2000*4/3 = 2666. A
        // 1500x2500 portrait keeps its width and gets a height of 1500*4/3 = 2000.
        if ( Prefs.getScaleTo3_4(activity) ) {
            int iw = imageWidthCut;
            int ih = imageHeightCut;

            int mul1 = 4, mul2 = 3;
            if ( iw >= ih ) {
                mul1 = 3;
                mul2 = 4;
            }
            if ( iw * mul1 > ih * mul2 ) {
                iw = ih * mul2 / mul1;
            } else {
                ih = iw * mul1 / mul2;
            }

            imageWidthCut = iw;
            imageHeightCut = ih;
        }

        if ( scaledBitmap != null && !scaledBitmap.isRecycled() ) {
            if ( imageWidthCut == scaledBitmap.getWidth() && imageHeightCut == scaledBitmap.getHeight() ) {
                return;
            }
        }

        float scale;
        // Compares aspect ratios by cross-multiplying and fits the limiting side. Example: a
        // 2666x2000 crop on a 1080x1920 screen gives 5,118,720 > 2,160,000, so scale = 1080/2666
        // and the width becomes 1080.
        if ( imageWidthCut * screenHeight > imageHeightCut * screenWidth ) {
            scale = (float) screenWidth / (float) imageWidthCut;
        } else {
            scale = (float) screenHeight / (float) imageHeightCut;
        }

        int scaleX = (int) (scale * imageWidthCut);
        // The width is forced even, so 1081 becomes 1080, and the scale is recomputed from it so
        // that both sides shrink by the same factor.
        if ( scaleX % 2 != 0 ) {
            scaleX--;
        }
        float sm = (float)scaleX / (float)imageWidthCut;
        Matrix matrix = new Matrix();
        matrix.postScale(sm, sm);

        try {                    
        	scaledBitmap = Bitmap.createBitmap(initialImage, 
        			(initialWidth - imageWidthCut) / 2, 
        			(initialHeight - imageHeightCut) / 2, 
        			imageWidthCut, imageHeightCut, matrix, true); // Centered cut, scaled to an even width.
            
            imageWidth = scaledBitmap.getWidth();
            imageHeight = scaledBitmap.getHeight();

            // Undo history belongs to the old size, so it is cleared along with the reallocation.
            allocRepers( realocation );

            numUpdateBU = 0;
            canUndo = false;
            canRedo = false;

            if ( viewHolder != null ) {
                viewHolder.updateUndoRedo();
            }

        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {
            return;
        }

        // createBitmap may return its source, so initialImage is recycled only when scaledBitmap
        // is a different object; either way the reference is dropped.
        if ( initialImage != scaledBitmap ) {
            initialImage.recycle();
        }
        
        initialImage = null;

        if ( scaledBitmap.getConfig() != Bitmap.Config.RGB_565) {
            Bitmap out = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
            scaledBitmap.recycle();
            scaledBitmap = out;
            out = null;
        }

        // curBitmap starts as an undeformed copy; the face process is built from scaledBitmap only
        // when that copy exists and the caller asks for it.
        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);

        if ( curBitmap != null ) {
            if ( createFaceProcess ) {
                 faceProcess = new FaceProcess(activity, scaledBitmap);
            }
        }
    }

    /**
     * Attaching a view also clears the stop flag, so exports can run again.
     */
    void setViewHolder( ViewHolder holder ) {
        viewHolder = holder;
        stopThreadsSignaled = false;
    }

    /**
     * Starts a two-finger stroke of a non-timed tool. Clearing the queue keeps moves from the
     * previous gesture away from the new tool state. updateBU snapshots repers before the stroke,
     * so undo returns to the state before it. tool[1] is set up only when it exists and the second
     * finger is on the image.
     */
    private synchronized void initNotTimedTool(Point ptPossition, Point ptPossition2) {
        mouseEvents.clear();

        tool[0].initTool(ptPossition.x, ptPossition.y, imageWidth, imageHeight);
        tool_rep = tool[0].allocWorkRep();
        if ( tool[1] != null && ptPossition2 != null ) {
            tool[1].initTool(ptPossition2.x, ptPossition2.y, imageWidth, imageHeight);
        }

        updateBU();
    }

    /**
     * Moves the timed tool's point to the finger, or to the midpoint of two fingers; if either
     * finger is off the image, toolPoint stays where it was.
     */
    private synchronized void processTimedMove( MotionEvent event ) {
        Point ptPossition1 = getImagePoint(new PointF(event.getX(0), event.getY(0)));
        if (ptPossition1 == null ) {
            return;
        }

        if ( event.getPointerCount() > 1 ) {
            Point ptPossition2 = getImagePoint(new PointF(event.getX(1), event.getY(1)));
            if ( ptPossition2 == null ) {
                return;
            }
            toolPoint.x = (ptPossition1.x + ptPossition2.x) / 2;
            toolPoint.y = (ptPossition1.y + ptPossition2.y) / 2;
        } else {
            toolPoint.x = ptPossition1.x;
            toolPoint.y = ptPossition1.y;
        }
    }

    /**
     * Single-finger form of the stroke start above.
     */
    private synchronized void initNotTimedTool(Point ptPossition1) {
        mouseEvents.clear();
        tool[0].initTool(ptPossition1.x, ptPossition1.y, imageWidth, imageHeight);
        tool_rep = tool[0].allocWorkRep();
        updateBU();
    }

    /**
     * The timer starts before updateBU, but processToolTimer needs the monitor this method holds,
     * so the first tick waits until the snapshot is taken.
     */
    private synchronized void initTimedTool(Point ptPossition1) {
        mouseEvents.clear();

        tool[0].initTool(ptPossition1.x, ptPossition1.y, imageWidth, imageHeight);

        tool_rep = tool[0].allocWorkRep();
        startToolTimer();

        modified = true;
        updateBU();
    }

    /**
     * Distance in screen pixels between the first two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // On UI thread.
    public boolean ProcessMouseEvent(MotionEvent event) {
        if ( onPlay ) {
            return false;
        }

        Point ptPossition = getImagePoint(new PointF(event.getX(), (int) event.getY()));
        Point ptPossition2 = null;

        // ACTION_UP is let through even off the image, so the tool timer still stops and the tool
        // is still terminated.
        if ( ptPossition == null && MotionEvent.ACTION_UP != (event.getAction() & MotionEvent.ACTION_MASK ) ) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Every new stroke first stops a running tool timer. When the strength is below
                // full, it is baked into repers, so the stroke works on what is shown.
                stopToolTimer();
                if ( power != 64 ) {
                    applyPower();
                }

                if ( tool[0].timed() ) {
                    toolPoint = ptPossition;
                    initTimedTool(ptPossition);
                } else {
                    initNotTimedTool(ptPossition);
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                stopToolTimer();
                // A pinch shorter than 10 pixels is not treated as zoom, which keeps the ratio in
                // ACTION_MOVE away from tiny divisors.
                if ( zoomPower ) {
                    oldPower = power;
                    oldDist = spacing(event);
                    if ( oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                } else {
                    if ( power != 64 ) {
                        applyPower();
                    }

                    ptPossition2 = getImagePoint(new PointF(event.getX(1), event.getY(1)));

                    // A timed tool works at the two fingers' midpoint, or at the first finger
                    // alone when the second is off the image.
                    if ( tool[0].timed() ) {
                        if ( ptPossition != null ) {
                            if (ptPossition2 != null) {
                                toolPoint.x = (ptPossition.x + ptPossition2.x) / 2;
                                toolPoint.y = (ptPossition.y + ptPossition2.y) / 2;
                            } else {
                                toolPoint.x = ptPossition.x;
                                toolPoint.y = ptPossition.y;
                            }
                            initTimedTool(toolPoint);
                        }
                    } else {
                        initNotTimedTool(ptPossition, ptPossition2);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                // Only tool[0] is terminated here.
                if ( tool[0].timed() ) {
                    stopToolTimer();
                }
                tool[0].terminateTool();
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends a pinch; otherwise the event is accepted and
                // nothing changes.
                if ( zoomPower ) {
                    mode = NONE;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if ( mode == ZOOM ) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // Pinching in scales power down in proportion, and spreading moves it
                        // toward 64. Example from oldPower 40: half the distance gives 20, 1.5
                        // times the distance gives 40 + 0.5*24 = 52, and twice the distance or
                        // more gives 64.
                        float scale = (newDist / oldDist);
                        if (scale < 1f) {
                            power = (int) ( oldPower * scale + 0.5f );
                        } else {
                            scale = scale - 1;
                            power = (int) (oldPower + scale * ( 64 - oldPower ));
                        }
                          
                        if ( power > 64 ) {
                            power = 64;
                        }

                        // The whole image is rendered at the new power, with interpolation.
                        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);

                        if ( viewHolder != null ) {
                            viewHolder.updateImage();
                        }
                    }

                } else {
                    // Timed tools only move toolPoint, since the timer applies them; other tools
                    // queue the move for the worker.
                    if ( tool[0].timed() ) {
                        processTimedMove(event);
                    } else {
                        AddMouseEvent( event );
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Maps a view point to an image pixel through viewHolder.viewToImage. The cast truncates
     * toward zero, so -0.5 becomes 0 and still counts as inside. Returns null without a view,
     * without a live scaledBitmap, or for a point outside 0..width-1 and 0..height-1.
     */
    private Point getImagePoint(PointF ptPossition) {
        if ( viewHolder == null ) {
            return null;
        }

        if ( scaledBitmap == null || scaledBitmap.isRecycled() ) {
            return null;
        }

        int width = scaledBitmap.getWidth();
        int height = scaledBitmap.getHeight();

        PointF ptFloat = viewHolder.viewToImage(ptPossition);
        Point pt = new Point((int) ptFloat.x, (int) ptFloat.y);

        if ( pt.x < 0 || pt.x >= width ) {
            return null;
        }

        if ( pt.y < 0 || pt.y >= height ) {
            return null;
        }

        return pt;
    }

    /**
     * Starts a ToolTimerTask for this document on a new Timer with no initial delay; onWork keeps
     * a second call from starting another one.
     */
    protected void startToolTimer() {
        if ( onWork ) return;
        onWork = true;
        toolTimerTask = new ToolTimerTask(this);
        timer = new Timer();
        // Runs every 100 ms.
        timer.schedule(toolTimerTask, 0, 100);
    }

    /**
     * Cancelling the whole Timer stops the ticks from recurring; the timer field is shared with
     * play mode.
     */
    protected void stopToolTimer() {
        if ( !onWork ) return;
        onWork = false;
        if ( timer != null ) {
            timer.cancel();
        }
    }

    // On timer.
    public synchronized void processToolTimer() {
        applyTool(toolPoint.x, toolPoint.y, 0);
        calcImageRect(tool[0].getToolRect(toolPoint.x, toolPoint.y), 64, true);
        redrawImage();
    }

    // On UI thread.
    private void applyPower() {
        if ( repers == null ) {
            return;
        }

        int l = repers.length;
        for ( int n = 0; n < l; n++ ) {
            repers[n] = repers[n] * power / 64;
        }

        power = 64;

        if ( viewHolder != null ) {
            viewHolder.updatePower( 64 );
        }
    }

    private void redrawImage() {
        if ( viewHolder != null ) {
            viewHolder.updateImage();
        }
    }

    /**
     * Snapshots repers before a change: the strength is baked in first, redo is cleared and the
     * undo depth is counted. If undo left repers pointing at a backup slot, that array is promoted
     * to index 0. The displaced array then fills the slot repers came from (index 1, otherwise
     * index 2), so three arrays stay in use. The copy into index 1 is skipped when that array is
     * absent, as under oldStyleUndo.
     */
    private void updateBU() {
        if ( repers == null ) {
            return;
        }

        applyPower();

        canUndo = true;
        canRedo = false;

        numUpdateBU++;

        int l = repers.length;

        if ( repersBU[0] != repers ) {
            if ( repers == repersBU[1] ) {
                repersBU[1] = repersBU[0];
            } else {
                repersBU[2] = repersBU[0];
            }
            repersBU[0] = repers;
        }

        if ( repersBU[1] != null && repers != null ) {
            System.arraycopy(repers, 0, repersBU[1], 0, l);
        }

        if ( viewHolder != null ) {
            viewHolder.updateUndoRedo();
        }
    }

    /**
     * Applies one tool step at (x, y). The tool writes into tool_rep, a square grid of gridSize by
     * gridSize points with two ints each, where rows are gridSize*2 ints apart. Gaps are filled by
     * averaging, and the grid is copied into repers at the tool rectangle, clipped to the image. A
     * tool exception leaves repers untouched.
     */
    protected synchronized void applyTool(int x, int y, int toolNum) {
        if ( tool_rep == null ) return;
        if ( repers == null ) return;

        tool[toolNum].initTool(x, y, imageWidth, imageHeight);
        Rect rc = tool[toolNum].getToolRect(x, y);

        // gridSize is always odd: a 41-pixel-wide rectangle gives a half of 20 and a gridSize of
        // 41.
        int gridSizeHalf = rc.width() / 2;
        int imageWidthCut = imageWidth - 1;
        int imageHeightCut = imageHeight - 1;
        int gridSize = gridSizeHalf * 2 + 1;

        // The scratch grid is cleared on each call, so entries the tool does not set are zero.
        int l = tool_rep.length;
        for (int i = 0; i < l; i++) {
            tool_rep[i] = 0;
        }

        try {
            tool[toolNum].apply( repers, tool_rep, x, y );
        } catch ( Exception e ) {
            return;
        }

        // Fills the odd columns of even rows from their left and right neighbours. With gridSize
        // 41, rows 0, 2, ..., 40 are visited; z starts at point 1, and n moves 4 ints (two points)
        // at a time, covering points 1, 3, ..., 39.
        int z = 2;

        for ( int i = 0; i < gridSize; i += 2) {
            int n = z;
            for ( int j = 1; j < gridSize; j+=2 ) {
                int x1 = tool_rep[n - 2];
                int y1 = tool_rep[n - 1];
                int x2 = tool_rep[n + 2];
                int y2 = tool_rep[n + 3];

                tool_rep[n + 0] = (x1 + x2) / 2;
                tool_rep[n + 1] = (y1 + y2) / 2;

                n += 4;
            }
            z += gridSize * 2 * 2;
        }

        // Then fills every point of the odd rows 1, 3, ..., 39 from the rows directly above and
        // below, which the first pass completed.
        z = gridSize * 2;

        for ( int i = 1; i < gridSize; i += 2) {
            int n = z;
            for ( int j = 0; j < gridSize; j++ ) {
                int x1 = tool_rep[n - gridSize * 2 + 0];
                int y1 = tool_rep[n - gridSize * 2 + 1];
                int x2 = tool_rep[n + gridSize * 2 + 0];
                int y2 = tool_rep[n + gridSize * 2 + 1];

                tool_rep[n + 0] = (x1 + x2) / 2;
                tool_rep[n + 1] = (y1 + y2) / 2;

                n += 2;
            }
            z += gridSize * 2 * 2;
        }

        // Recopy.
        int n = rc.top * imageWidth + rc.left;
        z = 0;

        int outWidth = 0;
        // Horizontal clipping. A rectangle starting left of the image skips -rc.left grid columns:
        // with rc.left -10 and gridSize 41, tool columns 10..38 go to image columns 0..28. On the
        // right, with imageWidth 1080 and rc.right 1090, the width shrinks by 11 to 28. A
        // rectangle whose right edge is at or left of 0 copies nothing.
        if ( rc.right > 0 ) {
            if ( rc.left < 0 ) {
                z = -rc.left;
                n =  rc.top * imageWidth;       // -rc.left filled with tools buffer.
                outWidth = gridSize - 2 - z;
            } else {
                if ( rc.right >= imageWidthCut ) {
                    outWidth = gridSize - 2 - (rc.right - imageWidthCut);
                } else {
                    outWidth = gridSize - 2;
                }
            }
        }

        if ( outWidth > 0 ) {
            // Copies at most gridSize-2 columns, for rows rc.top to rc.bottom-3, skipping rows
            // outside 0..imageHeight-2.
            for ( int j = rc.top; j < rc.bottom - 2; j++ ) {
                if ( j >= 0 && j < imageHeightCut ) {
                    System.arraycopy( tool_rep, z * 2, repers, n * 2, outWidth * 2 );
                }
                n += imageWidth;
                z += gridSize;
            }
        }
    }

    /**
     * Synchronized so that rendering never reads repers while a tool is writing it. The
     * interpolating variant serves final images, and the plain one serves quick previews such as
     * play mode and the power slider.
     */
    protected synchronized void calcImageRect( Rect rc, int power, boolean enableInterpolate ) {
        if ( repers == null ) return;

        if ( enableInterpolate ) {
            calcImageRectInterpolate(rc, power);
        } else {
            calcImageRectNoInterpolate(rc, power);
        }
    }

    /**
     * Renders a rectangle of curBitmap from scaledBitmap and repers at the given strength. An
     * ExceptionInInitializerError from the native helper class is logged, and the region is left
     * as it was.
     */
    protected void calcImageRectNoInterpolate(Rect rc, int power) {
        try {
            com.zenvetec.deformer.DeformerDoc.calcImgRectNoInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, power);
        } catch (ExceptionInInitializerError e) {
            Log.d("ERROR", "calcImageRectNoInterpolate: " + e.getLocalizedMessage() );
        }
    }

    protected void calcImageRectInterpolate(Rect rc, int power) {
        try {
            com.zenvetec.deformer.DeformerDoc.calcImgRectInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, power);
        } catch (ExceptionInInitializerError e) {
            Log.d("ERROR", "calcImageRectNoInterpolate: " + e.getLocalizedMessage() );
        }
    }

    /**
     * Maps the size preset 0, 1 or 2 to the tool radius in percent of the shorter image side.
     * Other values fall back to 12.
     */
    int realToolSize( int toolSize ) {
        int rval = 12;

        switch ( toolSize ) {
            case 0: rval = 6; break;
            case 1: rval = 12; break;
            case 2: rval = 25; break;
        }
        return rval;
    }

    /**
     * Tool indices 0 to 6 are move, zoom in, zoom out, rotate with direction -1, rotate with
     * direction 1, explosion and the undo brush. An index outside that range leaves tool[0] as it
     * was.
     */
    public void setSelectedTool(int toolIndex, int toolSize, int strength) {
        this.toolIndex = toolIndex;
        
        // Cleared first, so only the move tool ends up with a second-finger copy.
        tool[1] = null;
        toolSize = realToolSize( toolSize );

        switch ( toolIndex ) {
            case 0: tool[0] = new ToolMove(toolSize, 1, strength);
                tool[1] = new ToolMove(toolSize, 1, strength);
                break;
            case 1: tool[0] = new ToolZoomIn(toolSize, 1, strength); break;
            case 2: tool[0] = new ToolZoomOut(toolSize, 1, strength); break;
            case 3: tool[0] = new ToolRotate(toolSize, -1, strength); break;
            case 4: tool[0] = new ToolRotate(toolSize, 1, strength); break;
            case 5: tool[0] = new ToolExplosion( toolSize, 1, strength ); break;
            case 6: tool[0] = new ToolUndo( toolSize, 1, strength ); break;
        }
    }
    
    /**
     * A Java thread cannot be started twice, so a finished worker is replaced by a new one; a
     * worker that is still running or waiting just has its stop flag cleared.
     */
    public synchronized void resume() {
        stopThreadsSignaled = false;

        if ( mouseThread != null ) {
            mouseThread.stopMouseThread = false;
        }
        Thread.State state = mouseThread.getState();
        switch (state) {

            case NEW:
                mouseThread.start();
                break;

            case TERMINATED:
                if ( mouseThread != null ) {
                    mouseThread.stopMouseThread = false;
                }
                mouseThread = new ProcessMouseThread();
                mouseThread.start();
                break;
        }
    }
    
    /**
     * Asks the worker to stop and, if it is blocked in getMouseEvent, wakes it so that the null
     * return lets it leave run. Play mode is stopped too.
     */
    public synchronized void pause() {
        stopThreadsSignaled = true;

        if ( mouseThread != null ) {
            mouseThread.stopMouseThread = true;

            // notify is legal here because pause holds the document's monitor, the one
            // getMouseEvent waits on.
            if ( mouseThread.getState() == Thread.State.WAITING ) {
                notify();
            }
        }
        stopPlay();
    }

    /**
     * Returns the projects folder, creating it and its parents when missing.
     */
    public String getDeformationsPath( Context context ) {
        String mainFolderName = Utils.getStorageDir(context).toString();
        File folder = new File(mainFolderName + "/" + MAIN_FOLDER_NAME + PROJECTS_FOLDER_NAME );
        folder.mkdirs();
        return folder.toString();
    }

    /**
     * Finds the first free project name: Deformation.dfm2, then Deformation 1.dfm2, Deformation
     * 2.dfm2 and so on, counting up until a name does not exist.
     */
    private String getDeformationPath( Context context ) {
        String path0 = getDeformationsPath(context);
        String deformationsZeroFile = getDeformationsPath(context) + "/Deformation" + FTYPE;
        String deformationNum = "Deformation";

        File deformationsZero = new File(deformationsZeroFile);
        if (deformationsZero.exists()) {
            int n = 1;
            String deformationFile = null;
            do {
                deformationNum = "Deformation " + Integer.toString(n);
                deformationFile = path0 + "/" + deformationNum + FTYPE;
                File deformations = new File(deformationFile);
                if (deformations.exists()) {
                    n++;
                } else {
                    break;
                }
            } while (true);
        }

        return path0 + "/" + deformationNum + FTYPE;
    }

    /**
     * On success the document counts as saved; on failure a long toast shows the cantsdcard
     * string.
     */
    public boolean saveDeformation(Context context) {
        if ( writeToFile( getDeformationPath(context) ) ) {
            modified = false;
            return true;
        }
        Toast.makeText(context, context.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Old-style undo lowers the strength by 8 and re-renders: from 64 it takes 8 steps to reach 0,
     * where undo is disabled.
     */
    private void undoOld() {
        if (power > 0) {
            power -= 8;
            if (power < 0) 
                power = 0;

            if (power == 0) 
                canUndo = false;
            
            canRedo = true;
            calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);
            
            if (viewHolder != null) {
                viewHolder.updateImage();
                viewHolder.updateUndoRedo();
            }
        }
    }
    
    /**
     * Raises the strength by 8 up to 64, where redo is disabled.
     */
    private void redoOld() {
        if (power < 64) {
            power += 8;
            if ( power > 64 ) power = 64;
            if ( power == 64 ) canRedo = false;
            canUndo = true;

            calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);
            if (viewHolder != null) {
                viewHolder.updateImage();
                viewHolder.updateUndoRedo();
            }
        }
    }
    
    /**
     * With undo buffers, the first undo swaps repers from the working array to the snapshot in
     * index 1. A second undo moves to index 2, which is zeroed first, so it shows the undeformed
     * image and disables further undo.
     */
    public void undo() {
        if (oldStyleUndo) {
            undoOld();
            return;
        }

        if (repers == null) 
            return;
        
        if (repersBU[1] == null) 
            return;
        
        if (repers == repersBU[0] && repersBU[1] != null) {
            repers = repersBU[1];
        } else if ( repers == repersBU[1] && repersBU[2] != null) {
            repers = repersBU[2];
            int l = repersBU[2].length;

            for (int i = 0; i < l; i++) 
                repersBU[2][i] = 0;
            
            canUndo = false;

        } else {
            return;
        }

        canRedo = true;
        // Each undo consumes one snapshot; when none remain, undo is disabled even if another
        // buffer exists.
        numUpdateBU--;
        if (numUpdateBU <= 0) {
            canUndo = false;
        }
        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);
        if (viewHolder != null) {
            viewHolder.updateImage();
            viewHolder.updateUndoRedo();
        }
    }
    
    /**
     * Reverses undo, from index 2 back to the snapshot and from the snapshot back to the working
     * array. When repers is already the working array, there is nothing to redo and the flag is
     * cleared.
     */
    public void redo() {
        if (oldStyleUndo) {
            redoOld();
            return;
        }
        
        if (repers == null) {
            return;
        }
        if (repersBU[1] == null) {
            return;
        }
        if (repers == repersBU[0] ) {
            canRedo = false;
            if (viewHolder != null) {
                viewHolder.updateImage();
                viewHolder.updateUndoRedo();
            }
            return;
        }
        if (repers == repersBU[1] && repersBU[0] != null) {
            repers = repersBU[0];
            canRedo = false;
            
        } else if (repers == repersBU[2] && repersBU[1] != null) {
            repers = repersBU[1];
        }
        
        canUndo = true;
        numUpdateBU++;
        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);
        if (viewHolder != null) {
            viewHolder.updateImage();
            viewHolder.updateUndoRedo();
        }
    }
    
    /**
     * Applies a face template from a mask file to the faces faceProcess found. isDeformed is read
     * before the change: an already deformed image gets the result at once, and an undeformed one
     * gets it through animateTool's strength ramp.
     */
    public void presetFile(Activity activity, String fileName, boolean saveUndo, boolean animate) {
    	boolean isDeformed = isDeformed();
        if (saveUndo) {
            updateBU();
        }
        
        FileFaceTool faceTool = new FileFaceTool(activity, fileName);
        // faceProcess.process writes into repers and returns the rectangle that changed, which is
        // all that needs rendering.
        Rect rc = faceProcess.process(repers, imageWidth, imageHeight, faceTool);
        modified = true;
        
        if (animate) {
        	animateTool(rc, isDeformed);
        } else {
            calcImageRect(rc, 64, true);
            if (viewHolder != null) {
                viewHolder.updateUndoRedo();
                viewHolder.updateImage();
            }
        }
        
    }

    /**
     * Same flow as presetFile, with the built-in nose tool.
     */
    public void presetNose(boolean saveUndo, boolean animate) {
    	boolean isDeformed = isDeformed();
        if (saveUndo) {
            updateBU();
        }
        
        BigNoseTool bigNoseTool = new BigNoseTool();

	    Rect rc = faceProcess.process(repers, imageWidth, imageHeight, bigNoseTool);
        modified = true;
        
        if (animate) {
        	animateTool(rc, isDeformed);
        } else {
            calcImageRect(rc, 64, true);
            if (viewHolder != null) {
                viewHolder.updateUndoRedo();
                viewHolder.updateImage();
            }
        }
    }

    /**
     * Same flow as presetFile, with the built-in eyes tool.
     */
    public void presetEyes(boolean saveUndo, boolean animate) {
    	boolean isDeformed = isDeformed();
        if (saveUndo) {
            updateBU();
        }
        
        BigEyesTool bigEyesTool = new BigEyesTool();
        Rect rc = faceProcess.process(repers, imageWidth, imageHeight, bigEyesTool);
        modified = true;

        if (animate) {
        	animateTool(rc, isDeformed);
        } else {
            calcImageRect(rc, 64, true);
            if (viewHolder != null) {
                viewHolder.updateUndoRedo();
                viewHolder.updateImage();
            }
        }
    }

    /**
     * Same flow as presetFile, with the built-in smile tool.
     */
    public void presetSmile(boolean saveUndo, boolean animate) {
    	boolean isDeformed = isDeformed();
        if (saveUndo) {
            updateBU();
        }
        
        SmileTool smileTool = new SmileTool();
        Rect rc = faceProcess.process(repers, imageWidth, imageHeight, smileTool);
        modified = true;
                
        if (animate) {
        	animateTool(rc, isDeformed);
        } else {
            calcImageRect(rc, 64, true);
            if (viewHolder != null) {
                viewHolder.updateUndoRedo();
                viewHolder.updateImage();
            }
        }
    }

    /**
     * Same flow as presetFile, with the built-in chin tool.
     */
    public void presetChin(boolean saveUndo, boolean animate) {
    	boolean isDeformed = isDeformed();
        if (saveUndo) {
            updateBU();
        }
        
        ChinTool chinTool = new ChinTool();
        Rect rc = faceProcess.process(repers, imageWidth, imageHeight, chinTool);
        modified = true;
                        
        if (animate) {
    	    animateTool(rc, isDeformed);
        } else {
            calcImageRect(rc, 64, true);
            if (viewHolder != null) {
                viewHolder.updateUndoRedo();
                viewHolder.updateImage();
            }
        }
    }

    int getNumFaces() {
        return faceProcess != null ? faceProcess.numFaces() : 0;
    }

    /**
     * Writes the project in the order readFromFile reads it, big-endian as ByteBuffer writes by
     * default. The order is the source JPEG at quality 85, the result JPEG at quality 60, then
     * width, height, power, repers length and repers, then the path as a length and UTF-16 chars,
     * then the brush flag with the optional overlay, then face data. Returns false on any
     * exception or out-of-memory error.
     */
    public boolean writeToFile(String fileName) {
        FileOutputStream fos = null;
        try {
            File f = new File(fileName);
            fos = new FileOutputStream(f);

            FileChannel fc = fos.getChannel();
            // Reserves 4 bytes for the block length; the stream and its channel share one
            // position, so compress writes right after them.
            fc.position( 4 );

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);

            // Pointers on two jpegs.
            int bmSize = (int) fc.position();
            int bmSize0 = 0;
            ByteBuffer buffer = ByteBuffer.allocateDirect(4);
            buffer.putInt(bmSize);
            fc.position(0);
            buffer.position(0);
            fc.write(buffer);

            fc.position( 4 + bmSize );
            curBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);

            bmSize0 = (int) fc.position();
            buffer.position(0);
            buffer.putInt( bmSize0 - bmSize );
            fc.position( bmSize );        // Back.
            buffer.position(0);
            fc.write(buffer);
            fc.position( bmSize0 );

            // Width, height, power, repers.
            ByteBuffer buffer1 = ByteBuffer.allocateDirect(4 + repers.length * 4 + 4 * 3 );
            buffer1.putInt( imageWidth );
            buffer1.putInt( imageHeight );
            buffer1.putInt( power );
            buffer1.putInt( repers.length );
            buffer1.asIntBuffer().put( repers );
            buffer1.position(0);
            fc.write(buffer1);

            // initialFileName;
            ByteBuffer buffer2 = ByteBuffer.allocateDirect(4 + initialFileName.length() * 2);
            int fileNameLength = initialFileName.length();
            buffer2.putInt( fileNameLength );

            if ( fileNameLength > 0 ) {
                char c[] = new char[fileNameLength];
                initialFileName.getChars(0, fileNameLength, c, 0);
                for (int n = 0; n < fileNameLength; n++) {
                    buffer2.putChar(c[n]);
                }
            }
            buffer2.position(0);
            fc.write(buffer2);

            // 0 - standard dfm2, 1 - with brush strokes.
            ByteBuffer brushFlagBuffer = ByteBuffer.allocateDirect(4);
            if ( drawBitmap != null ) {
                brushFlagBuffer.putInt(1);
            } else {
                brushFlagBuffer.putInt(0);
            }
            brushFlagBuffer.position(0);
            fc.write(brushFlagBuffer);

            if ( drawBitmap != null ) {
                // Write in order of reading.
                ByteBuffer brushPositionBuffer = ByteBuffer.allocateDirect(8);
                brushPositionBuffer.putInt( (int) drawBitmapPos.x );
                brushPositionBuffer.putInt( (int) drawBitmapPos.y );
                brushPositionBuffer.position(0);
                fc.write(brushPositionBuffer);

                int bmWidth, bmHeight, bmBufSize;

                bmWidth = drawBitmap.getWidth();
                bmHeight = drawBitmap.getHeight();
                bmBufSize = drawBitmap.getByteCount();

                ByteBuffer bmBuffer = ByteBuffer.allocateDirect(4 + 4 + 4 + 4 + bmBufSize);
                bmBuffer.putInt( bmWidth );
                bmBuffer.putInt( bmHeight );
                // Format 1 marks ARGB_8888; every other config is written as 0 and read back as
                // RGB_565.
                int bmFormat = 0;               // RGB_565 by default
                if (drawBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    bmFormat = 1;
                }
                bmBuffer.putInt( bmFormat );
                bmBuffer.putInt( bmBufSize );

                drawBitmap.copyPixelsToBuffer(bmBuffer);

                bmBuffer.position(0);
                fc.write(bmBuffer);
            }

            // Face data goes last; readFromFile reads it with FaceProcess.read after the optional
            // blocks.
            if ( faceProcess != null ) {
                faceProcess.write(fc, imageWidth, imageHeight);
            }

            // force pushes the bytes to storage before closing, and the finally block closes the
            // stream again.
            fc.force(false);
            fc.close();
            fos.flush();
            fos.close();

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError o) {
            return false;
        } finally {
            try {
                if ( fos != null ) fos.close();
            } catch (IOException e) {
            }
        }

        return true;
    }

    /**
     * Recycles and drops every bitmap and array the document owns, then collects garbage;
     * faceProcess, the tools and the sizes are kept.
     */
    void freeAll() {
        if ( initialImage != null && !initialImage.isRecycled() ) {
            initialImage.recycle();
        }
        initialImage = null;

        if ( scaledBitmap != null && !scaledBitmap.isRecycled() ) {
            scaledBitmap.recycle();
        }
        scaledBitmap = null;

        if ( curBitmap != null && !curBitmap.isRecycled() ) {
            curBitmap.recycle();
        }
        curBitmap = null;

        repersBU[0] = null;
        repersBU[1] = null;
        repersBU[2] = null;

        if ( drawBitmap != null ) drawBitmap.recycle();
        drawBitmap = null;

        repers = null;
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * Reads one length-prefixed block at the channel position. If the first two bytes after the
     * prefix are the JPEG start marker, the block is decoded through the stream and the position
     * is set past the block, since decodeStream may read ahead. Otherwise the position goes back
     * to the prefix and null is returned, as it also is on an I/O error.
     */
    static Bitmap readBm(FileInputStream fis, FileChannel fc) {
        try {
            long bmStart = fc.position();

            ByteBuffer buffer = ByteBuffer.allocate(4);
            while (buffer.remaining() > 0) {
                int r = fc.read(buffer);
                if ( r <= 0 ) {
                    throw new IOException();
                }
            }

            buffer.position(0);
            int bmSize = buffer.getInt();
            fc.position( bmStart + 4 );

            // Read bm.
            buffer.position(0);
            while (buffer.remaining() > 0) {
                int r = fc.read(buffer);
                if ( r <= 0 ) {
                    throw new IOException();
                }
            }

            // Check valid.
            byte[] jpgBm = new byte[4];
            buffer.position(0);
            jpgBm[0] = buffer.get();
            jpgBm[1] = buffer.get();
            jpgBm[2] = buffer.get();
            jpgBm[3] = buffer.get();

            if (jpgBm[0] == (byte) 0xFF && jpgBm[1] == (byte) 0xD8) {
                // Set position to bitmap before run
                fc.position( bmStart + 4 );
                // The stream reads at the channel's position, so resetting the channel to the
                // block's first JPEG byte is what points the decoder at the image.
                Bitmap out = BitmapFactory.decodeStream(fis);
                // And set to next data
                fc.position( bmStart + bmSize );
                return out;
            } else {
                // Back.
                fc.position( bmStart );
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Starting from the end of the second JPEG, skips the header, repers and path, then reads the
     * brush overlay and stores its position in point. Returns null when there is no overlay or
     * reading fails.
     */
    static Bitmap readDrawBm(FileInputStream fis, FileChannel fc, long fileSize, PointF point) {
        try {
            // Skip the deformation header and data.
            ByteBuffer buffer1 = ByteBuffer.allocate(16);
            while (buffer1.remaining() > 0) {
                int r = fc.read(buffer1);
                if ( r <= 0 ) {
                    throw new IOException();
                }
            }

            // The repers length sits at offset 12 of the 16-byte header; at 4 bytes per entry, it
            // tells how far to skip.
            int repersLength = buffer1.getInt(12);

            fc.position( fc.position() + repersLength * 4 );

            // A file may end after the repers block, in which case the path and overlay are
            // treated as absent.
            if ( fc.position() < fileSize ) {
                try {
                    // Skip the initial file name.
                    ByteBuffer strLenBuffer = ByteBuffer.allocate(4);
                    while (strLenBuffer.remaining() > 0) {
                        int r = fc.read(strLenBuffer);
                        if ( r <= 0 ) {
                            throw new IOException();
                        }
                    }

                    strLenBuffer.position(0);
                    int strLen = strLenBuffer.getInt();
                    if ( strLen > 0 ) {
                        ByteBuffer strLeadBuffer = ByteBuffer.allocate(strLen * 2);
                        while (strLeadBuffer.remaining() > 0) {
                            int r = fc.read(strLeadBuffer);
                            if ( r <= 0 ) {
                                throw new IOException();
                            }
                        }
                    }

                } catch ( Exception e ) {
                }
            }

            Bitmap drawBitmap = null;

            if (fc.position() < fileSize) {
                ByteBuffer drawFlag = ByteBuffer.allocate(4);
                while (drawFlag.remaining() > 0) {
                    int r = fc.read(drawFlag);
                    if (r <= 0) {
                        throw new IOException();
                    }
                }
                drawFlag.position(0);

                int dFlag = drawFlag.getInt();
                if (dFlag != 0) {
                    // Read brush stroke.
                    // Big endian.
                    ByteBuffer drawPosition = ByteBuffer.allocate(16 + 4 + 4);
                    while (drawPosition.remaining() > 0) {
                        int r = fc.read(drawPosition);
                        if (r <= 0) {
                            throw new IOException();
                        }
                    }
                    drawPosition.position(0);
                    point.x = drawPosition.getInt();
                    point.y = drawPosition.getInt();

                    int bWidth = drawPosition.getInt();
                    int bHeight = drawPosition.getInt();
                    int format = drawPosition.getInt();
                    int bBufSize = drawPosition.getInt();

                    ByteBuffer bmBuffer = ByteBuffer.allocate(bBufSize);

                    while (bmBuffer.remaining() > 0) {
                        int r = fc.read(bmBuffer);
                        if (r <= 0) {
                            throw new IOException();
                        }
                    }
                    bmBuffer.position(0);

                    drawBitmap = Bitmap.createBitmap(bWidth, bHeight,
                            (format == 1) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

                    drawBitmap.copyPixelsFromBuffer( bmBuffer );
                }
            }

            return drawBitmap;

        } catch (Exception e) {
        }
        return null;
    }

    
    /**
     * Reads a project's source and result bitmaps without touching any document. When the file has
     * a brush overlay, it is drawn onto a mutable copy of the result, since a decoded bitmap
     * cannot back a Canvas. Entries may be null when a block is not a JPEG.
     */
    public static boolean readBitmaps(String fileName, Bitmap[] bitmap) {
        FileInputStream fis = null;
        try {
            File f = new File(fileName);
            fis = new FileInputStream(f);
            FileChannel fc = fis.getChannel();
            bitmap[0] = readBm( fis, fc );
            bitmap[1] = readBm( fis, fc );

            PointF point = new PointF();
            Bitmap drawBitmap = readDrawBm( fis, fc, new File(fileName).length(), point );
            if ( drawBitmap != null ) {
                bitmap[1] = bitmap[1].copy( bitmap[1].getConfig(), true );
                Canvas canvas = new Canvas( bitmap[1] );
                canvas.drawBitmap( drawBitmap, point.x, point.y, null );
            }

            fc.close();
            fis.close();

        } catch (Exception e) {
            return false;
        } finally {
            try {
                if ( fis != null ) fis.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Same as readBitmaps, but fitted into projectPreviewSize. freeAll runs first, so this
     * document's own images and arrays are discarded.
     */
    public boolean readThumbsBitmaps(String fileName, Bitmap[] bitmap) {
        FileInputStream fis = null;
        try {
            freeAll();
            File f = new File(fileName);
            fis = new FileInputStream(f);
            FileChannel fc = fis.getChannel();
            Bitmap imageBm = readBm( fis, fc );
            Bitmap curBm = readBm( fis, fc );

            PointF point = new PointF();
            Bitmap drawBitmap = readDrawBm( fis, fc, new File(fileName).length(), point );

            if ( drawBitmap != null ) {
                curBm = curBm.copy( curBm.getConfig(), true );
                Canvas canvas = new Canvas(curBm);
                canvas.drawBitmap( drawBitmap, point.x, point.y, null );
            }

            fc.close();
            fis.close();

            int imageBmWidth = imageBm.getWidth();
            int imageBmHeight = imageBm.getHeight();

            // The longer side is scaled to projectPreviewSize: 1080x1440 with a 320 preview gives
            // a scale of 320/1440, about 0.222, and a 240x320 result. Smaller images are returned
            // unscaled.
            if ( imageBmWidth > projectPreviewSize || imageBmHeight > projectPreviewSize ) {
                if ( imageBmWidth > imageBmHeight ) {
                    float scale = (float) projectPreviewSize / (float) imageBmWidth;
                    Matrix mtx = new Matrix();
                    mtx.postScale( scale, scale );
                    bitmap[0] = Bitmap.createBitmap( imageBm, 0, 0, imageBmWidth, imageBmHeight, mtx, true );
                    bitmap[1] = Bitmap.createBitmap( curBm, 0, 0, imageBmWidth, imageBmHeight, mtx, true );
                } else {
                    float scale = (float) projectPreviewSize / (float) imageBmHeight;
                    Matrix mtx = new Matrix();
                    mtx.postScale( scale, scale );
                    bitmap[0] = Bitmap.createBitmap( imageBm, 0, 0, imageBmWidth, imageBmHeight, mtx, true );
                    bitmap[1] = Bitmap.createBitmap( curBm, 0, 0, imageBmWidth, imageBmHeight, mtx, true );
                }
            } else {
                bitmap[0] = imageBm;
                bitmap[1] = curBm;
            }

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError o) {
            return false;
        } finally {
            try {
                if ( fis != null ) fis.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Loads a project saved by writeToFile into this document, replacing everything through
     * freeAll. The header's width and height become the working size, and the path, brush overlay
     * and face data follow. Returns false on any exception or out-of-memory error.
     */
    public boolean readFromFile(String fileName) {
        FileInputStream fis = null;

        try {
            freeAll();

            File f = new File(fileName);
            fis = new FileInputStream(f);

            FileChannel fc = fis.getChannel();

            initialImage = readBm(fis, fc);
            curBitmap = readBm(fis, fc);

            ByteBuffer buffer = null;
            buffer = ByteBuffer.allocate(16);
            while (buffer.remaining() > 0) {
                int r = fc.read(buffer);
                if (r <= 0)
                    throw new IOException();
            }

            imageWidth = buffer.getInt(0);
            imageHeight = buffer.getInt(4);
            power = buffer.getInt(8);

            int repersLenght = buffer.getInt(12);
            ByteBuffer buf;
            // The ints are read into a byte buffer first, then flipped and read as ints,
            // big-endian like the writer.
            buf = ByteBuffer.allocate(repersLenght * 4);

            while (buf.remaining() > 0) {
                int r = fc.read(buf);
                if (r <= 0)
                    throw new IOException();
            }
            buf.flip();

            // allocRepers sizes the arrays from the width and height just read and, with
            // realocation false, also allocates the undo buffers.
            allocRepers( false );
            buf.asIntBuffer().get( repers );

            // The path is optional; if it is missing or cannot be read, initialFileName is empty.
            if ( fc.position() < f.length() ) {
                try {
                    // Read string.
                    ByteBuffer strLenBuffer = ByteBuffer.allocate(4);
                    while (strLenBuffer.remaining() > 0) {
                        int r = fc.read(strLenBuffer);
                        if ( r <= 0 ) {
                            throw new IOException();
                        }
                    }

                    strLenBuffer.position(0);
                    int strLen = strLenBuffer.getInt();
                    if ( strLen > 0 ) {
                        ByteBuffer strLeadBuffer = ByteBuffer.allocate(strLen * 2);
                        while (strLeadBuffer.remaining() > 0) {
                            int r = fc.read(strLeadBuffer);
                            if ( r <= 0 ) {
                                throw new IOException();
                            }
                        }
                        strLeadBuffer.position(0);

                        // Read chars.
                        char[] textFileName = new char[strLen];

                        for (int n = 0; n < strLen; n++) {
                            textFileName[n] = strLeadBuffer.getChar();
                        }
                        initialFileName = new String(textFileName);
                    } else {
                        initialFileName = "";
                    }

                } catch ( Exception e ) {
                    initialFileName = "";
                }
            } else {
                initialFileName = "";
            }

            try {

                // The brush overlay is optional too; read errors only drop it, and loading goes on
                // to the face data.
                if ( fc.position() >= f.length() ) {
                    drawBitmap = null;

                } else {
                    try {
                        ByteBuffer drawFlag = ByteBuffer.allocate(4);
                        while (drawFlag.remaining() > 0) {
                            int r = fc.read(drawFlag);
                            if (r <= 0) {
                                throw new IOException();
                            }
                        }
                        drawFlag.position(0);

                        int dFlag = drawFlag.getInt();
                        if (dFlag != 0) {
                            // Read brush stroke.
                            // Big endian.
                            ByteBuffer drawPosition = ByteBuffer.allocate(16 + 4 + 4);
                            while (drawPosition.remaining() > 0) {
                                int r = fc.read(drawPosition);
                                if (r <= 0) {
                                    throw new IOException();
                                }
                            }
                            drawPosition.position(0);

                            drawBitmapPos = new PointF();
                            drawBitmapPos.x = drawPosition.getInt();
                            drawBitmapPos.y = drawPosition.getInt();

                            int bWidth = drawPosition.getInt();
                            int bHeight = drawPosition.getInt();
                            int format = drawPosition.getInt();
                            int bBufSize = drawPosition.getInt();

                            ByteBuffer bmBuffer = ByteBuffer.allocate(bBufSize);

                            while (bmBuffer.remaining() > 0) {
                                int r = fc.read(bmBuffer);
                                if (r <= 0) {
                                    throw new IOException();
                                }
                            }

                            bmBuffer.position(0);

                            drawBitmap = Bitmap.createBitmap(bWidth, bHeight,
                                    (format == 1) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                            drawBitmap.copyPixelsFromBuffer(bmBuffer);

                        } else {
                            drawBitmap = null;
                        }

                    } catch (Exception e) {
                        drawBitmap = null;
                    }
                }

                faceProcess = FaceProcess.read(fc);

                fc.close();
                fis.close();

                if ( initialImage.getConfig() != Bitmap.Config.RGB_565) {
                    Bitmap out1 = initialImage.copy(Bitmap.Config.RGB_565, false);
                    initialImage.recycle();
                    initialImage = out1;
                    out1 = null;
                }

                if ( curBitmap != null && curBitmap.getConfig() != Bitmap.Config.RGB_565) {
                    Bitmap out1 = curBitmap.copy(Bitmap.Config.RGB_565, false);
                    curBitmap.recycle();
                    curBitmap = out1;
                    out1 = null;
                }

                imageWidthInitial = initialImage.getWidth();
                imageHeightInitial = initialImage.getHeight();

                // createBitmap(Bitmap) may return its source, which is why initialImage is only
                // dropped here rather than recycled.
                scaledBitmap = Bitmap.createBitmap(initialImage);

                // If the file held no readable result JPEG, a copy of the undeformed image stands
                // in for it.
                if (curBitmap == null)
                    curBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, imageWidth, imageHeight);
                
                initialImage = null;

            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError o) {
            return false;
        } finally {
            try {
                if ( fis != null ) fis.close();
            } catch (IOException e) {
            }
        }
        
        // fromFile stops scaleBitmap from rebuilding the loaded state. One snapshot counts as
        // undoable, and undo is offered only when some repers entry is non-zero.
        fromFile = true;
        numUpdateBU = 1;
        canUndo = !zeroRepers();
        canRedo = false;
        
        return true;
    }

    /**
     * Builds a sample project in a separate document. It decodes the asset, fits it to the real
     * display with the longer screen side matched to the image's longer side, and applies the
     * nose, eyes, smile and chin presets without undo or animation. It then writes the result into
     * the projects folder, and returns false when the sample cannot be decoded.
     */
    private boolean createDemoProject( Activity activity, String sampleFileName, String projectFile) {
        int screenWidth, screenHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics( metrics );
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        DeformerDoc doc = new DeformerDoc( true );
        doc.loadImageFromAssets(activity, sampleFileName);
        if ( doc.initialImage == null ) {
            return false;
        }

        if ( doc.initialImage.getWidth() > doc.initialImage.getHeight() ) {
            if ( screenWidth < screenHeight ) {
                doc.scaleBitmap( activity, screenHeight, screenWidth, true, true);
            } else {
                doc.scaleBitmap( activity, screenWidth, screenHeight, true, true);
            }

        } else {
            if ( screenWidth > screenHeight ) {
                doc.scaleBitmap( activity, screenHeight, screenWidth, true, true);
            } else {
                doc.scaleBitmap( activity, screenWidth, screenHeight, true, true);
            }
        }

        doc.presetNose(false, false);
        doc.presetEyes(false, false);
        doc.presetSmile(false, false);
        doc.presetChin(false, false);

        String deformationPath = getDeformationsPath(activity) + "/" + projectFile + FTYPE;
        doc.writeToFile(deformationPath);
        doc.freeAll();
        return true;
    }

    /**
     * Creates the demo only when the projects folder is missing or empty; otherwise returns false.
     */
    boolean createDemoProjects( Activity activity ) {
        String deformationsPath = Utils.getStorageDir(activity).toString();
        File samplesFolder = new File(deformationsPath + "/" + DeformerDoc.MAIN_FOLDER_NAME + PROJECTS_FOLDER_NAME);

        if ( !samplesFolder.exists() || samplesFolder.listFiles().length == 0 ) {
            return createDemoProject( activity, "sample2.jpg", "sample2" );
        }

        return false;
    }

    public boolean loadSample(Context context) {
        String deformationPath = getDeformationsPath(context) + "/sample.dfm2";
        return readFromFile(deformationPath);
    }

    /**
     * Cancels the shared timer and renders the whole image once more, with interpolation, at the
     * kept power.
     */
    void stopPlay() {
        if ( !onPlay ) return;

        if ( timer != null ) {
            timer.cancel();
        }

        onPlay = false;

        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);
        if ( viewHolder != null ) {
            viewHolder.updatePlayState();
            viewHolder.updateImage();
            viewHolder.updatePower( power );
        }
    }

    /**
     * Starts the play ramp at frame 0, going up, on a new Timer that runs until stopPlay.
     */
    void startPlay() {
        playDir = 1;
        onPlay = true;
        frame = 0;

        PlayTimerTask playTimerTask = new PlayTimerTask( this );

        timer = new Timer();
        // Runs every 100 ms.
        timer.schedule(playTimerTask, 0, 100);

        if ( viewHolder != null ) {
            viewHolder.updatePlayState();
        }
    }

    public boolean isOnPlay() {
        return onPlay;
    }

    /**
     * Ramps the shown strength between 0 and power. With power 64, FPS 10 and playDur 1, frame 5
     * gives 32 and frame 10 gives 64. Frame 11 gives 70, which is clamped and flips the direction,
     * so each end shows for three ticks before turning. Rendering skips interpolation.
     */
    public void processPlayTimer() {
        int p = frame * power / playDur / FPS;

        if ( p < 0 ) {
            p = 0;
            playDir = -playDir;
        }

        if ( p > power ) {
            p = power;
            playDir = -playDir;
        }

        if ( repers == null ) {
            return;
        }

        if ( scaledBitmap == null ) {
            return;
        }

        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), p, false);
        frame += playDir;

        if ( viewHolder != null ) {
            viewHolder.updateImage();
            viewHolder.updatePower( p );
        }
    }

    /**
     * Stores the value as power and renders quickly without interpolation; stopPowerPercent then
     * redraws the image with interpolation.
     */
    public void setPowerPercent( int percent ) {
        Rect rc = new Rect( 0, 0, imageWidth, imageHeight );
        power = percent;
        calcImageRect( rc, power, false );

        if ( viewHolder != null ) {
            viewHolder.updateImage();
        }
    }

    public void stopPowerPercent( ) {
        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);
        if ( viewHolder != null ) {
            viewHolder.updateImage();
        }
    }

    public int getPower() {
        return power;
    }

    /**
     * Returns a mutable copy of the shown bitmap with the brush overlay drawn at drawBitmapPos,
     * using drawAlpha from 0 to 255; returns null if the copy fails.
     */
    Bitmap render(int drawAlpha) {
        Bitmap out = getCurBitmap().copy( getCurBitmap().getConfig(), true );

        if ( out == null ) {
            return null;
        }

        if ( drawBitmap != null ) {
            Canvas canvas = new Canvas( out );

            PointF point = drawBitmapPos;
            Paint paint = new Paint();
            paint.setAlpha(drawAlpha);
            canvas.drawBitmap(DeformerDocFactory.getDoc().drawBitmap, point.x, point.y, paint);
        }
        return out;
    }

    /**
     * Saves the rendered result, with the overlay at full opacity, as a JPEG at quality 85, or
     * saves the shown bitmap alone if render fails.
     */
    public boolean savePhoto(String path) {
        try {
            File file = new File(path);
            OutputStream fOut = new FileOutputStream(file);
            Bitmap out = render(255);
            if (out != null) {
                out.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                out.recycle();
            } else {
                getCurBitmap().compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            }

            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Renders the whole image at the given strength, then brings effectBitmap up to date. It is
     * redrawn with the chosen effect, or replaced by a plain copy when there is none, so exported
     * frames match what effects mode shows.
     */
    private void recalcAllImage(int power) {
        calcImageRect(new Rect(0, 0, imageWidth, imageHeight), power, true);

        if ( effectType != -1 ) {
            com.zenvetec.deformer.DeformerDoc.HandDrawNDK( curBitmap, effectBitmap, effectType );
        } else {
            effectBitmap = curBitmap.copy( Bitmap.Config.RGB_565, true );
        }
    }

    /**
     * Frame source for VideoEncoder: the strength and the overlay's alpha ramp with the frame
     * number, and the caller's handler gets a progress percentage in arg1 for each frame.
     */
    class GetFrame implements VideoEncoder.GetFrame {
        int mFps;
        int mDuration;
        boolean mLoop;
        DeformerDoc document;

        GetFrame(DeformerDoc document, int fps, int duration, boolean loop, Handler progressHandler) {
            this.document = document;
            this.progressHandler = progressHandler;

            mFps = fps;
            mDuration = duration;
            mLoop = loop;
        }

        Handler progressHandler;

        public Bitmap getFrame( int frame ) {
            Bitmap bm = null;

            // Returns null after the last frame or once stopThreadsSignaled is set, which ends the
            // encoding.
            if ( frame >= mFps * mDuration || stopThreadsSignaled ) {
                return null;
            }

            // Looping clips ramp up in the first half and down in the second. Example at 30 fps
            // for 2 s: l1 is 60 and l2 is 30. Frames 0 and 59 get strength 0 and alpha 0, and
            // frames 29 and 30 get full strength and alpha 255.
            if ( mLoop) {
                int l1 = mFps * mDuration;
                int l2 = l1 / 2;

                if (frame < l2) {
                    int n1 = document.power * frame;
                    recalcAllImage(n1 / (l2 - 1));
                    int p = 255 * frame / (l2 - 1);
                    bm = render(p);
                    if (bm == null) {
                        bm = getCurBitmap();
                    }

                } else {
                    int n1 = document.power * (l1 - frame - 1);
                    recalcAllImage(n1 / (l2 - 1));
                    int p = 255 * (l1 - frame - 1) / (l2 - 1);
                    bm = render(p);
                    if (bm == null) {
                        bm = getCurBitmap();
                    }
                }
                Message msg = progressHandler.obtainMessage();
                msg.arg1 = frame * 100 / (mFps * mDuration);

                progressHandler.sendMessage(msg);
            } else {
                // A single ramp over all frames: with 60 frames, frame 59 gets power*59/59, the
                // full strength.
                int n1 = document.power * frame;
                recalcAllImage(n1 / (mFps * mDuration - 1));
                int p = 255 * frame / (mFps * mDuration - 1);

                bm = render(p);
                if (bm == null) {
                    bm = getCurBitmap();
                }

                Message msg = progressHandler.obtainMessage();
                msg.arg1 = frame * 100 / (mFps * mDuration);

                progressHandler.sendMessage(msg);
            }
            return bm;
        }
    }

    /**
     * Encodes at 1280x720 when the image is wider than tall and at 480x720 otherwise, at 6,000,000
     * bits per second. On failure or cancel it sends an empty message to the handler and returns
     * false.
     */
    public boolean saveMP4( String path, int framerate, int duration, boolean loop, Handler handler) {
        GetFrame getFrame = new GetFrame(this, framerate, duration, loop, handler);
        VideoEncoder videoEncoder = new VideoEncoder(getFrame, framerate);

        int width = 480;
        if ( imageWidth > imageHeight ) {
            width = 1280;
        }

        int height = 720;
        int bps = 6000000;      // bitsPerSecond

        boolean encoded = videoEncoder.encode( path, width, height, bps);
        recalcAllImage( power );   // the frames left the image at their last strength
        if ( encoded && !stopThreadsSignaled ) {
            return true;
        } else {
            handler.sendEmptyMessage(0);
            return false;
        }
    }

    /**
     * Builds the GIF in three passes of totalFrames = duration*framerate/2 frames each. The first
     * pass feeds every ramp frame to calcPaletteNDK. The second starts the encoder with the first
     * frame's size and adds the ramp. The third adds frames n = totalFrames-1 down to 1 for the
     * bounce. Example: 3 s at 10 fps gives 15 frames per pass with strength n*power/15, at most 59
     * of 64. Progress runs from 0 to 33, 33 to 66 and 66 to 100.
     */
    public boolean saveAnimatedGif( String fileName, int framerate, int duration, boolean dither, Handler handler ) {
        try {
            int totalFrames = duration * framerate / 2;

            // 0% - 33% - palette pass
            for ( int n = 0; n < totalFrames; n++ ) {
                int power0 = n * power / totalFrames;

                if ( stopThreadsSignaled ) {
                    break;
                }

                recalcAllImage( power0 );
                Bitmap bm = reduceGifSize(render(255 * n / (totalFrames - 1)));
                GifAnimator.calcPaletteNDK( bm );   
                Message msg = handler.obtainMessage();
                msg.arg1 = n * 33 / totalFrames;

                if ( stopThreadsSignaled ) {
                    break;
                }
                handler.sendMessage(msg);
            }

            // 33% - 66% - second pass
            for ( int n = 0; n < totalFrames; n++ ) {
                int power0 = n * power / totalFrames;

                if ( stopThreadsSignaled ) {
                    break;
                }

                recalcAllImage( power0 );
                Bitmap bm = reduceGifSize( render(255 * n / (totalFrames - 1)) );
                if ( n == 0 ) {
                    GifAnimator.startNDK(bm.getWidth(), bm.getHeight(), fileName, framerate, dither);
                }

                GifAnimator.addFrameNDK( bm );

                Message msg = handler.obtainMessage();
                msg.arg1 = n * 33 / totalFrames + 33;
                if ( stopThreadsSignaled ) {
                    break;
                }
                handler.sendMessage(msg);
            }

            // 66% - 100% Third pass, bounce
            for ( int n = totalFrames - 1; n > 0; n-- ) {
                int power0 = n * power / totalFrames;

                if ( stopThreadsSignaled ) {
                    break;
                }

                recalcAllImage( power0 );
                Bitmap bm = reduceGifSize( render( 255 * (n - 1) / (totalFrames - 2) ) );
                GifAnimator.addFrame(bm );

                Message msg = handler.obtainMessage();
                msg.arg1 = 100 - n * 33 / totalFrames;

                if (stopThreadsSignaled) {
                    break;
                }
                handler.sendMessage(msg);
            }

            GifAnimator.endNDK();

            recalcAllImage( power );
            return !stopThreadsSignaled;

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError o) {
            return false;
        }
    }

    /**
     * Shrinks a frame to fit 640x480, keeping its aspect ratio, and recycles the input. Example:
     * 1080x1440 gives 640/1080 ≈ 0.593 and 480/1440 ≈ 0.333, so 0.333 is used and the frame
     * becomes 360x480.
     */
    private Bitmap reduceGifSize(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();

        if ( w > 640 || h > 480 ) {
            float sm = (float) 640 / (float) w;
            float sm1 = (float) 480 / (float) h;
            if (sm1 < sm) {
                sm = sm1;
            }

            Matrix matrix = new Matrix();
            matrix.postScale( sm, sm, 0, 0 );
            Bitmap out = Bitmap.createBitmap( bm, 0, 0, w, h, matrix, true );
            bm.recycle();
            bm = out;
            out = null;
        }
        return bm;
    }

    /**
     * Encodes at full working size through AnimatedGifEncoder: FPS*playDur = 10 frames ramping up,
     * then frames 9 down to 1. Progress is n*5 percent on the way up (0 to 45) and 100 - n*5 on
     * the way down (55 to 95).
     */
    public boolean saveAnimatedGifOld( String fileName, Handler handler ) {
        try {
            AnimatedGifEncoder animatedGifEncoder = new AnimatedGifEncoder();
            boolean opened = animatedGifEncoder.start(fileName);

            if ( !opened ) {
                handler.sendEmptyMessage(0);
                return false;
            }

            animatedGifEncoder.setFrameRate(FPS);
            animatedGifEncoder.setRepeat( 0 );
            int numFrames = FPS * playDur;
            // One pixel buffer of imageWidth*imageHeight ints is reused for every frame.
            int[] pixels = new int[imageWidth * imageHeight];

            int steps = 5;

            for (int n = 0; n < numFrames; n++ ) {
                int power0 = n * power / numFrames;

                if ( stopThreadsSignaled ) {
                    break;
                }

                recalcAllImage( power0 );

                Bitmap bm = render(255 * n / (numFrames - 1));
                if (bm != null) {
                    bm.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                    bm.recycle();
                    bm = null;
                } else {
                    getCurBitmap().getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                }

                animatedGifEncoder.addFrame( pixels, imageWidth, imageHeight  );

                Message msg = handler.obtainMessage();
                msg.arg1 = n * 100 * steps / numFrames / (2 * steps);

                if ( stopThreadsSignaled ) {
                    break;
                }

                handler.sendMessage(msg);
            }

            // Now bounce.
            for ( int n = numFrames - 1; n > 0; n-- ) {
                int power0 = n * power / numFrames;

                if (stopThreadsSignaled) {
                    break;
                }

                recalcAllImage( power0 );

                Bitmap bm = render(255 * (n - 1) / (numFrames - 2));
                if ( bm != null ) {
                    bm.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                    bm.recycle();
                    bm = null;
                } else {
                    getCurBitmap().getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                }

                animatedGifEncoder.addFrame( pixels, imageWidth, imageHeight  );

                Message msg = handler.obtainMessage();
                msg.arg1 = 100 - n * 100 * steps / numFrames / (2 * steps);

                if ( stopThreadsSignaled ) {
                    break;
                }
                handler.sendMessage(msg);
            }

            animatedGifEncoder.finish();
            recalcAllImage( power );

            return !stopThreadsSignaled;

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError o) {
            return false;
        }
    }

    /**
     * Draws the brush overlay onto a full-size image. sm maps working pixels to full-size pixels,
     * and preTranslate applies the offsets before the scale, so they are given in working-image
     * units. Example: working 1080x1440 and full 3000x4000 have the same ratio, so dx and dy are
     * 0, sm is about 2.78, and an overlay at (100, 200) lands at about (278, 556).
     */
    void renderFullScreen(Bitmap bm) {
        if ( drawBitmap == null ) return;

        int sw = bm.getWidth();
        int sh = bm.getHeight();

        float dx = 0.f, dy = 0.f, sm;

        if ( sw * imageHeight > sh * imageWidth ) {
            dx = sw - imageWidth * sh / imageHeight;
            sm = (float) sh / imageHeight;
        } else {
            dy = sh - imageHeight * sw / imageWidth;
            sm = (float) sw / imageWidth;
        }

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postScale(sm, sm );
        matrix.preTranslate( dx + drawBitmapPos.x, dy + drawBitmapPos.y);

        Canvas canvas = new Canvas( bm );
        Paint          paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.drawBitmap(drawBitmap, matrix, paint );
    }

    /**
     * Renders the deformation onto a full-resolution copy of bitmap with calcImgFullSize, which
     * uses the caller's scratch buffer and returns non-zero on failure. The effect and overlay are
     * applied as in the preview, and the result is saved as a JPEG at quality 85.
     */
    public boolean saveFullSize( String fileName, Bitmap bitmap, int[] buf ) {
        try {
            Bitmap.Config cfg = bitmap.getConfig();
            // The effect copy takes the source's config, or RGB_565 when the source reports none;
            // if the effect step fails, the image without the effect is saved.
            if ( cfg == null ) {
                cfg = Bitmap.Config.RGB_565;
            }

            Bitmap out = null;
            out = bitmap.copy(Bitmap.Config.RGB_565, true);

            int retCode = com.zenvetec.deformer.DeformerDoc.calcImgFullSize( bitmap, out, repers, imageWidth, imageHeight, power, buf );

            if ( retCode != 0 ) {
                return false;
            }

            if ( effectType != -1 ) {
                try {
                    Bitmap out1 = out.copy(cfg, true);
                    com.zenvetec.deformer.DeformerDoc.HandDrawNDK( out, out1, effectType);
                    out = out1;

                } catch ( OutOfMemoryError e ) {
                } catch ( Exception e ) {
                }
            }

            renderFullScreen( out );

            File file = new File(fileName);
            OutputStream fOut = new FileOutputStream(file);
            out.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError o) {
            return false;
        }

        return true;
    }

    /**
     * True when repers is missing or all zero, the opposite of isDeformed.
     */
    public boolean zeroRepers() {
        if ( repers == null ) {
            return true;
        }

        for ( int i = 0; i < repers.length; i++ ) {
            if ( repers[i] != 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Under oldStyleUndo, frees every backup array except the one repers uses, moves that one to
     * index 0 and disables redo. Otherwise it allocates both backup arrays at the current size and
     * resets undo. Example: with repers at index 1, indices 0 and 2 are cleared, then index 1
     * moves to index 0.
     */
    public void realocateRepers() {
        if ( oldStyleUndo ) {
            int last = 0;

            for ( int i = 0; i < 3; i++ ) {
                if ( repers != repersBU[i]  && repersBU[i] != null ) {
                    repersBU[i] = null;
                }

                if ( repers == repersBU[i] ) {
                    last = i;
                }
            }

            if ( last != 0 ) {
                repersBU[0] = repersBU[last];
                repersBU[last] = null;
            }

            canRedo = false;
            if ( viewHolder != null ) {
                viewHolder.updateUndoRedo();
            }

            System.gc();
            System.runFinalization();
            System.gc();

        } else {
            try {
                repersBU[1] = new int[2 * imageWidth * imageHeight];
            } catch (OutOfMemoryError outOfMemoryError) {
                repersBU[1] = null;
                return;
            }
            try {
                repersBU[2] = new int[2 * imageWidth * imageHeight];
            } catch (OutOfMemoryError outOfMemoryError) {
                repersBU[2] = null;
                return;
            }
            numUpdateBU = 0;
            canUndo = false;
            canRedo = false;

            if ( viewHolder != null ) {
                viewHolder.updateUndoRedo();
            }
        }
    }

    /**
     * True when the document came from the sample_woman.jpg asset, found by comparing
     * initialFileName with the path loadImageFromAssets copies that asset to.
     */
    public boolean patchBaba(Context context) {
        String deformationsPath = Utils.getStorageDir(context).toString() + "/" + DeformerDoc.MAIN_FOLDER_NAME;
        String samplesPath = deformationsPath + "/Samples/";

        String assetFileSrc = samplesPath + "sample_woman.jpg";

        return (assetFileSrc.equals( initialFileName ));
    }

    /**
     * Asks running exports to stop at their next check; resume and setViewHolder clear the flag.
     */
    public void stopThreads() {
        stopThreadsSignaled = true;
    }

    /**
     * Returns the undeformed working image; initialImage itself is null once scaling is done.
     */
    public Bitmap getInitialBitmap() {
        return scaledBitmap;
    }


    public Bitmap getCurBitmap() {
        return effectsMode ? effectBitmap : curBitmap;
    }

    public Bitmap getRealCurBitmap() {
        return curBitmap;
    }

    boolean getEffectMode() {
        return effectsMode;
    }

    /**
     * Entering effects mode makes effectBitmap a fresh copy of curBitmap; leaving it drops the
     * effect and its bitmap and refreshes the view. When curBitmap is null, only the flag changes.
     */
    public void setEffectsMode(boolean effectsMode) {
        this.effectsMode = effectsMode;

        if ( curBitmap == null ) {
            return;
        }

        if ( effectsMode) {
            try {
                effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
                if ( effectType != -1 ) {    // a new layout (rotation) shows the chosen effect again
                    com.zenvetec.deformer.DeformerDoc.HandDrawNDK( curBitmap, effectBitmap, effectType );
                }

            } catch ( Exception e ) {
            }

        } else {
            effectType = -1;
            effectBitmap = null;
            viewHolder.updateImage();
        }
    }

    /**
     * Expects the effectBitmap that effects mode creates. With -1 the plain result is copied in;
     * any other id redraws it with HandDrawNDK.
     */
    public void applyEffect( int effect ) {
        effectType = effect;

        if ( effectType == -1 ) {
            Canvas canvas = new Canvas( effectBitmap );
            Rect rc = new Rect(0, 0, curBitmap.getWidth(), curBitmap.getHeight());
            canvas.drawBitmap( curBitmap, rc, rc, null);
        } else {
            com.zenvetec.deformer.DeformerDoc.HandDrawNDK( curBitmap, effectBitmap, effectType );
        }
        if ( viewHolder != null ) {
            viewHolder.updateImage();
        }
    }

    /**
     * Fills presets with the four built-in names followed by each asset template without ".msk".
     * It then starts a background thread that renders, as name_ico.jpg, each icon not yet in the
     * external cache folder. If the templates folder cannot be listed, it returns early without
     * filling presets.
     */
    public void createTemplateIcons( Activity activity, boolean fastStart ) {
        final String[] templates;
        final File cacheFolder = activity.getExternalCacheDir();

        try {
            templates = activity.getAssets().list("templates");
        } catch (IOException e) {
            return;
        }

        presets = new String[templates.length + 4];
        presets[0] = "nose";
        presets[1] = "eyes";
        presets[2] = "smile";
        presets[3] = "chin";

        int i = 0;
        for (i = 0; i < templates.length; i++) {
            presets[i + 4] = templates[i].replace(".msk", "");
        }

        // Generate missing preset icons in the cache folder.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // An off-screen document with no worker and no view. The icon image is decoded
                    // from the template_icon resource only once, for the first missing icon, and
                    // reused for the rest.
                    DeformerDoc doc = new DeformerDoc( true );
                    Bitmap initialImage = null;

                    String bitmapName = cacheFolder.toString() + "/nose_ico.jpg";
                    File imageFileExists = new File(bitmapName);
                    if ( !imageFileExists.exists() ) {
                        initialImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);

                        if ( initialImage.getConfig() != Bitmap.Config.RGB_565 ) {
                            Bitmap out = initialImage.copy( Bitmap.Config.RGB_565, false );
                            initialImage.recycle();
                            initialImage = out;
                            out = null;
                        }

                        // setScaledBitmap gives the document its bitmaps and repers, without undo
                        // buffers.
                        doc.setScaledBitmap(initialImage);

                        if (doc.curBitmap == null) {
                            return;
                        }

                        BigNoseTool tool = new BigNoseTool();
                        doc.createTemplateIcon(activity, tool, "nose");
                    }

                    bitmapName = cacheFolder.toString() + "/eyes_ico.jpg";
                    imageFileExists = new File( bitmapName );
                    if ( !imageFileExists.exists() ) {
                        if (initialImage == null) {
                            initialImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);

                            if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
                                Bitmap out = initialImage.copy(Bitmap.Config.RGB_565, false);
                                initialImage.recycle();
                                initialImage = out;
                                out = null;
                            }

                            doc.setScaledBitmap(initialImage);
                            if (doc.curBitmap == null) {
                                return;
                            }
                        }

                        BigEyesTool tool = new BigEyesTool();
                        doc.createTemplateIcon(activity, tool, "eyes");
                    }

                    bitmapName = cacheFolder.toString() + "/smile_ico.jpg";
                    imageFileExists = new File( bitmapName );
                    if ( !imageFileExists.exists() ) {

                        if (initialImage == null) {
                            initialImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);
                            if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
                                Bitmap out = initialImage.copy(Bitmap.Config.RGB_565, false);
                                initialImage.recycle();
                                initialImage = out;
                                out = null;
                            }

                            doc.setScaledBitmap(initialImage);
                            if (doc.curBitmap == null) {
                                return;
                            }
                        }

                        SmileTool tool = new SmileTool();
                        doc.createTemplateIcon(activity, tool, "smile");
                    }

                    bitmapName = cacheFolder.toString() + "/chin_ico.jpg";
                    imageFileExists = new File( bitmapName );
                    if ( !imageFileExists.exists() ) {
                        if (initialImage == null) {
                            initialImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);

                            if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
                                Bitmap out = initialImage.copy(Bitmap.Config.RGB_565, false);
                                initialImage.recycle();
                                initialImage = out;
                                out = null;
                            }

                            doc.setScaledBitmap(initialImage);
                            if (doc.curBitmap == null) {
                                return;
                            }
                        }

                        ChinTool tool = new ChinTool();
                        doc.createTemplateIcon(activity, tool, "chin");
                    }

                    for (int i = 0; i < templates.length; i++) {
                        String bitmapName1 = cacheFolder.toString() + "/" + templates[i].replace(".msk", "_ico.jpg");
                        imageFileExists = new File(bitmapName1);
                        if ( !imageFileExists.exists() ) {
                            if (initialImage == null) {
                                initialImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);
                                if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
                                    Bitmap out = initialImage.copy(Bitmap.Config.RGB_565, false);
                                    initialImage.recycle();
                                    initialImage = out;
                                    out = null;
                                }

                                doc.setScaledBitmap(initialImage);
                                if (doc.curBitmap == null) {
                                    return;
                                }
                            }

                            FileFaceTool faceTool = new FileFaceTool(activity, templates[i]);
                            doc.createTemplateIcon(activity, faceTool, templates[i].replace(".msk", ""));
                        }
                    }
                } catch ( Exception ex ) {
                    // Errors end the run silently; icons already written stay, and the next start
                    // renders only those still missing.
                    ex.getLocalizedMessage();
                } catch ( OutOfMemoryError ex ) {
                }
            }
        };
        thread.start();
    }

    /**
     * Renders one preset icon. It clears repers, resets curBitmap to the undeformed image, applies
     * the face tool around a fixed point at 50% across and 46% down with a radius of 28% of the
     * width, and saves the result as name_ico.jpg in the external cache folder. Example: a 200x200
     * icon uses centre (100, 92) and radius 56.
     */
    public void createTemplateIcon(Activity activity, FaceTool faceTool, String name) {
        if ( repers == null ) return;
        if ( scaledBitmap == null ) {
            return;
        }

        PointF  center = new PointF( imageWidth * 0.5f, imageHeight * 0.46f );
        float maxRadius = imageWidth * 0.28f;

        for ( int n = 0; n < repers.length; n++ ) {
            repers[n] = 0;
        }

        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false );
        if ( curBitmap == null ) {
            return;
        }

        Rect rc = faceTool.process(maxRadius, center, repers, imageWidth, imageHeight);

        calcImageRect(rc, 64, true);

        String iconPath = activity.getExternalCacheDir().toString() + "/" + name + "_ico.jpg";

        savePhoto(iconPath);
    }

    /**
     * Adopts bitmap as the working image without scaling and allocates repers only.
     */
    private void setScaledBitmap(Bitmap bitmap) {
        scaledBitmap = bitmap;
        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
        imageWidth = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();
        allocRepers( true );
    }

    /**
     * True when any repers entry is non-zero.
     */
    private boolean isDeformed() {
        if ( repers == null ) {
            return false;
        }

        for ( int i = 0; i < repers.length; i++ ) {
            if ( repers[i] != 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ramps the strength over 100 ms ticks: 25, 38, 51 and 64, then on the fifth tick 64 again,
     * interpolated, which ends the animation.
     */
    private void animateTool(  Rect rc, boolean immediate ) {
        // An already deformed image gets the full result at once.
        if (immediate) {
            calcImageRect(rc, 64, true);
            viewHolder.updateImage();
            return;
        }

        // Each animation gets its own Timer, which the final tick cancels; mOnAnimation blocks
        // magic until then.
        final Timer animTimer = new Timer();
        mOnAnimation = true;

        if ( viewHolder != null ) {
            viewHolder.animationStarted();
        }

        animTimer.schedule(new TimerTask() {
            int frame = 1;

            public void run() {
                if (frame == 5) {

                    animTimer.cancel();
                    DeformerDoc.this.calcImageRect(rc, 64, true);
                    mOnAnimation = false;

                    if (viewHolder != null) {
                        viewHolder.updateUndoRedo();
                        viewHolder.updateImage();
                        viewHolder.animationStopped();
                    }
                } else {
                    frame++;
                    calcImageRect(rc, frame * 64 / 5, false);
                    if (viewHolder != null) {
                        viewHolder.updateImage();
                    }
                }
            }

        }, 0, 100);
    }

    /**
     * Picks a random preset index, retrying until it differs from the last one. Indices 0 to 3
     * give the built-in tools, and higher ones load the matching template mask.
     */
    public FaceTool getRandomFaceTool( Activity activity ) {
        int n;
        FaceTool faceTool = null;

        do {
            n = (int)(Math.random() * presets.length);

        } while ( prevRandPresets == n );
        // Math.random is below 1, so n is already below presets.length; the clamp only guards that
        // bound.
        if ( n == presets.length ) {
            n = presets.length - 1;
        }
        prevRandPresets = n;

        if ( n < 4 ) {
            switch ( n ) {
                case 0: faceTool = new BigNoseTool(); break;
                case 1: faceTool = new BigEyesTool(); break;
                case 2: faceTool = new SmileTool(); break;
                case 3: faceTool = new ChinTool(); break;
            }

        } else {
            faceTool = new FileFaceTool( activity, presets[n] + ".msk" );
        }
        return faceTool;
    }

    /**
     * Lets faceProcess choose and apply a random tool to repers, then plays the strength ramp over
     * the changed rectangle. Does nothing without a face process.
     */
    private void magicInternal(Activity activity) {
        if ( faceProcess == null ) {
            return;
        }

        Rect rc = faceProcess.processRandomTool(activity, repers, imageWidth, imageHeight);
        animateTool(rc, false );
    }

    /**
     * Saves an undo snapshot, then applies a random face tool; if the image is already deformed,
     * it first fades the current deformation to zero. Calls are ignored while an animation runs.
     */
    public void magic(Activity activity) {
        if (repers == null) {
            return;
        }
        if ( mOnAnimation ) {
            return;
        }

        updateBU();
        modified = true;

        if ( isDeformed() ) {
            animateToZero(activity);
        } else {
            magicInternal(activity);
        }
    }

    /**
     * Fades the whole image over three 100 ms ticks, then zeroes repers and starts a random tool.
     * Example at power 64: the strengths are 43, 22 and 0, followed by the zeroing tick.
     */
    public void animateToZero(final Activity activity ) {
        final Timer animTimer = new Timer();
        final int kSteps = 3;
        final Rect rc = new Rect(0, 0, DeformerDoc.this.imageWidth, DeformerDoc.this.imageHeight);

        mOnAnimation = true;
        if (viewHolder != null) {
            viewHolder.animationStarted();
        }

        animTimer.schedule(new TimerTask() {
            int frame = 0;

            public void run() {
                if ( frame == kSteps ) {
                    animTimer.cancel();

                    if (repers != null) {
                        Arrays.fill(repers, 0);

                        magicInternal(activity);
                    }
                } else {
                    frame++;
                    calcImageRect( rc, power - power * frame / kSteps, false );
                    if (DeformerDoc.this.viewHolder != null) {
                        DeformerDoc.this.viewHolder.updateImage();
                    }
                }
            }
        }, 0, 100 );
    }
}
