package com.belbera.change.photo.background.multitouch.layers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A layer showing a bitmap centred on the layer's centre.
 */
public class BitmapLayer extends Layer {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** The resources are not needed to draw a bitmap; the parameter matches the callers. */
    public BitmapLayer(Bitmap bitmap, Resources resources) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();
    }

    /**
     * True when the point lies inside the scaled, rotated bitmap. The point is turned back by the
     * angle about the centre and then tested against the scaled half-size.
     */
    public boolean contains(float x, float y) {
        float dx = x - centerX, dy = y - centerY;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double rx = dx * cos + dy * sin;
        double ry = -dx * sin + dy * cos;
        return Math.abs(rx) <= bitmap.getWidth() / 2f * Math.abs(scaleX)
                && Math.abs(ry) <= bitmap.getHeight() / 2f * Math.abs(scaleY);
    }
}
