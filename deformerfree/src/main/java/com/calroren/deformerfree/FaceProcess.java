/*
 * Finds faces in a bitmap and applies face tools around each one. The Activity constructor runs
 * the Play Services vision detector (or the Huawei path when Utils says so) and stores each face
 * as a MyFace whose coordinates are divided by image width. If the vision detector is not
 * operational, it falls back to android.media.FaceDetector, whose results stay in the faces array
 * with facesFound. The useFromCamera and newDetector flags choose which store numFaces, process,
 * processRandomTool and write read. Camera faces arrive through startFacesFromCamera then addFace,
 * and write and read save and restore the faces.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FaceProcess {

	/**
	 * Used by read, which then sets useFromCamera; newDetector stays true, so the restored
	 * newFaces list is the one consulted.
	 */
	public FaceProcess() {
		useFromCamera = false;
	}
	
	public static final int NUM_FACES = 4;
	/**
	 * Filled only by the fallback detector; just the first facesFound entries are valid.
	 */
	public FaceDetector.Face[] faces = new FaceDetector.Face[NUM_FACES];
	public int facesFound;
	boolean useFromCamera = false;

	/**
	 * Stays true unless oldDetect runs; while it is true, newFaces rather than faces is the face
	 * store.
	 */
	private boolean newDetector = true;
	
	ArrayList<MyFace> newFaces = new ArrayList<MyFace>();

	/**
	 * A null or recycled bitmap returns at once with no faces. Any Throwable from the detection
	 * path is swallowed, keeping whatever faces were added before it.
	 */
	FaceProcess(Activity parent, Bitmap bm) {
		if (bm == null) {
			return;
		}
		if (bm.isRecycled()) {
			return;
		}
		useFromCamera = false;
		newDetector = true;

		if (Utils.useHuawei(parent)) {
			HuaweiDetector detector = new HuaweiDetector();
			SparseArray<Face> faces;
			faces = detector.detect(bm);
			final int w = bm.getWidth();
			final int h = bm.getHeight();
			newFaces.clear();
			final int n = faces.size();
			for (int i = 0; i < n; ++i) {
				Face face = faces.valueAt(i);
				addFace(face, w, h);
			}
			// addFace turned useFromCamera on; it is reset here, and newDetector alone keeps
			// newFaces selected.
			useFromCamera = false;
		} else
		if (newDetector) {
			try {
				com.google.android.gms.vision.face.FaceDetector detector = new com.google.android.gms.vision.face.FaceDetector.Builder(parent)
				.setTrackingEnabled(false)
				.setLandmarkType(com.google.android.gms.vision.face.FaceDetector.ALL_LANDMARKS)
				.build();
				
				Detector<Face> safeDetector = new SafeFaceDetector(detector);
				
				SparseArray<Face> faces;

				Frame frame = new Frame.Builder().setBitmap(bm).build();
				faces = safeDetector.detect(frame);

				// Check that the detector is actually usable.
				if (safeDetector.isOperational()) {

					final int w = bm.getWidth();
					final int h = bm.getHeight();
					newFaces.clear();
					final int n = faces.size();
					for (int i = 0; i < n; ++i) {
						Face face = faces.valueAt(i);
						addFace(face, w, h);
					}
					useFromCamera = false;
				} else {
					// Face detection is not operational. Use the old library.
					oldDetect(bm);
				}
				detector.release();
			} catch (Throwable e) {
			}
		}
	}

	private void oldDetect(Bitmap bm) {
		newDetector = false;
		int w = bm.getWidth();
		int h = bm.getHeight();

		// Make the image width even.
		if (w != 2 * (w / 2)) {
			// android.media.FaceDetector needs an even width, so an odd-width bitmap is rescaled
			// one column narrower (801 becomes 800), and face positions then refer to that copy.
			bm = Bitmap.createScaledBitmap(bm, 2 * (w / 2), h, true);
			w = bm.getWidth();
			h = bm.getHeight();
		}
		FaceDetector detector = new FaceDetector(w, h, NUM_FACES);

		// findFaces writes at most NUM_FACES results into faces and returns how many it found.
		facesFound = detector.findFaces(bm, faces);
	}

	/**
	 * Runs faceTool on each face and returns the union of the rectangles it reports, starting from
	 * the full image 0,0,w,h so the result always covers at least the whole image. Normalised
	 * faces are scaled back by w on both axes: a midpoint stored as (0.5, 0.4) in a 600-wide image
	 * becomes (300, 240), and eye distance 0.1 becomes 60 pixels.
	 */
	Rect process(int pixels[], int w, int h, FaceTool faceTool) {
		PointF mp = new PointF();
		int left = 0;
		int top = 0;
		int right = w;
		int bottom = h;

		if (useFromCamera || newDetector) {
			int n = newFaces.size();
			for (int i = 0; i < n; ++i) {
				MyFace face = newFaces.get(i);
				float eyesDistance = face.eyesDistance;
				mp.x = face.midPointX * w;
				mp.y = face.midPointY * w; // * w because coordinates are normalized by width
				Rect area = faceTool.process(eyesDistance * w, mp, pixels, w, h);
				left = Math.min(left, area.left);
				right = Math.max(right, area.right);
				top = Math.min(top, area.top);
				bottom = Math.max(bottom, area.bottom);
			}
		} else {
			// Fallback faces are already in pixel units, so they go to the tool unscaled.
			for (int i = 0; i < facesFound; ++i) {
				FaceDetector.Face face = faces[i];
				face.getMidPoint(mp);
				Rect area = faceTool.process(face.eyesDistance(), mp, pixels, w, h);
				left = Math.min(left, area.left);
				right = Math.max(right, area.right);
				top = Math.min(top, area.top);
				bottom = Math.max(bottom, area.bottom);
			}
		}
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Counts from the same store that process and write iterate over.
	 */
	public int numFaces() {
		if (useFromCamera || newDetector) {
			return newFaces.size();
		} else {
			return facesFound;
		}
	}
	
	/**
	 * Switches to the newFaces store and empties it; addFace calls follow, one for each camera
	 * face.
	 */
	public void startFacesFromCamera() {
		useFromCamera = true;
		newFaces.clear();
	}

	/**
	 * Stores a vision Face with both axes divided by w. With both eye landmarks, eye distance is
	 * their Euclidean distance and the midpoint lies between them; otherwise eye distance is half
	 * the face box width and the midpoint is the box centre, so a 200-pixel-wide face in a
	 * 1000-wide image gets 0.1. h is not used.
	 */
	public void addFace(Face face, int w, int h) {
		if (!useFromCamera) {
			useFromCamera = true;
		}
		// -1 marks an eye not found, tested by the >= 0 check below.
		float eye1x = -1;
		float eye1y = -1;
		float eye2x = -1;
		float eye2y = -1;

		List<Landmark> ls = face.getLandmarks();
		final int n = ls.size();
		for (int i = 0; i < n; ++i) {
			Landmark l = ls.get(i);
			if (l.getType() == Landmark.LEFT_EYE) {
				eye1x = l.getPosition().x / w;
				eye1y = l.getPosition().y / w;
			}
			if (l.getType() == Landmark.RIGHT_EYE) {
				eye2x = l.getPosition().x / w;
				eye2y = l.getPosition().y / w;
			}
		}
		MyFace myface = new MyFace();
		if (eye1x >= 0 && eye2x >= 0) {
			myface.eyesDistance = (float) Math.sqrt((eye1x - eye2x) * (eye1x - eye2x) + (eye1y - eye2y) * (eye1y - eye2y));
			myface.midPointX = (eye1x + eye2x) / 2.0f;
			myface.midPointY = (eye1y + eye2y) / 2.0f;
		} else {
			// No landmarks...
			PointF fpos = face.getPosition();
			float fwidth = face.getWidth();
			float fheight = face.getHeight();
			myface.eyesDistance = (fwidth / 2.0f) / w;
			myface.midPointX = (fpos.x + fwidth / 2.0f) / w;
			myface.midPointY = (fpos.y + fheight / 2.0f) / w;
		}
		newFaces.add(myface);
	}
	
	/**
	 * One face as a midpoint and eye distance, all divided by image width.
	 */
	class MyFace {
		float eyesDistance;
		float midPointX;
		float midPointY;
		
		MyFace() {}
		
		/**
		 * Converts a fallback-detector face to the normalised form, dividing both axes by w.
		 */
		MyFace(FaceDetector.Face face, int w, int h) {
			PointF mp = new PointF();
			face.getMidPoint(mp);
			midPointX = mp.x / w;
			midPointY = mp.y / w;
			eyesDistance = face.eyesDistance() / w;
		}
		/**
		 * Writes 12 bytes: midPointX, midPointY, eyesDistance as big-endian floats, ByteBuffer's
		 * default order. Rewinding to 0 after the puts makes the whole buffer the range that is
		 * written.
		 */
		public void write(FileChannel file) throws IOException {
			ByteBuffer tail = ByteBuffer.allocateDirect(3 * 4); // 3 float
			tail.putFloat(midPointX);
			tail.putFloat(midPointY);
			tail.putFloat(eyesDistance);
			((Buffer) tail).position(0);
			file.write(tail);
		}
		/**
		 * Reads the three floats in the order write produced them.
		 */
		public void read(FileChannel file) throws IOException {
			ByteBuffer tail = ByteBuffer.allocateDirect(3 * 4); // 3 float
			file.read(tail);
			((Buffer) tail).position(0);
			midPointX = tail.getFloat();
			midPointY = tail.getFloat();
			eyesDistance = tail.getFloat();
		}
	}

	/**
	 * Writes a 4-byte face count, then each face through MyFace.write. Fallback faces are
	 * converted with the given width, so the stream always holds normalised faces that read can
	 * restore into newFaces.
	 */
	public void write(FileChannel file, int width, int height) throws IOException {
		ByteBuffer tail = ByteBuffer.allocateDirect(4);
		int n = numFaces();
		tail.putInt(numFaces());
		((Buffer) tail).position(0);
		file.write(tail);
		for (int i = 0; i < n; ++i) {
			MyFace f = (useFromCamera || newDetector) ?
				newFaces.get(i) :
				new MyFace(faces[i], width, height);
			f.write(file);
		}
	}
	
	/**
	 * Restores what write produced; setting useFromCamera makes numFaces and the tool methods use
	 * the restored list.
	 */
	public static FaceProcess read(FileChannel file) throws IOException {
		FaceProcess fp = new FaceProcess();
		fp.useFromCamera = true;
		ByteBuffer tail = ByteBuffer.allocateDirect(4);
		file.read(tail);
		((Buffer) tail).position(0);
		int n = tail.getInt();
		for (int i = 0; i < n; ++i) {
			MyFace f = fp.new MyFace();
			f.read(file);
			fp.newFaces.add(f);
		}
		return fp;
	}

	/**
	 * Builds the same union as process, but fetches a fresh random tool from the document for
	 * every face and skips faces whose tool returned null, as FileFaceTool does on any failure.
	 */
	public Rect processRandomTool(Activity parent, int pixels[], int w, int h) {
		PointF mp = new PointF();
		int left = 0;
		int top = 0;
		int right = w;
		int bottom = h;

		if (useFromCamera || newDetector) {
			int n = newFaces.size();
			for (int i = 0; i < n; ++i) {
				FaceTool tool = DeformerDocFactory.getDoc().getRandomFaceTool(parent);
				MyFace face = newFaces.get(i);
				float eyesDistance = face.eyesDistance;
				mp.x = face.midPointX * w;
				mp.y = face.midPointY * w; // * w because coordinates are normalized by width
				Rect area = tool.process(eyesDistance * w, mp, pixels, w, h);
				if (area != null) {
					left = Math.min(left, area.left);
					right = Math.max(right, area.right);
					top = Math.min(top, area.top);
					bottom = Math.max(bottom, area.bottom);
				}
			}
		} else {
			for (int i = 0; i < facesFound; ++i) {
				FaceDetector.Face face = faces[i];
				face.getMidPoint(mp);
				Rect area = DeformerDocFactory.getDoc().getRandomFaceTool(parent)
						.process(face.eyesDistance(), mp, pixels, w, h);
				if (area != null) {
					left = Math.min(left, area.left);
					right = Math.max(right, area.right);
					top = Math.min(top, area.top);
					bottom = Math.max(bottom, area.bottom);
				}
			}
		}
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Draws nothing.
	 */
	public void draw(Canvas c, Point scale) {
	}

}
