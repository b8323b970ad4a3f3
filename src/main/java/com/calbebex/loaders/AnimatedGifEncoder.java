package com.calbebex.loaders;

import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes Bitmaps as the frames of an animated GIF file through com.squareup.gifencoder. Every frame
 * must have the size of the first one.
 */
public class AnimatedGifEncoder {
	private static final String TAG = "AnimatedGifEncoder";

	/** GifEncoder writes the NETSCAPE2.0 loop block as bytes 13 to 31, after header and screen. */
	private static final int LOOP_BLOCK_START = 13;
	private static final int LOOP_BLOCK_END = 32;

	private int repeat = -1;
	private int delay = 0;
	private OutputStream out;
	private GifEncoder encoder;

	/** 0 loops forever, n > 0 repeats n times, -1 plays once (no loop block). */
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	/** Sets the delay between frames to 1000 / fps milliseconds, rounded. */
	public void setFrameRate(int fps) {
		if (fps > 0) {
			delay = Math.round(1000f / fps);
		}
	}

	/** Opens the output file. */
	public boolean start(String file) {
		try {
			final OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file));
			// GifEncoder always writes the loop block; it is skipped here when the GIF plays once.
			out = new OutputStream() {
				private int written = 0;

				@Override
				public void write(int b) throws IOException {
					if (repeat >= 0 || written < LOOP_BLOCK_START || written >= LOOP_BLOCK_END) {
						fileOut.write(b);
					}
					written++;
				}

				@Override
				public void close() throws IOException {
					fileOut.close();
				}
			};
			encoder = null;
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not open " + file, e);
			return false;
		}
	}

	public boolean addFrame(Bitmap frame) {
		if (out == null || frame == null) {
			return false;
		}
		try {
			int width = frame.getWidth();
			int height = frame.getHeight();
			if (encoder == null) {
				encoder = new GifEncoder(out, width, height, Math.max(repeat, 0));
			}
			int[][] rgb = new int[height][width];
			for (int y = 0; y < height; y++) {
				frame.getPixels(rgb[y], 0, width, 0, y, width, 1);
			}
			encoder.addImage(Image.fromRgb(rgb), new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Could not add frame", e);
			return false;
		}
	}

	/** Ends the GIF and closes the file. */
	public boolean finish() {
		if (out == null) {
			return false;
		}
		boolean ok = true;
		try {
			if (encoder != null) {
				encoder.finishEncoding();
			}
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not finish", e);
			ok = false;
		}
		out = null;
		encoder = null;
		return ok;
	}
}
