/*
 * Pulls frames from a GetFrame callback, fits each onto a fixed-size ARGB canvas, converts it to
 * YUV 4:2:0 and feeds an H.264 MediaCodec encoder whose output a MediaMuxer writes to an MP4 file.
 * encode runs one loop that alternates between queueing a frame and draining one output buffer.
 * The muxer track is added only when the encoder reports its output format, and samples are
 * written only after that. fillInput picks the byte layout for the chosen colour format, and
 * fillPlane converts pixels and averages chroma. The bitmap, codec and muxer are released in
 * encode's finally block, whatever the outcome.
 */
package com.calroren.deformerfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Encodes the frames that GetFrame hands out, until it returns null, into an H.264 MP4 file. It
 * runs on the caller's thread.
 */
public class VideoEncoder {
	/**
	 * A null return ends the input; the frame index starts at 0 and grows by one for each bitmap
	 * accepted.
	 */
	public interface GetFrame {
		Bitmap getFrame(int frame);
	}

	private static final String MIME = "video/avc";
	private GetFrame getFrame;
	private int frameRate;

	public VideoEncoder(GetFrame getFrame, int frameRate) {
		this.getFrame = getFrame;
		this.frameRate = frameRate;
	}

	/**
	 * Returns true only if the muxer started and at least one frame was queued; a missing colour
	 * format, any exception or a stalled encoder gives false.
	 */
	public boolean encode(String path, int width, int height, int bitRate) {
		MediaCodec codec = null;
		MediaMuxer muxer = null;
		boolean muxerStarted = false;
		Bitmap scaled = null;
		try {
			codec = MediaCodec.createEncoderByType(MIME);
			int colorFormat = 0;
			// The flexible format wins wherever it appears in the list; otherwise the first
			// semi-planar or planar format is kept, because later ones replace only a zero.
			for (int f : codec.getCodecInfo().getCapabilitiesForType(MIME).colorFormats) {
				if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
						|| (colorFormat == 0 && (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
						|| f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)))
					colorFormat = f;
			}
			if (colorFormat == 0)
				return false;

			MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			// A key frame every second.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaled);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int[] argb = new int[width * height];
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Stays -1 until INFO_OUTPUT_FORMAT_CHANGED; writes are gated on muxerStarted, not on
			// track.
			int track = -1;
			int frame = 0;
			int idle = 0;
			boolean inputDone = false;

			while (true) {
				if (!inputDone) {
					// Timeouts are in microseconds, so this waits at most 10 ms and then goes on
					// to drain output.
					int in = codec.dequeueInputBuffer(10000);
					if (in >= 0) {
						// Presentation time in microseconds: frame 15 at 15 fps gives 1000000.
						long pts = frame * 1000000L / frameRate;
						Bitmap bm = getFrame.getFrame(frame);
						if (bm == null) {
							// An empty buffer carrying END_OF_STREAM; the encoder later returns an
							// output buffer with the same flag, which ends the loop.
							codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							// Fits the frame into width x height, centred on black.
							float s = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
							Matrix m = new Matrix();
							m.postScale(s, s);
							m.postTranslate((width - s * bm.getWidth()) / 2, (height - s * bm.getHeight()) / 2);
							canvas.drawColor(Color.BLACK);
							canvas.drawBitmap(bm, m, paint);
							scaled.getPixels(argb, 0, width, 0, 0, width, height);
							fillInput(codec, in, colorFormat, argb, width, height);
							// One frame's 4:2:0 size: 128x72 gives 9216 Y bytes plus 2304 each for
							// U and V, 13824 in all.
							codec.queueInputBuffer(in, 0, width * height * 3 / 2, pts, 0);
							frame++;
						}
					}
				}

				// Output is drained on every pass, even while input is still pending.
				int out = codec.dequeueOutputBuffer(info, 10000);
				if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					track = muxer.addTrack(codec.getOutputFormat());
					muxer.start();
					muxerStarted = true;
				} else if (out >= 0) {
					idle = 0;
					ByteBuffer data = codec.getOutputBuffer(out);
					// Codec-config buffers are not written as samples; the muxer gets the codec
					// setup through the format passed to addTrack.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
						data.position(info.offset);
						data.limit(info.offset + info.size);
						muxer.writeSampleData(track, data, info);
					}
					codec.releaseOutputBuffer(out, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						break;
				} else if (inputDone && ++idle > 500) {
					// The encoder gave nothing for 5 seconds after the last frame.
					return false;
				}
			}
			// If END_OF_STREAM came before any format change, or no frame was given, this is
			// false.
			return muxerStarted && frame > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (scaled != null)
				scaled.recycle();
			if (codec != null) {
				try {
					// Exceptions from stop are swallowed so that release still runs.
					codec.stop();
				} catch (Exception e) {
				}
				codec.release();
			}
			if (muxer != null) {
				try {
					// A muxer that never started is only released, not stopped, since stop is
					// invalid before start.
					if (muxerStarted)
						muxer.stop();
				} catch (Exception e) {
				}
				muxer.release();
			}
		}
	}

	/**
	 * Converts ARGB to YUV 4:2:0 (BT.601, video range) into the codec's input buffer: through its
	 * Image planes for the flexible format, else (or when it has no Image) as I420 or NV12 bytes.
	 */
	private static void fillInput(MediaCodec codec, int index, int colorFormat, int[] argb, int w, int h) {
		Image image = null;
		// An Image is asked for only with the flexible format; without one the byte-buffer path
		// below is used.
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
			image = codec.getInputImage(index);
		if (image != null) {
			Image.Plane[] p = image.getPlanes();
			for (int c = 0; c < 3; c++)
				fillPlane(p[c].getBuffer(), 0, p[c].getRowStride(), p[c].getPixelStride(), c, argb, w, h);
		} else {
			ByteBuffer buf = codec.getInputBuffer(index);
			// Without an Image, every format except planar (the flexible one included) is written
			// as NV12.
			boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			// I420: Y at 0, U at w*h and V at w*h*5/4, both with row stride w/2. NV12: U and V
			// interleaved from w*h with pixel stride 2, V one byte after U. For 128x72 the planar
			// V starts at 11520.
			fillPlane(buf, 0, w, 1, 0, argb, w, h);
			fillPlane(buf, w * h, planar ? w / 2 : w, planar ? 1 : 2, 1, argb, w, h);
			fillPlane(buf, planar ? w * h * 5 / 4 : w * h + 1, planar ? w / 2 : w, planar ? 1 : 2, 2, argb, w, h);
		}
	}

	/**
	 * Plane 0 is Y at full size; planes 1 (U) and 2 (V) take the mean of each 2x2 block.
	 */
	private static void fillPlane(ByteBuffer buf, int offset, int rowStride, int pixelStride, int plane, int[] argb, int w, int h) {
		// Chroma is one sample per 2x2 block, averaged with integer division.
		int step = plane == 0 ? 1 : 2;
		for (int y = 0; y < h / step; y++) {
			for (int x = 0; x < w / step; x++) {
				int r = 0, g = 0, b = 0;
				for (int dy = 0; dy < step; dy++) {
					for (int dx = 0; dx < step; dx++) {
						int p = argb[(y * step + dy) * w + x * step + dx];
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
					}
				}
				int n = step * step;
				r /= n;
				g /= n;
				b /= n;
				int v;
				// BT.601 integer coefficients. Pure red (r=255, g=b=0) gives Y =
				// ((16830+128)>>8)+16 = 82, U = (-9562>>8)+128 = 90 and V = (28688>>8)+128 = 240.
				if (plane == 0)
					v = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				else if (plane == 1)
					v = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
				else
					v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
				// An absolute put leaves the buffer position alone; the byte cast keeps the low 8
				// bits, so 240 is stored as -16.
				buf.put(offset + y * rowStride + x * pixelStride, (byte) v);
			}
		}
	}
}
