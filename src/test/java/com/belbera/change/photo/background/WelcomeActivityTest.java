/*
 * Robolectric tests of the start screen: the gallery and camera buttons, both gated on storage
 * permission, the settings dialog shown on refusal or when a rationale is due, and the rotating
 * promo banner. Each test starts from an activity that setUp builds and moves through its
 * lifecycle, then reads what the activity launched or asked for from its shadow. The helpers take
 * intents off the shadow's queue of started activities in turn, so they must be called in the
 * order the activity starts things. Several of them end by asserting the queue is empty.
 */
package com.belbera.change.photo.background;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The start screen's gallery, camera, permission dialog and promo banner.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private static final String PKG = "com.belbera.change.photo.background";
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    /**
     * Every request checked and every result passed back names only this one permission.
     */
    private static final String[] READ = {READ_EXTERNAL_STORAGE};

    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity activity;
    private ShadowActivity shadow;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start, resume and visible, so the buttons
        // exist and can be clicked.
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        pm = shadowOf(activity.getPackageManager());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A for-result launch shows up in both the for-result queue and the plain started queue. This
     * checks the request code, checks that both queues hold the same intent, and checks that
     * nothing else was started after it.
     */
    private Intent startedFor(int requestCode) {
        IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        assertEquals(next.intent, shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());
        return next.intent;
    }

    /** Checks that EraserActivity opened with the one working file and returns that file. */
    private File eraserFile() {
        Intent next = shadow.getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), next.getComponent().getClassName());
        // The picked or captured image is expected in the app's internal files directory under
        // this fixed name, passed by path.
        File photo = new File(activity.getFilesDir(), "temp_photo.png");
        assertEquals(photo.getPath(), next.getStringExtra("mImageUri"));
        return photo;
    }

    /** Checks the storage request; the permission screen is the only activity started. */
    private void requested(int requestCode) {
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(READ, shadow.getLastRequestedPermission().requestedPermissions);
        // Robolectric records a permission request as a started activity with the
        // request-permissions action. It must be taken off the queue here so later null checks see
        // only later launches.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void galleryAsksForStorageThenCopiesThePickIntoThePhotoFile() throws Exception {
        click(R.id.btn_gallery);
        // 112 is the gallery's request code; the camera path uses 113.
        requested(112);

        // Robolectric shows no system dialog, so the answer is delivered by calling the callback
        // directly. The picker then opens with request code 2.
        activity.onRequestPermissionsResult(112, READ, new int[] {PERMISSION_GRANTED});
        Intent pick = startedFor(2);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick must start nothing, the eraser included.
        shadow.receiveResult(pick, RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        // Once granted, the button goes straight to the picker.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        click(R.id.btn_gallery);
        pick = startedFor(2);
        byte[] image = new byte[3000]; // more than two copy chunks, the last one partial
        // The byte cast wraps modulo 256, for example i = 37 gives 259, stored as 3. The varied
        // bytes mean a dropped or reordered chunk would change the copied file.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The resolver's shadow serves these bytes for the picked URI, so the activity's copy
        // reads from this stream.
        shadowOf(activity.getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(image));
        shadow.receiveResult(pick, RESULT_OK, new Intent().setData(picked));
        // The working file must equal the picked bytes exactly, including the partial last chunk.
        assertArrayEquals(image, Files.readAllBytes(eraserFile().toPath()));
    }

    @Test
    public void cameraNeedsHardwareThenPermissionThenWritesThroughTheProvider() throws Exception {
        // With no camera feature, the button only shows a toast: no permission request and no
        // launch.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        click(R.id.btn_camera);
        assertEquals("No Camera Hardware available in your device!",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivity());

        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.btn_camera);
        // requested takes the permission screen off the queue, so the next null check sees only
        // what the grant starts.
        requested(113);
        // No camera app yet: the grant starts nothing.
        activity.onRequestPermissionsResult(113, READ, new int[] {PERMISSION_GRANTED});
        assertNull(shadow.getNextStartedActivity());

        // The capture intent resolves only if there is both an activity and an IMAGE_CAPTURE
        // filter with the default category.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        // With the permission already held, the click skips the request and launches the camera
        // with request code 1.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        click(R.id.btn_camera);
        Intent capture = startedFor(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output URI is the app's file provider authority, then the files path, then the fixed
        // working file name.
        assertEquals(Uri.parse("content://" + PKG + ".provider/files/temp_photo.png"),
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The capture result carries no data, yet the eraser must still open on that same working
        // file.
        shadow.receiveResult(capture, RESULT_OK, null);
        eraserFile();
    }

    private Dialog shownDialog(Dialog previous) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing by identity with the previous dialog proves a new one opened, since the
        // latest-dialog lookup would otherwise still return the older dialog.
        assertTrue(dialog != previous && dialog.isShowing());
        // Not cancelable, so the user must pick one of its two buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void refusalOrDueRationaleShowsTheSettingsDialog() {
        // A denial for either request code shows the dialog; cancel only closes it.
        activity.onRequestPermissionsResult(112, READ, new int[] {PERMISSION_DENIED});
        Dialog dialog = shownDialog(null);
        dialog.findViewById(R.id.btn_permission_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadow.getNextStartedActivity());

        activity.onRequestPermissionsResult(113, READ, new int[] {PERMISSION_DENIED});
        dialog = shownDialog(dialog);
        dialog.findViewById(R.id.btn_permission_dialog_setting).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is chosen by a package: URI naming this app.
        assertEquals("package:" + PKG, settings.getDataString());

        // A due rationale shows the dialog instead of asking, from either button.
        pm.setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // The camera feature is enabled so the camera button reaches the permission check instead
        // of the no-hardware toast.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.btn_gallery);
        dialog = shownDialog(dialog);
        // Dismissed so the next shownDialog sees a fresh dialog opened by the camera button.
        dialog.dismiss();
        click(R.id.btn_camera);
        shownDialog(dialog);
        // Earlier results were delivered directly, so any recorded request here would have come
        // from a button.
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void bannerRotatesEveryThreeSecondsAndLinksToTheStore() {
        // Pending main-looper work runs first, so the panel's visibility is checked after whatever
        // startup posted.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_Panel).getVisibility());
        click(R.id.btn_rate_us);
        // Rate us opens the store page for this app's own package.
        assertEquals(STORE + PKG, shadow.getNextStartedActivity().getDataString());

        String[] names = {"PIP Collage", "Square Photo Emoji", "Photo Grid Collage"};
        String[] packages = {"com.belbera.pip.photo.collage",
                "com.belbera.insta.photo.square.emoji", "com.belbera.photogridcollage"};
        int[] icons = {R.mipmap.promo_icon_pip_collage, R.mipmap.promo_icon_square_emoji,
                R.mipmap.promo_icon_photo_grid};
        ImageView image = activity.findViewById(R.id.promoImageView);
        TextView text = activity.findViewById(R.id.promoTextView);
        // 1, 0, 1, 2, 0 is the expected banner index at the start and after each three-second
        // step. Because it is not a plain cycle, it pins the exact order.
        for (int shown : new int[] {1, 0, 1, 2, 0}) {
            assertEquals(names[shown], text.getText().toString());
            // getCreatedFromResId ties the drawable back to the mipmap it was loaded from.
            assertEquals(icons[shown], shadowOf(image.getDrawable()).getCreatedFromResId());
            click(R.id.btn_ad);
            Intent store = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(STORE + packages[shown], store.getDataString());
            // Moves the main looper clock forward three seconds, running the next scheduled
            // rotation.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        // Once the screen is destroyed the banner no longer turns.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The last loop step already rotated from index 0 to index 1. The three seconds after
        // destroy must leave it there.
        assertEquals(names[1], text.getText().toString());
    }
}
