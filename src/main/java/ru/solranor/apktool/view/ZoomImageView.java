package ru.solranor.apktool.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers (from 1x up to the maximum scale) and pans with one while
 * zoomed.
 */
public class ZoomImageView extends ImageView {

    private boolean zoomable;
    private float maximumScale = 3f;
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(maximumScale, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                if (scale == 1f) {
                    setTranslationX(0);
                    setTranslationY(0);
                }
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getRawX();
            lastY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && getScaleX() > 1f) {
            setTranslationX(getTranslationX() + event.getRawX() - lastX);
            setTranslationY(getTranslationY() + event.getRawY() - lastY);
            lastX = event.getRawX();
            lastY = event.getRawY();
        }
        return true;
    }
}
