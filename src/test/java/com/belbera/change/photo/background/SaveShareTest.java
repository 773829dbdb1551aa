/*
 * Tests saving from the editor and the share screen that follows. save sets the storage state,
 * opens an editor with a stored count of 4 and taps save. It then checks the started
 * ShareActivity, the toast, the media scanner, the JPEG written and the new count. The two storage
 * tests compare the file it returns with the expected path. A failed save and the share screen's
 * chooser, content URI and effect grid are tested separately.
 */
package com.belbera.change.photo.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belbera.change.photo.background.text.AwesomeTextActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

/** saveBtn in the editor, then the share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    /** Taps saveBtn and waits for the save's toast. */
    private static void clickSave(MasterActivity editor) throws Exception {
        editor.findViewById(R.id.saveBtn).performClick();
        // Polls for up to 100 rounds of a 50 ms sleep and a main-looper drain, stopping at the
        // first toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Saves from a fresh editor whose stored count is 4; returns the saved file. */
    private static File save(String storage) throws Exception {
        ShadowEnvironment.setExternalStorageState(storage);
        MasterActivity editor = AwesomeTextActivityTest.openEditor();
        // commit stores the count synchronously before save is tapped; afterwards the count must
        // read 5.
        PreferenceManager.getDefaultSharedPreferences(editor).edit().putInt("count", 4).commit();
        clickSave(editor);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(editor.isFinishing());
        String app = editor.getString(R.string.app_name);
        assertEquals("Save to : " + app, ShadowToast.getTextOfLatestToast());
        File saved = new File(share.getStringExtra("mImageUri"));
        // Exactly one path, the saved file's, must reach the media scanner.
        assertEquals(Collections.singleton(saved.getPath()),
                ShadowMediaScannerConnection.getSavedPaths());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding only the bounds yields the MIME type and width without loading any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        // The JPEG must be as wide as the mLayout view.
        assertEquals(editor.findViewById(R.id.mLayout).getWidth(), o.outWidth);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(editor).getInt("count", 0));
        return saved;
    }

    @Test
    public void savedJpegIsNumberedInTheAppFolderAndShared() throws Exception {
        // With mounted storage, the file is named with the count raised to 5 and placed in the
        // DCIM folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                        "Photo Background/DCIM/image_bgChange5.jpg"),
                save(Environment.MEDIA_MOUNTED));
    }

    @Test
    public void withoutStorageItGoesToTheFilesDir() throws Exception {
        // With storage removed, the file goes into the files folder under a fixed name with no
        // number.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "image_bgChange"),
                save(Environment.MEDIA_REMOVED));
    }

    @Test
    public void aFailedCopyIsToldAndTheEditorStaysOpen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MasterActivity editor = AwesomeTextActivityTest.openEditor();
        // A folder where the saved file should go makes the copy fail.
        assertTrue(new File(editor.getFilesDir(), "image_bgChange").mkdir());
        clickSave(editor);
        // The failure is reported by a toast: no screen starts, nothing is scanned and the editor
        // keeps running.
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void shareScreenShowsAndSharesTheImage() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 30 x 20 JPEG in the files folder serves as the image to share.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("mImageUri", f.getPath())).setup().get();
        ImageView shown = s.findViewById(R.id.shareImageView);
        assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        s.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.belbera.change.photo.background.provider/files/s.jpg",
                uri.toString());
        // Opening the content URI through the resolver must give a stream whose available count
        // equals the file's length.
        try (InputStream in = s.getContentResolver().openInputStream(uri)) {
            assertEquals(f.length(), in.available());
        }

        AdapterView<?> grid = s.findViewById(R.id.effectGridView);
        Adapter icons = grid.getAdapter();
        // The effect grid holds nine icons, and each view the adapter builds must carry a
        // drawable.
        assertEquals(9, icons.getCount());
        for (int i = 0; i < 9; i++) {
            assertNotNull(((ImageView) icons.getView(i, null, grid)).getDrawable());
        }
    }
}
