package com.belbera.change.photo.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a photo and lets the finger erase it to transparency, or paint the photo's own pixels
 * back in undo mode. Strokes go straight into a working copy of the photo; the photo given to
 * setBitmap is never changed.
 */
public class EraserView extends View {

    /**
     * When true, finger strokes restore the original photo instead of erasing it.
     */
    public boolean undoMode;

    // Photo given to setBitmap, the source for undo strokes
    private Bitmap originalBitmap;
    // Mutable copy that strokes are drawn into and onDraw shows
    private Bitmap workingBitmap;
    private Canvas workingCanvas;
    // Whether finger strokes are drawn at all
    private boolean eraserMode;
    // Clears pixels along the stroke
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Copies the original's pixels along the stroke
    private final Paint restorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    // Bitmap-to-view mapping of the last draw, and its inverse for touches
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    // Last touch point, in bitmap pixels
    private float lastX;
    private float lastY;

    public EraserView(Context context) {
        super(context);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setupStroke(erasePaint);
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        setupStroke(restorePaint);
    }

    private static void setupStroke(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Shows a fresh ARGB_8888 copy of bitmap, dropping all earlier strokes. bitmap itself is kept
     * unchanged as the undo source.
     */
    public void setBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        workingCanvas = new Canvas(workingBitmap);
        // The shader of an earlier photo is dropped; the next undo stroke builds a new one.
        restorePaint.setShader(null);
        invalidate();
    }

    /**
     * Stroke width in bitmap pixels, for both erase and undo.
     */
    public void setBrushSize(float size) {
        erasePaint.setStrokeWidth(size);
        restorePaint.setStrokeWidth(size);
    }

    /**
     * Turns finger strokes on or off. When off, touches are not consumed.
     */
    public void setEraserMode(boolean enabled) {
        eraserMode = enabled;
    }

    /**
     * Makes undo strokes paint the original photo: each bitmap pixel under the stroke gets the
     * original pixel at the same position.
     */
    public void prepareUndo() {
        if (originalBitmap != null) {
            restorePaint.setShader(new BitmapShader(originalBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    /**
     * The bitmap is scaled to fit the view and centred. For example, a 100x50 bitmap in a 200x200
     * view is drawn at scale 2 from (0, 50). With a zero-sized view it is drawn 1:1 at (0, 0).
     */
    private void updateMatrix() {
        drawMatrix.reset();
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            float scale = Math.min((float) width / workingBitmap.getWidth(),
                    (float) height / workingBitmap.getHeight());
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate((width - workingBitmap.getWidth() * scale) / 2f,
                    (height - workingBitmap.getHeight() * scale) / 2f);
        }
        drawMatrix.invert(inverseMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (workingBitmap != null) {
            updateMatrix();
            canvas.drawBitmap(workingBitmap, drawMatrix, bitmapPaint);
        }
    }

    /**
     * Down marks a dot and each move draws a line from the last point, straight into the working
     * bitmap: erased to transparent, or in undo mode restored from the original.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!eraserMode || workingBitmap == null) {
            return false;
        }
        updateMatrix();
        float[] point = {event.getX(), event.getY()};
        inverseMatrix.mapPoints(point);
        if (undoMode && restorePaint.getShader() == null) {
            prepareUndo();
        }
        Paint paint = undoMode ? restorePaint : erasePaint;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                workingCanvas.drawPoint(point[0], point[1], paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                workingCanvas.drawLine(lastX, lastY, point[0], point[1], paint);
                break;
            default:
                break;
        }
        lastX = point[0];
        lastY = point[1];
        invalidate();
        return true;
    }
}
