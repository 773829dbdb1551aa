package com.belbera.change.photo.background.multitouch.controller;

import android.view.MotionEvent;

/**
 * Turns touch events into drag, pinch and turn gestures on one selected object.
 * <p>
 * On DOWN the selector picks the object under the finger. Each MOVE builds a new TransformState
 * from the object's start state and the finger movement since the gesture was anchored, and hands
 * it to the selector. The gesture is re-anchored whenever a finger is added or lifted, so the
 * object does not jump. Angles are in radians.
 */
public class MultiTouchController<T> {

    /** Spans below this many pixels are too short to scale an axis from or to. */
    private static final float MIN_SPAN = 10f;

    private final Selector selector;
    private final PointerState current = new PointerState();
    private final TransformState startTransform = new TransformState();
    private final TransformState newTransform = new TransformState();

    /** The object being moved, or null when the gesture started on empty space. */
    private Object selected;

    // Pointer values at the moment the gesture was last anchored.
    private int startCount;
    private float startMidX, startMidY, startSpacing, startSpanX, startSpanY, startFingerAngle;

    public MultiTouchController(Selector selector) {
        this.selector = selector;
    }

    /**
     * Feeds one touch event into the gesture. Returns true for every event it handles, so the
     * view keeps receiving the rest of the gesture.
     */
    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                current.set(event, -1, true);
                selected = selector.getPhotoAt(current);
                selector.dragPhoto(selected, current);
                anchor();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                current.set(event, -1, true);
                anchor();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer is still in this event; leave it out so the remaining
                // fingers carry on from where they are.
                current.set(event, event.getActionIndex(), true);
                anchor();
                return true;
            case MotionEvent.ACTION_MOVE:
                current.set(event, -1, true);
                if (current.getPointerCount() != startCount) {
                    anchor();
                } else if (selected != null) {
                    move();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current.set(event, -1, false);
                selected = null;
                selector.dragPhoto(null, current);
                return true;
            default:
                return false;
        }
    }

    /** Records the selected object's state and the current pointers as the gesture start. */
    private void anchor() {
        if (selected != null) {
            selector.getPhotoState(selected, startTransform);
        }
        startCount = current.getPointerCount();
        startMidX = current.getMidX();
        startMidY = current.getMidY();
        startSpacing = current.getSpacing();
        startSpanX = current.getSpanX();
        startSpanY = current.getSpanY();
        startFingerAngle = current.getFingerAngle();
    }

    /** Builds the new state from the start state and the pointer change, and hands it on. */
    private void move() {
        TransformState s = startTransform;
        float centerX = s.centerX + current.getMidX() - startMidX;
        float centerY = s.centerY + current.getMidY() - startMidY;
        float scale = s.scale, scaleX = s.scaleX, scaleY = s.scaleY, angle = s.angle;
        if (startCount >= 2) {
            if (startSpacing > 0) {
                scale = s.scale * current.getSpacing() / startSpacing;
            }
            if (startSpanX > MIN_SPAN && current.getSpanX() > MIN_SPAN) {
                scaleX = s.scaleX * current.getSpanX() / startSpanX;
            }
            if (startSpanY > MIN_SPAN && current.getSpanY() > MIN_SPAN) {
                scaleY = s.scaleY * current.getSpanY() / startSpanY;
            }
            // The turn is kept within -PI..PI so crossing the atan2 seam does not flip the object.
            double turn = current.getFingerAngle() - startFingerAngle;
            while (turn > Math.PI) turn -= 2 * Math.PI;
            while (turn < -Math.PI) turn += 2 * Math.PI;
            angle = (float) (s.angle + turn);
        }
        newTransform.setTransform(centerX, centerY, s.updateScale, scale,
                s.updateScaleXY, scaleX, scaleY, s.updateAngle, angle);
        selector.setPhotoState(selected, newTransform, current);
    }

    /**
     * Callbacks into the view that owns the objects.
     */
    public interface Selector {
        /** Returns the object under the touch point, or null. */
        Object getPhotoAt(PointerState st);

        /** Called with the hit (or null) when a gesture starts, and with null when it ends. */
        void dragPhoto(Object photo, PointerState st);

        /** Fills oPos with the object's current centre, scale, angle and update flags. */
        void getPhotoState(Object photo, TransformState oPos);

        /** Not consulted by this controller. */
        boolean acceptsPhoto(PointerState startState, Object selection);

        /** Applies the new state to the object; returns true when it changed. */
        boolean setPhotoState(Object selection, TransformState oPos, PointerState st);
    }

    /**
     * Positions and pressures of the fingers currently down.
     */
    public static class PointerState {
        private static final int MAX_POINTERS = 20;

        private final float[] xs = new float[MAX_POINTERS];
        private final float[] ys = new float[MAX_POINTERS];
        private final float[] pressures = new float[MAX_POINTERS];
        private int pointerCount;
        private boolean active;

        public PointerState() {
        }

        /** Reads the event's pointers, leaving out the one at index skip (-1 keeps all). */
        private void set(MotionEvent event, int skip, boolean active) {
            int n = 0;
            for (int i = 0; i < event.getPointerCount() && n < MAX_POINTERS; i++) {
                if (i == skip) {
                    continue;
                }
                xs[n] = event.getX(i);
                ys[n] = event.getY(i);
                pressures[n] = event.getPressure(i);
                n++;
            }
            pointerCount = n;
            this.active = active;
        }

        public void copyFrom(PointerState other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTERS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTERS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTERS);
            pointerCount = other.pointerCount;
            active = other.active;
        }

        /** True while at least one finger is down. */
        public boolean isActive() {
            return active;
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getPointerCount() {
            return pointerCount;
        }

        /** X of the first pointer, which is the touch point. */
        public float getX() {
            return xs[0];
        }

        /** Y of the first pointer, which is the touch point. */
        public float getY() {
            return ys[0];
        }

        // The helpers below use the first two pointers; with one pointer the midpoint is that
        // pointer and the spacing, spans and angle are 0.

        private boolean twoFingers() {
            return pointerCount >= 2;
        }

        private float getMidX() {
            return twoFingers() ? (xs[0] + xs[1]) / 2f : xs[0];
        }

        private float getMidY() {
            return twoFingers() ? (ys[0] + ys[1]) / 2f : ys[0];
        }

        private float getSpanX() {
            return twoFingers() ? Math.abs(xs[1] - xs[0]) : 0f;
        }

        private float getSpanY() {
            return twoFingers() ? Math.abs(ys[1] - ys[0]) : 0f;
        }

        private float getSpacing() {
            return (float) Math.hypot(getSpanX(), getSpanY());
        }

        /** Angle in radians of the line from the first finger to the second. */
        private float getFingerAngle() {
            return twoFingers() ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0f;
        }
    }

    /**
     * Centre, scale and angle (radians) of an object, with flags saying which of the uniform
     * scale, the separate X/Y scales and the angle should be applied.
     */
    public static class TransformState {
        private float centerX, centerY, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void setTransform(float centerX, float centerY, boolean updateScale, float scale,
                                 boolean updateScaleXY, float scaleX, float scaleY,
                                 boolean updateAngle, float angle) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        public boolean isUpdateScale() {
            return updateScale;
        }

        public boolean isUpdateScaleXY() {
            return updateScaleXY;
        }

        public boolean isUpdateAngle() {
            return updateAngle;
        }
    }
}
