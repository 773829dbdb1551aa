package com.belbera.change.photo.background.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container that zooms and moves its children. While the touch listener is enabled it takes
 * every gesture: two fingers pinch to scale, one finger drags to translate. While disabled,
 * touches pass through to the children untouched.
 */
public class ZoomLayout extends FrameLayout {

    // Whether pinch and drag gestures are handled here
    private boolean touchListenerEnabled;
    // Current scale and translation applied to the children
    private float scale = 1f;
    private float translationX;
    private float translationY;
    // Last position of the dragging finger
    private float lastX;
    private float lastY;
    // Finger distance and scale when the pinch started; 0 means no pinch
    private float startDistance;
    private float startScale = 1f;

    public ZoomLayout(Context context) {
        super(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns pinch zoom and drag on or off. When off, touches reach the children.
     */
    public void setTouchListenerEnabled(boolean enabled) {
        touchListenerEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the down event routes the whole gesture to onTouchEvent.
        return touchListenerEnabled;
    }

    /**
     * The scale is the pinch start scale times the current finger distance over the distance at
     * the second finger's down. A one-finger move shifts the children by the same pixels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchListenerEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                startDistance = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                startScale = scale;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with a finger that stays down, without a jump.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                startDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    if (startDistance > 0) {
                        scale = startScale * distance(event) / startDistance;
                        applyTransform();
                    }
                } else {
                    translationX += event.getX() - lastX;
                    translationY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    applyTransform();
                }
                break;
            default:
                break;
        }
        return true;
    }

    // Distance between the first two pointers
    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Children scale around their own centre (the default pivot).
    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(translationX);
            child.setTranslationY(translationY);
        }
    }
}
