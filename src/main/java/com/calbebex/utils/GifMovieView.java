/*
 * Draws a GIF on a plain View. setMovieResource decodes a file into a Movie. onMeasure asks for
 * the GIF's own size within the parent's limits. Each onDraw chooses the frame for the time since
 * the first draw, scales it, and calls invalidate, so playback loops for as long as the view keeps
 * drawing.
 */
package com.calbebex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Plays a GIF file with android.graphics.Movie, scaled to fit and centred */
public class GifMovieView extends View {

	private Movie mMovie;
	private long mMovieStart;

	public GifMovieView(Context context) {
		super(context);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** Movie does not draw on a hardware canvas. */
	private void init() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Decodes the GIF at path and starts playing it from its first frame.
	 */
	public void setMovieResource(String path) throws FileNotFoundException {
		InputStream is = new BufferedInputStream(new FileInputStream(path), 16 * 1024);
		// Movie.decodeStream returns null when it cannot read the data, and onMeasure and onDraw
		// then treat the view as empty.
		mMovie = Movie.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMovieStart = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
					resolveSize(mMovie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}

		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		// Time wraps at the GIF's duration: with 1,000 ms, 2,350 ms after the start shows position
		// 350. A zero duration stays on time 0.
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);

		// The smaller ratio keeps the aspect ratio. A 600x400 view and a 300x100 GIF give min(2,
		// 4) = 2, so the GIF is drawn 600x200 with offsets (0, 100).
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();

		invalidate();
	}
}
