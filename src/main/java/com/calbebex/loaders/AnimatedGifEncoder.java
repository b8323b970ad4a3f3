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

	private int repeat = 0;
	private int delay = 0;
	private OutputStream out;
	private GifEncoder encoder;

	/** 0 loops forever, n > 0 repeats n times. */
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
			out = new BufferedOutputStream(new FileOutputStream(file));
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
				encoder = new GifEncoder(out, width, height, repeat);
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
