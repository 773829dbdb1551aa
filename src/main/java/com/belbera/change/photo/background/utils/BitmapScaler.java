package com.belbera.change.photo.background.utils;

import android.graphics.Bitmap;

/**
 * Resizes bitmaps to a target box while keeping their aspect ratio. The given bitmap is left
 * as it is; callers get a new bitmap (or the same one when no change is needed).
 */
public class BitmapScaler {

    /**
     * How the bitmap is placed in the width x height box.
     */
    public enum ScaleMode {
        // Whole bitmap inside the box: at most width x height, one side equal to the box.
        FIT,
        // Box fully covered, then the centre is cut out at exactly width x height.
        CROP
    }

    /**
     * Scales bitmap for a width x height box. For example, 1000x500 into 500x500 gives 500x250
     * with FIT, and with CROP it is scaled to 1000x500 and the middle 500x500 is kept.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, ScaleMode mode) {
        float ratioX = (float) width / bitmap.getWidth();
        float ratioY = (float) height / bitmap.getHeight();
        float ratio = mode == ScaleMode.FIT ? Math.min(ratioX, ratioY) : Math.max(ratioX, ratioY);
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        if (mode == ScaleMode.FIT) {
            // Rounding must not push a side past the box.
            scaledWidth = Math.min(scaledWidth, width);
            scaledHeight = Math.min(scaledHeight, height);
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }
        // Rounding must not leave a side short of the box.
        scaledWidth = Math.max(scaledWidth, width);
        scaledHeight = Math.max(scaledHeight, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2,
                (scaledHeight - height) / 2, width, height);
    }
}
