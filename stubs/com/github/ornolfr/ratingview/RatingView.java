// A stand-in for ornolfr's RatingView (com.github.ornolfr:rating-view, which no registry serves), for
// this app's code to run here: a row of five stars filled to the rating (halves shown). A touch sets the
// rating to the star touched and tells the listener the old and the new rating.
package com.github.ornolfr.ratingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingView extends View {

    private static final int MAX_COUNT = 5;

    public interface OnRatingChangedListener {
        void onRatingChange(float oldRating, float newRating);
    }

    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private OnRatingChangedListener listener;

    public RatingView(Context context) {
        this(context, null);
    }

    /**
     * The library's XML attributes (star count, star drawables, indicator-only mode, spacing) are
     * not read, so there are always five drawn stars and a touch always changes the rating.
     */
    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyPaint.setColor(Color.LTGRAY);
        filledPaint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(MAX_COUNT, rating));
        invalidate();
    }

    public void setOnRatingChangedListener(OnRatingChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            float oldRating = rating;
            setRating((float) Math.ceil(event.getX() / getWidth() * MAX_COUNT));
            if (listener != null) {
                listener.onRatingChange(oldRating, rating);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / MAX_COUNT;
        float radius = Math.min(cell, getHeight()) / 2f;
        for (int i = 0; i < MAX_COUNT; i++) {
            float cx = cell * i + cell / 2f;
            float cy = getHeight() / 2f;
            starPath(cx, cy, radius);
            canvas.drawPath(star, emptyPaint);
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill >= 0.5f) {
                canvas.save();
                canvas.clipRect(cx - radius, cy - radius, cx - radius + (fill >= 1 ? 2 : 1) * radius, cy + radius);
                canvas.drawPath(star, filledPaint);
                canvas.restore();
            }
        }
    }

    private void starPath(float cx, float cy, float radius) {
        star.reset();
        for (int point = 0; point < 10; point++) {
            double angle = Math.PI / 5 * point - Math.PI / 2;
            float r = point % 2 == 0 ? radius : radius * 0.45f;
            float x = cx + (float) (Math.cos(angle) * r);
            float y = cy + (float) (Math.sin(angle) * r);
            if (point == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
    }
}
