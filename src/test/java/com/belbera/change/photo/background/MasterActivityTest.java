/*
 * Exercises the editor screen under Robolectric with native graphics, starting it with a 200 x 100
 * PNG passed in the "mImageUri" extra. Tests touch the photo and the sticker view with built
 * motion events and tap panel buttons. They then read back the bitmaps, image matrix, colour
 * filter and layers the views hold. The helpers use the activity kept in a field, so launch must
 * run before any of them; clicks drain the main looper for a second so that layout can run.
 */
package com.belbera.change.photo.background;

import static android.view.MotionEvent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belbera.change.photo.background.multitouch.layers.Layer;
import com.belbera.change.photo.background.multitouch.photosortr.PhotoSortrView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The editor as EraserActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MasterActivityTest {

    private MasterActivity a;

    /** A w x h PNG, red on the left half and blue on the right. */
    private static File png(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < h; y++) b.setPixel(x, y, Color.RED);
        }
        // The file goes in the app's cache folder, and a later call with the same name overwrites
        // it.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private void launch() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class)
                .putExtra("mImageUri", png("photo.png", 200, 100).getPath());
        a = Robolectric.buildActivity(MasterActivity.class, i).setup().get();
    }

    /**
     * The unchecked cast lets each call site take the view type it assigns to; a wrong type fails
     * there with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) a.findViewById(id);
    }

    /** Clicks and lets layout run. */
    private void click(int id) {
        v(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void touch(View view, int action, float... xy) {
        TouchEvents.send(view, action, xy);
    }

    /** Two fingers go down at the first pair, move to the second pair and lift. */
    private void pinch(View view, float[] from, float[] to) {
        // The second finger is pointer index 1, packed into the action with
        // ACTION_POINTER_INDEX_SHIFT; the first down event carries only the first pair.
        int second = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
        touch(view, ACTION_DOWN, from[0], from[1]);
        touch(view, second, from);
        touch(view, ACTION_MOVE, to);
        touch(view, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), to);
        touch(view, ACTION_UP, to[0], to[1]);
    }

    private Bitmap shown(int id) {
        ImageView view = v(id);
        // The photo is read from the ImageView's drawable; any other id, here the background, is
        // read from the view's background.
        BitmapDrawable d = (BitmapDrawable) (id == R.id.mainImageView ? view.getDrawable() : view.getBackground());
        return d.getBitmap();
    }

    private boolean backgroundIs(int res) {
        // sameAs compares size, config and every pixel, so the shown background must equal the
        // decoded resource exactly.
        return shown(R.id.bgImageView).sameAs(BitmapFactory.decodeResource(a.getResources(), res));
    }

    @Test
    public void photoShowsOverBg9AndMovesScalesAndTurns() throws Exception {
        launch();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        Bitmap photo = shown(R.id.mainImageView);
        // 200x100 fitted into the screen less 160 dp: the width fills.
        assertEquals(dm.widthPixels, photo.getWidth());
        assertEquals(dm.widthPixels / 2, photo.getHeight());
        assertTrue(backgroundIs(R.drawable.bg9));

        ImageView main = v(R.id.mainImageView);
        touch(main, ACTION_DOWN, 50, 50);
        touch(main, ACTION_MOVE, 80, 90);
        touch(main, ACTION_UP, 80, 90);
        float[] m = new float[9];
        main.getImageMatrix().getValues(m);
        // A one-finger drag from (50, 50) to (80, 90) must translate the matrix by (30, 40).
        assertEquals(30, m[Matrix.MTRANS_X], 0.01);
        assertEquals(40, m[Matrix.MTRANS_Y], 0.01);

        // Spacing 60 -> 120 and the finger line turns a quarter: scale 2, turned 90 degrees.
        pinch(main, new float[]{70, 100, 130, 100}, new float[]{100, 70, 100, 190});
        main.getImageMatrix().getValues(m);
        // A 90 degree turn at scale 2 puts 2 * cos 90 = 0 in MSCALE_X and 2 * sin 90 = 2 in
        // MSKEW_Y.
        assertEquals(0, m[Matrix.MSCALE_X], 0.01);
        assertEquals(2, m[Matrix.MSKEW_Y], 0.01);
    }

    @Test
    public void backgroundPanelMarksTheTappedThumbAndPicksFromGallery() throws Exception {
        launch();
        click(R.id.backgroundBtn);
        assertEquals(VISIBLE, v(R.id.panelBackground).getVisibility());
        RecyclerView list = v(R.id.bgListView);
        assertEquals(17, list.getAdapter().getItemCount());
        for (int pos : new int[]{2, 4}) {
            // Taps positions 2 and then 4. Only the last one tapped may show its selected mark,
            // and bg5 becomes the background.
            list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.filter_root).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(GONE, selected(list, 2));
        assertEquals(VISIBLE, selected(list, 4));
        assertTrue(backgroundIs(R.drawable.bg5));

        click(R.id.fromGallery);
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The gallery is opened for a result with request code 3 and ACTION_PICK.
        assertEquals(3, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Intent data = new Intent().setData(Uri.fromFile(png("pick.png", 100, 100)));
        // A cancelled result with the same data must leave bg5 in place.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, data);
        assertTrue(backgroundIs(R.drawable.bg5));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, data);
        // Cropped to fill the screen width x (height - 160 dp).
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        Bitmap bg = shown(R.id.bgImageView);
        assertEquals(dm.widthPixels, bg.getWidth());
        // 160 dp is converted with the screen density before it is taken off the height.
        assertEquals((int) (dm.heightPixels - 160 * dm.density), bg.getHeight());

        click(R.id.btn_bg_close);
        assertEquals(GONE, v(R.id.panelBackground).getVisibility());
    }

    private static int selected(RecyclerView list, int pos) {
        return list.findViewHolderForAdapterPosition(pos).itemView
                .findViewById(R.id.bg_thumb_selected).getVisibility();
    }

    @Test
    public void mirrorFlipsAndFlipsBack() throws Exception {
        launch();
        int right = shown(R.id.mainImageView).getWidth() - 1;
        // Each tap mirrors the shown bitmap. The first tap puts blue at the left edge and red at
        // the right; the second brings red back to the left.
        for (int c : new int[]{Color.BLUE, Color.RED}) {
            click(R.id.mirrorBtn);
            assertEquals(c, shown(R.id.mainImageView).getPixel(0, 0));
            assertEquals(c == Color.RED ? Color.BLUE : Color.RED, shown(R.id.mainImageView).getPixel(right, 0));
        }
    }

    @Test
    public void adjustShowsOneSliderAndEachSetsItsFilter() throws Exception {
        launch();
        click(R.id.settingBtn);
        assertEquals(VISIBLE, v(R.id.panelSetting).getVisibility());
        int[] buttons = {R.id.btn_brightness, R.id.btn_contrast, R.id.btn_saturation, R.id.btn_hue};
        int[] bars = {R.id.brightSeek, R.id.contrastSeek, R.id.saturationSeek, R.id.hueSeek};
        // The expected saturation and hue matrices are built with the same ColorMatrix calls. -360
        // / π degrees equals -2 radians of rotation about axis 0.
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        ColorMatrix hue = new ColorMatrix();
        hue.setRotate(0, (float) (-360 / Math.PI));
        // Brightness 40 adds 40 to each colour channel; contrast 2 doubles each colour channel and
        // adds 0.5.
        float[][] expected = {{1, 0, 0, 0, 40, 0, 1, 0, 0, 40, 0, 0, 1, 0, 40, 0, 0, 0, 1, 0},
                {2, 0, 0, 0, .5f, 0, 2, 0, 0, .5f, 0, 0, 2, 0, .5f, 0, 0, 0, 1, 0},
                grey.getArray(), hue.getArray()};
        for (int i = 0; i < 4; i++) {
            click(buttons[i]);
            for (int j = 0; j < 4; j++) {
                // Only the tapped control's slider may be visible; the other three must be gone.
                assertEquals(i == j ? VISIBLE : GONE, v(bars[j]).getVisibility());
            }
            // Brightness 40, contrast at the right end (2), saturation 0, hue at the left end (-1).
            View bar = v(bars[i]);
            // A SeekBar is set by progress: 40 for brightness, 0 otherwise. Any other slider is
            // touched at its right edge for contrast or its left edge for hue.
            if (bar instanceof SeekBar) {
                ((SeekBar) bar).setProgress(i == 0 ? 40 : 0);
            } else {
                touch(bar, ACTION_DOWN, i == 1 ? bar.getWidth() : 0, 10);
            }
            // The matrix is copied out of the photo's filter and compared entry by entry within
            // 1e-4.
            ColorMatrix m = new ColorMatrix();
            ((ColorMatrixColorFilter) ((ImageView) v(R.id.mainImageView)).getColorFilter()).getColorMatrix(m);
            assertArrayEquals(expected[i], m.getArray(), 1e-4f);
        }
    }

    @Test
    public void stickersBecomeLayersThatMoveScaleTurnRiseAndDelete() throws Exception {
        launch();
        PhotoSortrView sorter = v(R.id.photoSorter);
        for (int pos : new int[]{0, 5}) {
            click(R.id.stickerBtn);
            assertEquals(VISIBLE, v(R.id.stickerViewPager).getVisibility());
            RecyclerView grid = v(R.id.stickerRecyclerView);
            // The sticker grid has three columns and 56 stickers; tapping one hides the pager and
            // adds a layer.
            assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            assertEquals(56, grid.getAdapter().getItemCount());
            grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
            assertEquals(GONE, v(R.id.stickerViewPager).getVisibility());
        }
        assertEquals(2, sorter.photos.size());
        // Both layers start centred. The drawing must show sticker6's pixel (32, 32) at the shared
        // centre, so the second layer added is drawn on top.
        Layer first = sorter.photos.get(0), second = sorter.photos.get(1);
        float x = first.getCenterX(), y = first.getCenterY();
        Bitmap drawn = Bitmap.createBitmap(sorter.getWidth(), sorter.getHeight(), Bitmap.Config.ARGB_8888);
        sorter.draw(new Canvas(drawn));
        assertEquals(BitmapFactory.decodeResource(a.getResources(), R.mipmap.sticker6).getPixel(32, 32),
                drawn.getPixel((int) x, (int) y));

        // Both start centred; the top one is dragged aside, then a touch raises the other.
        touch(sorter, ACTION_DOWN, x, y);
        touch(sorter, ACTION_MOVE, x + 100, y);
        touch(sorter, ACTION_UP, x + 100, y);
        // The drag starts over both layers but moves only the second one, the one on top.
        assertEquals(x + 100, second.getCenterX(), 0.01);
        touch(sorter, ACTION_DOWN, x, y);
        touch(sorter, ACTION_UP, x, y);
        // A tap at the old centre now hits only the first layer, which moves to the end of the
        // list, the top.
        assertSame(first, sorter.photos.get(1));

        // Mode 1: spacing 60 -> 120, finger line turned a quarter.
        pinch(sorter, new float[]{x - 30, y, x + 30, y}, new float[]{x, y - 60, x, y + 60});
        // A spacing of 60 growing to 120 gives scale 2 on both axes, and the finger line turning
        // from horizontal to vertical gives π / 2.
        assertEquals(2, first.getScaleX(), 0.01);
        assertEquals(2, first.getScaleY(), 0.01);
        assertEquals(Math.PI / 2, first.getAngle(), 0.01);
        // Mode 2: X and Y scale apart, no turn.
        assertTrue(a.onKeyDown(23, null));
        // Key code 23 must be handled and return true before this pinch. The gap goes from (80,
        // 80) to (160, 80), so X scale doubles from 2 to 4 while Y stays 2 and the angle stays π /
        // 2.
        pinch(sorter, new float[]{x - 40, y - 40, x + 40, y + 40}, new float[]{x - 80, y - 40, x + 80, y + 40});
        assertEquals(4, first.getScaleX(), 0.01);
        assertEquals(2, first.getScaleY(), 0.01);
        assertEquals(Math.PI / 2, first.getAngle(), 0.01);

        // Two taps on the first layer bring up a confirm dialog; its positive button removes that
        // layer and leaves the second.
        for (int i = 0; i < 2; i++) {
            touch(sorter, ACTION_DOWN, x, y);
            touch(sorter, ACTION_UP, x, y);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sorter.photos.size());
        assertSame(second, sorter.photos.get(0));
    }

    @Test
    public void backClosesPanelsOneByOneThenLeaves() throws Exception {
        launch();
        click(R.id.stickerBtn);
        click(R.id.backgroundBtn);
        click(R.id.settingBtn);
        int[] order = {R.id.panelSetting, R.id.panelBackground, R.id.stickerViewPager};
        // The background panel's animation object is kept to check that closing the top panel does
        // not replace it.
        Object opened = v(R.id.panelBackground).getAnimation();
        // Back closes the panels in the reverse of their opening order, settings first, and the
        // activity stays open until all three are gone.
        for (int i = 0; i < 3; i++) {
            a.onBackPressed();
            if (i == 0) {
                // Only the closing panel slides down; the background panel stays as it was.
                assertSame(opened, v(R.id.panelBackground).getAnimation());
            }
            for (int j = 0; j < 3; j++) {
                assertEquals(j <= i ? GONE : VISIBLE, v(order[j]).getVisibility());
            }
            assertFalse(a.isFinishing());
        }
        // A fourth back, with no panel open, finishes the editor.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
