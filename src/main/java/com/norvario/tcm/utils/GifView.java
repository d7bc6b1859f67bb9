/*
 * Plays a GIF from a raw resource. setMovieResource decodes it and re-measures the view to the
 * movie's size. onDraw then keeps redrawing the frame for the time elapsed since the first draw.
 */
package com.norvario.tcm.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放raw资源中的GIF
 */
public class GifView extends View {
    private Movie movie;
    /**
     * Uptime of the first draw; 0 means playback has not started.
     */
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie只能用软件绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(movie.width(), movie.height());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // Loops over the duration. With a 1000 ms duration and 2500 ms elapsed, time 500 is drawn.
        // A zero duration draws frame 0 once and schedules no redraw.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        movie.draw(canvas, 0, 0);
        if (duration > 0) {
            invalidate();
        }
    }
}
