/*
 * Robolectric tests, using native graphics, of the text screen launched from the editor. They
 * cover entering text in the opening dialog, picking a font and fill and outline colours from its
 * tabs, and either adding the result to the editor as a layer or cancelling. Each test writes a
 * small PNG, opens the editor on it, clicks its text button and builds the text screen from the
 * intent the editor started. Colour checks draw views or layers into bitmaps and search them for
 * exact pixel values.
 */
package com.belbera.change.photo.background.text;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.belbera.change.photo.background.MasterActivity;
import com.belbera.change.photo.background.R;
import com.belbera.change.photo.background.multitouch.layers.Layer;
import com.belbera.change.photo.background.multitouch.photosortr.PhotoSortrView;
import com.belbera.change.photo.background.utils.ColorPalettes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The text screen opened from the editor's textBtn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AwesomeTextActivityTest {

    /** The editor on a PNG the test writes. */
    public static MasterActivity openEditor() throws Exception {
        // A 60 by 40 solid blue PNG gives the editor a real image to open by path.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.png");
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Robolectric.buildActivity(MasterActivity.class,
                new Intent().putExtra("mImageUri", png.getPath())).setup().get();
    }

    private AwesomeTextActivity t;

    private AlertDialog openText(MasterActivity editor) {
        editor.findViewById(R.id.textBtn).performClick();
        // Robolectric records the editor's launch but does not run it, so the recorded intent
        // builds the text screen here.
        t = Robolectric.buildActivity(AwesomeTextActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        // The text screen is expected to show its input dialog as soon as it is set up.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static boolean drawn(Bitmap b, int color) {
        // Only an exact ARGB match counts, so a colour must fill whole pixels, not just blend into
        // edges.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == color) return true;
        return false;
    }

    private boolean previewShows(int color) {
        View v = t.previewText;
        // The preview must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return drawn(b, color);
    }

    /** Opens tab i, taps header swatch h, then grid swatch s; returns that swatch's colour. */
    private int pick(int i, int h, int s) {
        ((ViewPager) t.findViewById(R.id.viewpager)).setCurrentItem(i);
        // Idling lets the pager attach the page fragment before it is looked up.
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags each page's fragment with this switcher, pager id and position
        // pattern.
        View page = t.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        View c = rv.getChildAt(h);
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up, 5 px inside the header child's top-left corner, taps palette
            // group h through the RecyclerView's own touch handling.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, c.getX() + 5, c.getY() + 5, 0));
        }
        AbsListView grid = page.findViewById(R.id.color_plates_recycler_view);
        String[] group = ColorPalettes.getPaletteGroups().get(h);
        // The grid must now hold exactly group h's colours, which shows the header tap switched
        // groups.
        assertEquals(group.length, grid.getAdapter().getCount());
        grid.performItemClick(null, s, 0);
        ShadowLooper.idleMainLooper();
        // The expected colour is parsed from the palette string, independent of how the grid draws
        // it.
        return Color.parseColor(group[s]);
    }

    @Test
    public void styledTextIsAddedToTheEditor() throws Exception {
        MasterActivity editor = openEditor();
        AlertDialog d = openText(editor);
        ((EditText) d.findViewById(R.id.enterText)).setText("Hi");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertEquals("Hi", t.previewText.getText().toString());
        // New text starts with this fill, and its drawn preview also contains pure white pixels.
        assertEquals(0xFFC51162, t.previewText.getCurrentTextColor());
        assertTrue(previewShows(Color.WHITE));

        TabLayout tabs = t.findViewById(R.id.textOptionTabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) assertNotNull(tabs.getTabAt(i).getIcon());

        AbsListView fonts = t.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView()
                .findViewById(R.id.fontListView);
        // Font item 1 is expected to be a bold face.
        fonts.performItemClick(null, 1, 0);
        assertTrue(t.previewText.getTypeface().isBold());

        // Tab 1, group 2, swatch 7 sets the fill.
        int fill = pick(1, 2, 7);
        assertEquals(fill, t.previewText.getCurrentTextColor());
        // Tab 2 sets the outline. The fill must stay the same, the outline colour must appear, and
        // the earlier white must be gone.
        int outline = pick(2, 3, 1);
        assertEquals(fill, t.previewText.getCurrentTextColor());
        assertTrue(previewShows(outline));
        assertFalse(previewShows(Color.WHITE));

        // The yellow background must carry through into the layer drawn in the editor.
        t.findViewById(R.id.TextLayout).setBackgroundColor(Color.YELLOW);
        t.findViewById(R.id.doneBtn).performClick();
        assertTrue(t.isFinishing());
        Layer layer = ((PhotoSortrView) editor.findViewById(R.id.photoSorter)).photos.get(0);
        // The bitmap is sized at twice the layer's centre coordinates in each direction.
        Bitmap b = Bitmap.createBitmap(2 * (int) layer.getCenterX(), 2 * (int) layer.getCenterY(),
                Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(b));
        assertTrue(drawn(b, fill));
        assertTrue(drawn(b, outline));
        assertTrue(drawn(b, Color.YELLOW));
    }

    @Test
    public void cancelClosesAndAddsNothing() throws Exception {
        MasterActivity editor = openEditor();
        // Cancel must finish the text screen and leave the editor with no layers.
        openText(editor).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(t.isFinishing());
        assertTrue(((PhotoSortrView) editor.findViewById(R.id.photoSorter)).photos.isEmpty());
    }
}
