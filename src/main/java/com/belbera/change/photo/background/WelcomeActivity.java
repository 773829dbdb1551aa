/*
 * Start screen that gets a photo from the camera or the gallery into one working file and then
 * opens EraserActivity with that file's path. onCreate prepares the file, loads a banner ad, wires
 * the buttons to onClick, and starts a Handler loop that rotates three promoted apps every 3000
 * ms. The camera and gallery buttons first pass a storage-permission check. On Android M and later
 * a missing permission leads either to a dialog that points to app settings or to a request, whose
 * answer in onRequestPermissionsResult resumes the same path. onActivityResult then opens the
 * eraser for request code 1 (camera) or 2 (gallery).
 */
package com.belbera.change.photo.background;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbera.change.photo.background.utils.AdController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends Activity implements View.OnClickListener {

    private AdController adController;
    /**
     * Shared working file. It is the camera's output target, the gallery copy's destination, and
     * the path handed to EraserActivity. onCreate sets it before any of those can run.
     */
    private File photoFile;

    /**
     * promoPackages, promoIcons and promoNames are parallel by index, so entry i of each describes
     * the same app. The rotation wraps on promoIcons.length, so all three must have the same
     * length.
     */
    private final String[] promoPackages = new String[] {
            "com.belbera.pip.photo.collage",
            "com.belbera.insta.photo.square.emoji",
            "com.belbera.photogridcollage"
    };
    private final int[] promoIcons = {
            R.mipmap.promo_icon_pip_collage,
            R.mipmap.promo_icon_square_emoji,
            R.mipmap.promo_icon_photo_grid
    };
    private final String[] promoNames = {
            "PIP Collage",
            "Square Photo Emoji",
            "Photo Grid Collage"
    };

    private AdView adView;

    private TextView promoText;
    /**
     * Package that btn_ad opens. Each rotation tick updates it to match the app currently shown.
     */
    private String promoPackage;

    private ImageView promoImage;

    // Runs the promo rotation; its callbacks are removed in onDestroy.
    private final Handler handler = new Handler();

    /**
     * Uses the file name temp_photo.png in the app-named DCIM folder on external storage when
     * media is mounted, and otherwise in the internal files directory. Because the name is fixed,
     * each new photo overwrites the last one.
     */
    private void preparePhotoFile() {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/" + getString(R.string.app_name) + "/DCIM");
        myDir.mkdirs();
        String fname = "temp_photo.png";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            photoFile = new File(myDir, fname);
        } else {
            photoFile = new File(this.getFilesDir(), fname);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. A 2500-byte source is written as 1024,
     * 1024 and 452 bytes. Neither stream is closed here, so the caller owns both.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private boolean hasCameraFeature(Context context) {
        if (!context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        }
        return true;
    }

    /**
     * The camera path is gated on READ_EXTERNAL_STORAGE under request code 113, which
     * onRequestPermissionsResult maps back to openCamera. Below M, permissions are granted at
     * install, so the camera opens at once.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The rationale flag is true after an earlier denial. The dialog does not
                    // request the permission again; it only offers the settings screen.
                    showPermissionDialog();

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            113);
                }
            } else {
                // Recomputes photoFile from the current storage state before the camera writes to
                // it.
                preparePhotoFile();
                openCamera();
            }
        } else {
            preparePhotoFile();
            openCamera();
        }
    }

    /**
     * Same flow as checkCameraPermission, but with request code 112, which
     * onRequestPermissionsResult maps back to openGallery.
     */
    private void checkGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog();

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            112);
                }
            } else {
                preparePhotoFile();
                openGallery();
            }
        } else {
            preparePhotoFile();
            openGallery();
        }
    }

    private void openGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        // Request code 2 matches the gallery case in onActivityResult.
        startActivityForResult(pickIntent, 2);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri photoUri = null;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // photoUri is only used below Android N. From N on, a file Uri in an intent throws
                // FileUriExposedException, so that branch always builds a FileProvider Uri
                // instead.
                photoUri = Uri.fromFile(photoFile);
            } else {
                photoUri = FileProvider.getUriForFile(this, "com.belbera.change.photo.background.provider", photoFile);
            }


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photoFile));

            }

            // Lets the receiving camera app read the content Uri it was given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app can handle the capture intent, nothing is started and the tap has no
            // visible effect.
            if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivityForResult(intent, 1);
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void openAppSettings() {
        // Opens this app's system details page, where the user can grant the permission by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showPermissionDialog() {
        final Dialog dialog = new Dialog(this, R.style.alert_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        // Not cancelable, so only the two buttons close it. Neither button retries the action; the
        // user must tap camera or gallery again.
        dialog.setCancelable(false);
        dialog.findViewById(R.id.btn_permission_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.btn_permission_dialog_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void openEraser() {
        Intent intent = new Intent(this, EraserActivity.class);
        // Passes a plain file path string under the key mImageUri, not a Uri.
        intent.putExtra("mImageUri", photoFile.getPath());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled pick, does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera has already written to photoFile through EXTRA_OUTPUT, so no copy is
                // needed here.
                case 1:
                    //camera return
                    openEraser();
                    break;
                case 2:
                    //gallery return

                    try {
                        // Copies the picked content into photoFile so EraserActivity always reads
                        // the same local path. On any exception a toast tells the user, and the
                        // eraser is then not opened. Both streams are closed either way.
                        try (InputStream in = getContentResolver().openInputStream(data.getData());
                             FileOutputStream fout = new FileOutputStream(photoFile)) {
                            copyStream(in, fout);
                        }

                        openEraser();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Could not load the picked image", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_camera:
                if (hasCameraFeature(this)) {
                    checkCameraPermission();
                } else {
                    Toast.makeText(this, "No Camera Hardware available in your device!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_gallery:
                checkGalleryPermission();
                break;
            // Opens this app's own store page, built from the package name.
            case R.id.btn_rate_us:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                break;
            case R.id.btn_ad:
                // Opens the promoted app currently on screen, since the rotation loop keeps
                // promoPackage in step.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoPackage)));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Ensures photoFile is non-null before any click, result or onDestroy callback reads it.
        preparePhotoFile();

        adController = new AdController(this);
        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad panel is shown only once an ad loads and is hidden when loading fails.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                findViewById(R.id.ad_Panel).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                findViewById(R.id.ad_Panel).setVisibility(View.GONE);
            }
        });
        // Index 1 is shown first, matching the icon and text set below. The first tick, 3000 ms
        // later, switches to index 0, so the display runs 1, 0, 1, 2, 0, and so on.
        promoPackage = promoPackages[1];

        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_rate_us).setOnClickListener(this);

        findViewById(R.id.btn_ad).setOnClickListener(this);

        promoText = (TextView) findViewById(R.id.promoTextView);
        promoImage = (ImageView) findViewById(R.id.promoImageView);
        promoImage.setImageResource(promoIcons[1]);
        promoText.setText(promoNames[1]);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_in);

        // Shows the next promo every 3000 ms and reposts itself after each run, until onDestroy
        // removes it. With three entries, index runs 0, 1, 2, 0, and so on. The log prints the
        // index for the next tick, not the one just shown.
        handler.postDelayed(new Runnable() {
            int index = 0;

            @Override
            public void run() {
                // Resetting and clearing the animation makes scale_in replay from its start on
                // every tick instead of continuing an earlier run.
                animation.reset();
                promoImage.clearAnimation();
                promoImage.startAnimation(animation);
                promoImage.setImageResource(promoIcons[index]);
                promoText.setText(promoNames[index]);
                promoPackage = promoPackages[index];
                index++;
                if (index > promoIcons.length - 1) {
                    index = 0;
                }
                Log.i("Value", "ValueF " + index);
                // The Handler was created with the main thread's looper, so each tick touches
                // views on the UI thread.
                handler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    public void onDestroy() {
        // Removes the pending tick so the loop does not update views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
        if (photoFile != null && photoFile.exists()) {
            // deleteOnExit only schedules deletion for when the VM exits, so the file stays on
            // disk until then.
            photoFile.deleteOnExit();
        }
        super.onDestroy();
    }

    public void onPause() {
        if (adView != null) {
            // Pauses the banner before the activity pauses. onResume resumes it.
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Builds a map from permission name to result for the switch below. For code 112 granted,
     * permissions holds READ_EXTERNAL_STORAGE and grantResults holds PERMISSION_GRANTED, which
     * overwrites the denied seed and leads to openGallery.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Seeds READ_EXTERNAL_STORAGE as denied so the lookups below find a key. A real
            // result for it overwrites the seed, while an empty results array, as from an
            // interrupted request, leaves it denied.
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        }
        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        switch (requestCode) {
            case 111:
                boolean cam = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (cam) {
                    preparePhotoFile();
                    openCamera();
                } else {
                    showPermissionDialog();
                }
                break;
            case 112:
                boolean reads = perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                // On a grant, the file is prepared again before opening the picker. A denial shows
                // the settings dialog instead.
                if (reads) {
                    preparePhotoFile();
                    openGallery();
                } else {
                    showPermissionDialog();
                }
                break;
            case 113:
                boolean readsForCamera = perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (readsForCamera) {
                    preparePhotoFile();
                    openCamera();
                } else {
                    showPermissionDialog();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (adController != null) {
            // adController is only created in onCreate and is resumed here alongside the banner.
            adController.resume();
        }
    }

}
