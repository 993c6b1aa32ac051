/*
 * Checks the editor document's rendering on the JVM. setUp draws an 800x500 blue photo with a red
 * square at its centre and a green one far off, scales it into a 400x300 working image, and gives
 * the document a ViewHolder that does nothing and maps view points to image points unchanged.
 * zoomStroke taps the centre with a tool and then drives the tool timer by hand. The tests compare
 * the result with the kept original: pixel by pixel away from the stroke, by the width of the red
 * run across a row, or by sameAs for whole images. Further tests save at full size, apply three
 * effects and write an animated GIF that ImageIO reads back.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import java.io.File;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor's rendering through libstdeformer: zoom stroke, power, undo, full-size save, effects, GIF. */
@RunWith(RobolectricTestRunner.class)
public class NativeRenderTest {
    /**
     * A bare Activity, used only as the Context for scaling and for its cache folder.
     */
    private Activity activity;
    private DeformerDoc doc;
    private Bitmap photo;      // 800x500; the working image is its centred 4:3 part at 400x300
    private Bitmap original;   // the working image before any edit

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        photo = Bitmap.createBitmap(800, 500, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.BLUE);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(380, 230, 420, 270, p);     // at the centre, where the stroke goes
        p.setColor(Color.GREEN);
        c.drawRect(100, 50, 160, 110, p);      // far from it
        // DeformerDoc here is this package's class, not the com.zenvetec one of the same simple
        // name that the first test calls by its full name.
        doc = new DeformerDoc(true);
        // initialImage gets its own copy, so photo stays as drawn and can be passed again to the
        // full-size saves.
        doc.initialImage = photo.copy(Bitmap.Config.RGB_565, false);
        // The first test asserts the result is 400x300: the photo's centred 4:3 part is 666x500,
        // and fitting 666 into 400 scales 500 down to 300.
        doc.scaleBitmap(activity, 400, 400, false, false);
        doc.setViewHolder(new ViewHolder() {
            public void updateUndoRedo() {}
            public void updatePower(int power) {}
            public void updatePlayState() {}
            public void updateImage() {}
            public PointF viewToImage(PointF point) { return point; }
            public void animationStarted() {}
            public void animationStopped() {}
        });
        // Taken after scaling and before any edit; every later comparison with the unedited
        // picture uses this copy.
        original = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
    }

    /**
     * Tool 1 is pressed and released at once at (200,150), the working image's centre, since
     * viewToImage passes points through unchanged.
     */
    private void zoomStroke() {
        doc.setSelectedTool(1, 1, 0);
        doc.ProcessMouseEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 150, 0));
        doc.ProcessMouseEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 150, 0));
        try { Thread.sleep(300); } catch (InterruptedException e) {}   // a tick of the cancelled timer may still run: let it end
        // Taking and releasing the document's monitor waits until no other thread holds it, so the
        // ticks below do not start while one is still inside.
        synchronized (doc) {}
        for (int i = 0; i < 10; i++) doc.processToolTimer();   // the tool timer's ticks
    }

    /**
     * Counts the strongly red pixels in row y, which is the red square's width where the row
     * crosses it; in the original working image the 40-pixel square is scaled by 0.6, so row 150
     * gives about 24.
     */
    private static int redRun(Bitmap b, int y) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            int c = b.getPixel(x, y);
            if (Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100) n++;
        }
        return n;
    }

    @Test
    public void zoomMagnifiesThereOnlyAndFollowsPowerAndUndo() {
        assertEquals(400, original.getWidth());
        assertEquals(300, original.getHeight());
        int before = redRun(original, 150);
        zoomStroke();
        Bitmap zoomed = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
        // The stroke must widen the red run at the centre row by more than 4 pixels.
        assertTrue(redRun(zoomed, 150) > before + 4);
        // Every third pixel lying more than 40 from the centre on either axis must be unchanged,
        // so the zoom stays local.
        for (int y = 0; y < 300; y += 3)
            for (int x = 0; x < 400; x += 3)
                if (Math.abs(x - 200) > 40 || Math.abs(y - 150) > 40)
                    assertEquals(original.getPixel(x, y), zoomed.getPixel(x, y));

        doc.calcImageRect(new Rect(500, 350, 600, 400), 0, true);   // outside the image: nothing
        assertTrue(doc.getCurBitmap().sameAs(zoomed));
        // Power 0 removes the stroke's effect entirely.
        doc.setPowerPercent(0);
        assertTrue(doc.getCurBitmap().sameAs(original));
        // Setting power 64 and then stopping must reproduce the stroke's render exactly.
        doc.setPowerPercent(64);
        doc.stopPowerPercent();
        assertTrue(doc.getCurBitmap().sameAs(zoomed));
        // One undo removes the whole stroke.
        doc.undo();
        assertTrue(doc.getCurBitmap().sameAs(original));

        // bad input to the library: nonzero, no crash
        Bitmap gone = original.copy(Bitmap.Config.RGB_565, false);
        // A recycled copy, so its pixels are gone before the library gets it.
        gone.recycle();
        assertNotEquals(0, com.zenvetec.deformer.DeformerDoc.calcImgRectInterpolate(gone, doc.getCurBitmap(), 0, 0, 9, 9, doc.repers, 64));
        // The source is the 800x500 photo while the result is the 400x300 working bitmap.
        assertNotEquals(0, com.zenvetec.deformer.DeformerDoc.calcImgRectInterpolate(photo, doc.getCurBitmap(), 0, 0, 9, 9, doc.repers, 64));
        // The photo serves as both source and result, the eight repers are all zero, and 400x300
        // is given for an 800x500 bitmap.
        assertNotEquals(0, com.zenvetec.deformer.DeformerDoc.calcImgFullSize(photo, photo, new int[8], 400, 300, 64, new int[1]));
    }

    @Test
    public void fullSizeSaveMatchesTheWorkingRenderScaled() throws Exception {
        zoomStroke();
        File file = new File(activity.getCacheDir(), "full.jpg");
        int[] progress = new int[1];
        // progress is an out-array that the save fills; it must end at 100.
        assertTrue(doc.saveFullSize(file.getPath(), photo, progress));
        assertEquals(100, progress[0]);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved image has the whole photo's 800x500 size, not the size of the 4:3 working
        // part.
        assertEquals(800, saved.getWidth());
        assertEquals(500, saved.getHeight());
        int expected = redRun(doc.getCurBitmap(), 150) * 666 / 400;   // the 666x500 centre part
        // For example, a working run of 30 pixels gives 30 * 666 / 400 = 49 expected in the saved
        // row, with 4 pixels of slack.
        assertTrue(Math.abs(redRun(saved, 250) - expected) <= 4);
        // The photo's own run at row 250 is the 40-pixel square, so the saved run must be longer
        // than 46.
        assertTrue(redRun(saved, 250) > redRun(photo, 250) + 6);
        int far = saved.getPixel(130, 80);                                   // the green square, untouched
        assertTrue(Color.green(far) > 200 && Color.red(far) < 60 && Color.blue(far) < 60);

        File screen = new File(activity.getCacheDir(), "screen.jpg");      // the screen-size save, outside effects mode
        assertTrue(doc.savePhoto(screen.getPath()));
        assertFalse(doc.getCurBitmap().isRecycled());                        // the editor still draws it
    }

    @Test
    public void threeEffectsChangeThePictureAndDiffer() {
        // Each look is copied at once, before the next effect is applied.
        doc.setEffectsMode(true);
        Bitmap[] looks = new Bitmap[3];
        for (int t = 0; t < 3; t++) {
            doc.applyEffect(t);
            looks[t] = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
            assertFalse(looks[t].sameAs(original));
        }
        // All three pairs of looks must differ.
        assertFalse(looks[0].sameAs(looks[1]));
        assertFalse(looks[0].sameAs(looks[2]));
        assertFalse(looks[1].sameAs(looks[2]));
        doc.drawBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);   // a project's brush stroke
        doc.drawBitmapPos = new PointF(300, 200);
        File file = new File(activity.getCacheDir(), "pencil.jpg");   // full size from an ARGB_8888 photo
        assertTrue(doc.saveFullSize(file.getPath(), photo.copy(Bitmap.Config.ARGB_8888, false), new int[1]));
        int saved = BitmapFactory.decodeFile(file.getPath()).getPixel(10, 10), look = looks[2].getPixel(10, 10);
        // Red and blue must lie within 12 of effect 2's look at the same point, so the full-size
        // save renders with the last effect applied; green is not compared.
        assertTrue(Math.abs(Color.red(saved) - Color.red(look)) < 12 && Math.abs(Color.blue(saved) - Color.blue(look)) < 12);
    }

    @Test
    public void animatedGifHasBounceFramesAndLoops() throws Exception {
        zoomStroke();
        File file = new File(activity.getCacheDir(), "anim.gif");
        Handler handler = new Handler(Looper.getMainLooper());
        // With bounce the 10 frames up are followed by 9 frames back, so the file holds 10 + 9 =
        // 19.
        assertTrue(doc.saveAnimatedGif(file.getPath(), 10, 2, true, handler));   // T = 10 frames up

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(file));
        assertEquals(19, reader.getNumImages(true));
        // The loop setting is read from the NETSCAPE application extension in the first frame's
        // metadata.
        IIOMetadataNode ext = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", ext.getAttribute("applicationID"));
        byte[] loops = (byte[]) ext.getUserObject();
        assertEquals(0, loops[1] | loops[2]);                                    // forever
        // The first frame keeps the exact blue of the background at (5,5).
        assertEquals(Color.BLUE, reader.read(0).getRGB(5, 5));

        File cancelled = new File(activity.getCacheDir(), "cancelled.gif");
        doc.stopThreads();                                  // cancel in the first pass: end() without start()
        assertFalse(doc.saveAnimatedGif(cancelled.getPath(), 10, 2, false, handler));
        // A cancelled save returns false and leaves no file behind.
        assertFalse(cancelled.exists());
    }
}
