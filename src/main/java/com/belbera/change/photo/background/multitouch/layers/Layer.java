package com.belbera.change.photo.background.multitouch.layers;

import android.content.Context;
import android.graphics.Canvas;

import com.belbera.change.photo.background.multitouch.controller.MultiTouchController.TransformState;

/**
 * Something drawn on the photo sorter at a centre point, with X/Y scale and an angle in radians.
 */
public abstract class Layer {

    protected float centerX, centerY;
    protected float scaleX = 1f, scaleY = 1f;
    protected float angle;

    /** Puts the layer at the given centre, unscaled and unrotated. */
    public void initPosition(Context context, float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        scaleX = 1f;
        scaleY = 1f;
        angle = 0f;
    }

    /**
     * Takes the centre from the state, the uniform scale when its updateScale flag is set (else
     * the X/Y scales when updateScaleXY is set) and the angle when updateAngle is set.
     * Returns true when any of these changed.
     */
    public boolean applyTransform(TransformState st) {
        float sx = scaleX, sy = scaleY, a = angle;
        if (st.isUpdateScale()) {
            sx = st.getScale();
            sy = st.getScale();
        } else if (st.isUpdateScaleXY()) {
            sx = st.getScaleX();
            sy = st.getScaleY();
        }
        if (st.isUpdateAngle()) {
            a = st.getAngle();
        }
        boolean changed = st.getCenterX() != centerX || st.getCenterY() != centerY
                || sx != scaleX || sy != scaleY || a != angle;
        centerX = st.getCenterX();
        centerY = st.getCenterY();
        scaleX = sx;
        scaleY = sy;
        angle = a;
        return changed;
    }

    /** Draws the layer at its centre, scale and angle. */
    public abstract void draw(Canvas canvas);

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /** The angle in radians, clockwise on screen. */
    public float getAngle() {
        return angle;
    }
}
