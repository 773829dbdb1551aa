/*
 * Drives the eraser screen under Robolectric with native graphics at xhdpi, where one dp is two
 * pixels. Each test writes a photo to a temp file and starts the activity with that path in the
 * "mImageUri" extra. It waits until the zoom container gains its child, then taps buttons, sends
 * touches to the container and reads pixels from a software drawing of that child. The activity,
 * container, child, loading dialog and centre fields are set only by open, so every helper except
 * idle needs open to have run first.
 */
package com.belbera.change.photo.background;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.*;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The eraser screen, driven through its buttons and its zoom container. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class EraserActivityTest {
    private static final int PHOTO = 0xFF3366CC;
    private EraserActivity a;
    private ViewGroup zoom;
    private View ev;
    private Dialog loading;
    private int cx, cy;

    /**
     * The real sleep lets background work run; the main looper then advances 100 ms of simulated
     * time so that posted results get handled.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void open(Bitmap photo, Bitmap.CompressFormat format, String orientation)
            throws Exception {
        File file = File.createTempFile("photo", null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(format, 100, out);
        }
        // When an orientation is given, it is written as an EXIF tag into the compressed file
        // before the activity reads that file.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        a = Robolectric.buildActivity(EraserActivity.class,
                new Intent().putExtra("mImageUri", file.getPath())).setup().get();
        // The latest dialog right after setup is taken to be the loading dialog, which the first
        // test checks.
        loading = ShadowDialog.getLatestDialog();
        zoom = a.findViewById(R.id.mainContainer);
        // Polls for up to 100 rounds until the photo view is added, then runs ten more rounds so
        // its size is settled before it is read.
        for (int i = 0; i < 100 && zoom.getChildCount() == 0; i++) idle();
        for (int i = 0; i < 10; i++) idle();
        ev = zoom.getChildAt(0);
        cx = ev.getWidth() / 2;
        cy = ev.getHeight() / 2;
    }

    /** A 400x100 PNG of one colour: fitted to the screen width, shown 1:1 in the view. */
    private void openPlain() throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(PHOTO);
        open(b, Bitmap.CompressFormat.PNG, null);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Coordinates come as x, y pairs, one pair per finger; pinchThenDrag passes two pairs for two
     * fingers.
     */
    private void touch(int action, float... xy) {
        TouchEvents.send(zoom, action, xy);
    }

    private void swipe(int fromX, int toX) {
        touch(ACTION_DOWN, fromX, cy);
        touch(ACTION_MOVE, toX, cy);
        touch(ACTION_UP, toX, cy);
    }

    /**
     * Draws the child into a fresh ARGB bitmap of its size, so erased pixels read as 0 and
     * untouched ones read as PHOTO.
     */
    private Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(ev.getWidth(), ev.getHeight(), Bitmap.Config.ARGB_8888);
        ev.draw(new Canvas(b));
        return b;
    }

    @Test
    public void loadsTheJpegSampledTurnedAndFittedBelowTheToolbars() throws Exception {
        // Left half red, right half blue; EXIF 6 turns it clockwise, so red comes on top.
        Bitmap b = Bitmap.createBitmap(1300, 650, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        // The clip limits drawColor to the left 650 x 650 square and leaves the right half blue.
        c.clipRect(0, 0, 650, 650);
        c.drawColor(Color.RED);
        open(b, Bitmap.CompressFormat.JPEG, "6");
        // The loading dialog must carry this message and be dismissed once the photo is shown.
        assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage());
        assertFalse(loading.isShowing());
        // currentBitmap is private, so the test reads it through reflection.
        Field f = EraserActivity.class.getDeclaredField("currentBitmap");
        f.setAccessible(true);
        Bitmap shown = (Bitmap) f.get(a);
        // Sampled to 650x325, turned to 325x650, fitted into 640 x (940 - 160 dp) px.
        assertEquals(310, shown.getWidth());
        // 160 dp is 320 px here, leaving 620 px of height. The 325 x 650 image is bound by its
        // height, so 650 becomes 620 and 325 becomes 325 * 620 / 650 = 310.
        assertEquals(620, shown.getHeight());
        Bitmap s = shot();
        // Reading a quarter and three quarters of the way down the centre column checks the turn:
        // red must end up on top and blue below.
        assertTrue(Color.red(s.getPixel(cx, cy / 2)) > 240);
        assertTrue(Color.blue(s.getPixel(cx, cy * 3 / 2)) > 240);
        assertEquals(0, s.getPixel(2, cy));
    }

    @Test
    public void withoutTheExtraNothingLoads() throws Exception {
        // Without the "mImageUri" extra, the container must stay empty after an idle round.
        EraserActivity a = Robolectric.buildActivity(EraserActivity.class).setup().get();
        idle();
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.mainContainer)).getChildCount());
    }

    @Test
    public void eraseToolClearsUnderTheFingerAndHelpsOnlyTheFirstTime() throws Exception {
        openPlain();
        click(R.id.btnSketch);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("Move Your finger to erase background",
                ((TextView) help.findViewById(R.id.help1TextView)).getText().toString());
        // A second tap must not open another dialog; the latest dialog is still the same object.
        click(R.id.btnSketch);
        assertSame(help, ShadowDialog.getLatestDialog());
        swipe(cx - 50, cx + 50);
        Bitmap s = shot();
        // The stroke runs from cx - 50 to cx + 50 and reaches 20 px to each side, so cy - 30 and
        // cx + 80 lie outside it.
        assertEquals(0, s.getPixel(cx, cy));
        // The default brush is 20 dp = 40 px wide.
        assertEquals(PHOTO, s.getPixel(cx, cy - 30));
        assertEquals(PHOTO, s.getPixel(cx + 80, cy));
    }

    @Test
    public void undoToolBringsTheErasedPhotoBack() throws Exception {
        openPlain();
        click(R.id.btnSketch);
        swipe(cx - 50, cx + 50);
        click(R.id.btnUndo);
        assertEquals("Move Your finger to UNDO background", ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.help1TextView)).getText().toString());
        // The undo stroke spans cx - 10 to cx + 10 plus 20 px each way, out to cx - 30. The centre
        // comes back while cx - 45 stays erased.
        swipe(cx - 10, cx + 10);
        Bitmap s = shot();
        assertEquals(PHOTO, s.getPixel(cx, cy));
        assertEquals(0, s.getPixel(cx - 45, cy));
    }

    /**
     * The second finger is pointer index 1, packed into the action bits. The fingers start 40 px
     * apart and spread to 80 px. Then the second finger lifts and the first drags by (20, 30).
     */
    private void pinchThenDrag() {
        touch(ACTION_DOWN, cx, cy);
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, cx, cy, cx + 40, cy);
        touch(ACTION_MOVE, cx, cy, cx + 80, cy);
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, cx, cy, cx + 80, cy);
        touch(ACTION_MOVE, cx + 20, cy + 30);
        touch(ACTION_UP, cx + 20, cy + 30);
    }

    @Test
    public void zoomToolPinchesAndDragsOnlyWhileTheEraserIsOff() throws Exception {
        openPlain();
        // With the eraser on, the same gestures must leave the view unscaled and unmoved, and only
        // erase under the finger.
        click(R.id.btnSketch);
        pinchThenDrag();
        assertEquals(1f, ev.getScaleX(), 0);
        assertEquals(0f, ev.getTranslationY(), 0);
        assertEquals(0, shot().getPixel(cx, cy));
        click(R.id.btnZoom);
        pinchThenDrag();
        // A spacing of 40 growing to 80 gives a scale of 80 / 40 = 2. The lone finger moving from
        // (cx, cy) to (cx + 20, cy + 30) gives a translation of 20 and 30.
        assertEquals(2f, ev.getScaleX(), 1e-4);
        assertEquals(2f, ev.getScaleY(), 1e-4);
        assertEquals(20f, ev.getTranslationX(), 1e-4);
        assertEquals(30f, ev.getTranslationY(), 1e-4);
    }

    @Test
    public void seekBarSetsTheBrushInDp() throws Exception {
        openPlain();
        click(R.id.btnSetting);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelSetting).getVisibility());
        ((SeekBar) a.findViewById(R.id.brushSizeSeekBar)).setProgress(30);
        click(R.id.btnSketch);
        touch(ACTION_DOWN, cx, cy);
        touch(ACTION_UP, cx, cy);
        Bitmap s = shot();
        int cleared = 0;
        // Counts the mostly cleared pixels along the centre row; the tolerance of 2 allows for
        // soft edges of the dot.
        for (int x = 0; x < s.getWidth(); x++) {
            if (Color.alpha(s.getPixel(x, cy)) < 128) cleared++;
        }
        // 30 dp at xhdpi: a 60 px dot.
        assertEquals(60, cleared, 2);
    }

    @Test
    public void refreshBringsBackThePhotoAsLoaded() throws Exception {
        openPlain();
        click(R.id.btnSketch);
        swipe(cx - 50, cx + 50);
        // Refresh must remove the erase stroke and put PHOTO back at the centre.
        click(R.id.btnRefresh);
        assertEquals(PHOTO, shot().getPixel(cx, cy));
    }

    /** Taps Done and waits for the editor to be started. */
    private Intent done() throws Exception {
        click(R.id.doneBtn);
        Intent next = null;
        // Polls for up to 100 idle rounds and returns null if the editor never starts.
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void doneSavesTheContainerAndOpensTheEditor() throws Exception {
        openPlain();
        click(R.id.btnSketch);
        swipe(cx - 50, cx + 50);
        // The container's size is recorded first, because the saved PNG must match the container
        // and not the 400 x 100 photo.
        int w = zoom.getWidth(), h = zoom.getHeight();
        Intent next = done();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isEraserMode", false));
        File saved = new File(a.getFilesDir(), "temp_Bg_Changer");
        assertEquals(saved.getPath(), next.getStringExtra("mImageUri"));
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        // The erased centre must be transparent in the PNG, while 30 px above it keeps PHOTO.
        assertEquals(0, png.getPixel(cx, cy));
        assertEquals(PHOTO, png.getPixel(cx, cy - 30));
        assertTrue(a.isFinishing());
    }

    @Test
    public void doneOnMountedStorageSavesIntoTheNewTempFolder() throws Exception {
        // Mounted storage moves the target to a numbered PNG in a temp folder under external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openPlain();
        String saved = done().getStringExtra("mImageUri");
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Photo Background/temp/temp_Bg_Changer1.png").getPath(), saved);
        assertEquals(PHOTO, BitmapFactory.decodeFile(saved).getPixel(cx, cy));
    }
}
