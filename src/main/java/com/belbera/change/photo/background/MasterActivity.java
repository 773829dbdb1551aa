/*
 * Runs the photo-editing screen: the photo passed in the "mImageUri" extra is scaled down and
 * shown over a chosen background, and the user can drag, pinch-zoom and rotate it, mirror it, tint
 * it, and stack sticker or text layers on top. Touch gestures write into the shared
 * startMatrix/currentMatrix pair. Brightness, saturation and hue filters all reuse one shared
 * ColorMatrix, and each slider replaces whatever filter the photo had before. Saving happens in
 * SaveTask: the layout is captured to tempFile on the UI thread, copied to a numbered file in the
 * background, then scanned, shared and the screen closed. onCreate must run readScreenSize and
 * prepareTempFile before any decode, pick or save, because those read screenWidth, screenHeight
 * and tempFile.
 */
package com.belbera.change.photo.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.belbera.change.photo.background.multitouch.layers.BitmapLayer;
import com.belbera.change.photo.background.multitouch.layers.Layer;
import com.belbera.change.photo.background.multitouch.photosortr.PhotoSortrView;
import com.belbera.change.photo.background.text.AwesomeTextActivity;
import com.belbera.change.photo.background.utils.AdController;
import com.belbera.change.photo.background.utils.BitmapScaler;
import com.belbera.change.photo.background.utils.StartPointSeekBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every toolbar and panel button, and as the plain SeekBar listener
 * for the brightness and saturation sliders; contrast and hue use StartPointSeekBar callbacks set
 * up in onCreate.
 */
public class MasterActivity extends FragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onCreate to the most recently created activity, so other classes can reach it through
     * getInstance; it is null until the first onCreate.
     */
    static MasterActivity instance;
    /**
     * Set by each SaveTask constructor and used as the stem of the saved file name.
     */
    private static String imageFilePrefix;
    private ImageView backgroundImage;
    private ImageView mainImage;
    /**
     * savedFile is chosen by SaveTask.doInBackground and later passed to ShareActivity; tempFile
     * is created by prepareTempFile and reused both as the gallery copy target and as the capture
     * buffer for saving.
     */
    private File savedFile = null;
    private File tempFile = null;
    private int screenWidth, screenHeight;
    private SharedPreferences preferences;
    private ViewPager stickerPager;
    private Animation slideUpAnimation, slideDownAnimation;
    /**
     * Starts true although the photo is shown unflipped; the mirror button flips the photo when
     * this is true and restores it when it is false, toggling the flag each time.
     */
    private boolean mirrored = true;
    private RelativeLayout mainLayout;
    private Bitmap originalBitmap, mirroredBitmap;
    private SeekBar brightnessSeek, saturationSeek;
    private StartPointSeekBar hueSeek, contrastSeek;
    /**
     * Last values read from the four adjustment sliders; the initial brightness and contrast
     * values are never applied until a slider moves.
     */
    private float brightness = 10, saturationValue, contrast = 5, hueValue;
    /**
     * startMatrix holds the photo transform at the start of a gesture and currentMatrix the live
     * one; both live on the activity, so a new TouchListener keeps the photo's current position.
     */
    private Matrix startMatrix = new Matrix(), currentMatrix = new Matrix();
    /**
     * One matrix shared by brightnessFilter, saturationFilter and hueFilter, each of which
     * overwrites it completely, so only the latest adjustment takes effect.
     */
    private ColorMatrix colorMatrix = new ColorMatrix();
    private boolean saving = false;
    private AdView adView;
    /**
     * Indexed by the adapter position of the chosen background, so this array must have at least
     * as many entries as BackgroundAdapter shows (17 here).
     */
    private int[] backgroundResources = {
            R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5, R.drawable.bg6,
            R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12,
            R.drawable.bg13, R.drawable.bg14, R.drawable.bg15, R.drawable.bg16, R.drawable.bg17};


    private PhotoSortrView photoSorter;
    /**
     * Every sticker or text layer added so far, in order; the whole list is handed to photoSorter
     * after each addition.
     */
    private ArrayList<Layer> layers;
    private boolean backgroundTouchable = true;
    private AdController adController = null;

    // type 1 flips vertically, type 2 flips horizontally
    private Bitmap flipBitmap(Bitmap source, int type) {
        Matrix matrix = new Matrix();
        switch (type) {
            case 1:
                matrix.preScale(1.0f, -1.0f);
                break;
            case 2:
                matrix.preScale(-1.0f, 1.0f);
                break;
            default:
                // Any type other than 1 or 2 yields null, which callers would then pass to
                // setImageBitmap.
                return null;
        }
        // Builds a new bitmap of the same size through the flip matrix, with filtering on; the
        // source bitmap is left as it is.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Turns one- and two-finger gestures on the photo into a matrix. Each move rebuilds
     * currentMatrix from the startMatrix snapshot, so transforms do not pile up from event to
     * event.
     */
    private class TouchListener implements View.OnTouchListener {
        // 0 = idle, 1 = drag, 2 = pinch zoom/rotate
        int touchMode = 0;
        private float startRotation;
        PointF startPoint = new PointF();
        PointF mid = new PointF();
        /**
         * Finger spacing when the second finger went down; pinch scale is measured against it.
         */
        float startDistance = 1.0f;
        float downX, downY, lastX, lastY;

        /**
         * Straight-line distance between the first two pointers; for example, points (0,0) and
         * (30,40) give 50.
         */
        private double computeSpacing(MotionEvent event) {
            double x = event.getX(0) - event.getX(1);
            double y = event.getY(0) - event.getY(1);
            return Math.sqrt(x * x + y * y);
        }

        private void computeMidPoint(PointF mPoint, MotionEvent motionEvent) {
            mPoint.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
        }

        /**
         * Angle in degrees of the line from pointer 1 to pointer 0, from atan2, so it ranges over
         * -180 to 180.
         */
        private float computeRotation(MotionEvent event) {
            float deltaX = event.getX(0) - event.getX(1);
            return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), deltaX));
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Masking drops the pointer index, so multi-touch events compare as plain actions.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Snapshot the current transform and the touch point, so that moves translate
                    // relative to where the finger landed.
                    startMatrix.set(currentMatrix);
                    this.startPoint.set(event.getX(), event.getY());
                    this.downX = event.getX();
                    downY = event.getY();
                    touchMode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting any finger goes back to idle, so the finger left on screen does not drag
                // until a fresh ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastX = event.getX();
                    lastY = event.getY();
                    if (touchMode == 1) {
                        // Drag: moving 40 px right and 10 px down from startPoint sets
                        // currentMatrix to startMatrix shifted by (40, 10).
                        currentMatrix.set(startMatrix);
                        currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else if (touchMode == 2) {
                        float newDist = (float) computeSpacing(event);
                        currentMatrix.set(startMatrix);
                        // Scaling is skipped while the fingers are within 10 px of each other;
                        // otherwise, with startDistance 200 and newDist 300, the scale is 1.5
                        // about the first midpoint.
                        if (newDist > 10.0f) {
                            float scale = newDist / startDistance;
                            currentMatrix.postScale(scale, scale, mid.x, mid.y);
                        }
                        // Rotation is the change in finger angle since the second finger went
                        // down; for example, 30° at start and 75° now rotates by 45°.
                        float rotation = computeRotation(event) - startRotation;

                        // Unlike scaling, rotation pivots on the centre of the view rather than
                        // the finger midpoint.
                        currentMatrix.postRotate(rotation, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    startRotation = computeRotation(event);
                    // These snapshots must be taken before touchMode becomes 2, since the next
                    // move divides and subtracts against them.
                    startDistance = (float) computeSpacing(event);
                    startMatrix.set(currentMatrix);
                    computeMidPoint(mid, event);
                    touchMode = 2;
                    break;
            }
            ((ImageView) view).setImageMatrix(currentMatrix);
            // Consuming every event keeps the rest of the gesture (moves, pointer events, up)
            // coming to this listener.
            return true;
        }
    }

    /**
     * Copies 1 KB at a time until read returns -1; neither stream is closed here.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int bytesRead = input.read(buffer);
            if (bytesRead != -1) {
                output.write(buffer, 0, bytesRead);
            } else {
                return;
            }
        }
    }

    /**
     * Decodes the photo in two passes: the first reads only the size, the second decodes with a
     * power-of-two sample size. The result is then fit inside the screen minus 160 dp of height.
     */
    private Bitmap decodeForDisplay(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int scaleFactor = 1;
        // Halve until both sides are at most 1000; for example, 4000x3000 goes to 2000x1500 and
        // then 1000x750, giving inSampleSize 4.
        while (imageWidth > 1000 || imageHeight > 1000) {
            imageWidth /= 2;
            imageHeight /= 2;
            scaleFactor *= 2;
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = scaleFactor;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options2);
        // 160 dp converted to pixels for this display is taken off the available height, leaving
        // room for the bottom controls and ad.
        float bottomAdSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160.0f,
                getResources().getDisplayMetrics());
        return BitmapScaler.scale(bitmap, screenWidth, (int) (screenHeight - bottomAdSize), BitmapScaler.ScaleMode.FIT);
    }

    /**
     * Same two-pass decode as decodeForDisplay, but with a 1200 px limit and CROP scaling, so the
     * background fills the area instead of fitting inside it.
     */
    private Bitmap decodeForCrop(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int scaleFactor = 1;
        // For example, 2400x1800 stops after one halving at 1200x900, giving sample size 2, where
        // decodeForDisplay would use 4.
        while (imageWidth > 1200 || imageHeight > 1200) {
            imageWidth /= 2;
            imageHeight /= 2;
            scaleFactor *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = scaleFactor;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options2);
        float bottomAdSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160.0f,
                getResources().getDisplayMetrics());
        return BitmapScaler.scale(bitmap, screenWidth, (int) (screenHeight - bottomAdSize), BitmapScaler.ScaleMode.CROP);
    }

    /**
     * Multiplies each of R, G and B by value and adds 0.5, leaving alpha alone. For example, value
     * 2 turns red 100 into 200.5, and channels clamp at 255. A fresh matrix is used, so the shared
     * colorMatrix is untouched.
     */
    public ColorFilter contrastFilter(float value) {
        ColorMatrix cmMatrix = new ColorMatrix();
        cmMatrix.set(new float[]{
                value, 0, 0, 0, 0.5f,
                0, value, 0, 0, 0.5f,
                0, 0, value, 0, 0.5f,
                0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(cmMatrix);
    }

    /**
     * setSaturation replaces the whole shared matrix: 0 gives greyscale and 1 gives the identity.
     */
    public ColorFilter saturationFilter(ColorMatrix colorMatrix, float value) {
        colorMatrix.setSaturation(value);
        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Returns whichever MasterActivity last ran onCreate.
     */
    public static MasterActivity getInstance() {
        return instance;
    }

    /**
     * Picks the scratch file used for picked backgrounds and for save captures. It is on external
     * storage when that is mounted and in the app's private files directory otherwise.
     */
    private void prepareTempFile() {
        String tempDir = Environment.getExternalStorageDirectory().toString();
        File dir = new File(tempDir + "/" + getString(R.string.app_name) + "/temp");
        dir.mkdirs();
        // The directory is created before the mount state is checked, so mkdirs may run even when
        // external storage is not usable; its result is ignored.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempFile = new File(tempDir + "/" + getString(R.string.app_name) + "/temp/", "temp_photo.png");
        } else {
            tempFile = new File(getFilesDir(), "temp_photo.png");
        }
        // createNewFile failures are only logged; later writes through FileOutputStream create the
        // file anyway if the directory exists.
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches the default display's pixel size, which both decode methods use as their target
     * bounds.
     */
    private void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        try {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        // Request code 3 is the one onActivityResult handles; any other code is ignored there.
        startActivityForResult(pickIntent, 3);
    }

    /**
     * Hides all four adjustment sliders so that the caller can show exactly one.
     */
    private void hideAdjustSeekBars() {
        saturationSeek.setVisibility(View.GONE);
        hueSeek.setVisibility(View.GONE);
        contrastSeek.setVisibility(View.GONE);
        brightnessSeek.setVisibility(View.GONE);
    }

    /**
     * Adds the bitmap as a new layer, then closes the sticker pager.
     */
    public void addStickerAndHide(Bitmap bmp) {
        addLayer(bmp);
        stickerPager.setVisibility(View.GONE);
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or less, overwriting dst.
     */
    public void copyFile(File src, File dst) throws IOException/*copy image from source to destination- given File path by parameters*/ {
        // Both streams are closed when the copy ends or fails
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Rotates hue about the red axis (axis 0) by value·360/π degrees; for example, 0.5 gives about
     * 57.3°. The shared matrix is overwritten.
     */
    public ColorFilter hueFilter(ColorMatrix hueMatrix, float value) {
        hueMatrix.setRotate(0, value * 360 / (float) Math.PI);
        return new ColorMatrixColorFilter(hueMatrix);
    }

    /**
     * Adds value to each of R, G and B on their 0–255 scale, so progress 40 brightens every
     * channel by 40. The shared matrix is overwritten.
     */
    public ColorFilter brightnessFilter(ColorMatrix matrix, float value) {
        matrix.set(
                new float[]{
                        1, 0, 0, 0, value,
                        0, 1, 0, 0, value,
                        0, 0, 1, 0, value,
                        0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Appends a BitmapLayer and hands the full list back to photoSorter, then invalidates it so
     * the new layer is drawn.
     */
    public void addLayer(Bitmap bmp) {
        layers.add(new BitmapLayer(bmp, getResources()));
        photoSorter.setPhotos(this, layers);
        photoSorter.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 3 changes anything; a cancelled pick or
        // another code returns with nothing done.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Request code 3 matches pickImage. The picked content is copied into
                        // tempFile and decoded from there; any failure is logged and the
                        // background stays unchanged. Both streams are closed either way.
                        try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                             FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                            copyStream(inputStream, fileOutputStream);
                        }
                        Bitmap bitmap = decodeForCrop(tempFile.getPath());

                        // The picked image is set as the view's background drawable, the same slot
                        // setBackgroundResource fills for built-in backgrounds.
                        backgroundImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one thing per press, checked in order: the settings panel, then the
        // background panel, then the sticker pager. Only when none is visible does the activity
        // handle back normally.
        if (findViewById(R.id.panelSetting).getVisibility() == View.VISIBLE) {
            findViewById(R.id.panelSetting).setAnimation(slideDownAnimation);
            findViewById(R.id.panelSetting).setVisibility(View.GONE);
        } else if (findViewById(R.id.panelBackground).getVisibility() == View.VISIBLE) {
            findViewById(R.id.panelBackground).startAnimation(slideDownAnimation);
            findViewById(R.id.panelBackground).setVisibility(View.GONE);
        } else if (stickerPager.getVisibility() == View.VISIBLE) {
            stickerPager.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textBtn:
                // Text and sticker entry both set photoSorter active, while opening the background
                // panel sets it inactive.
                photoSorter.setPhotoSorterActive(true);
                startActivity(new Intent(this, AwesomeTextActivity.class));
                break;
            case R.id.stickerBtn:
                photoSorter.setPhotoSorterActive(true);
                stickerPager.setVisibility(View.VISIBLE);
                break;
            case R.id.settingBtn:
                // Toggles the settings panel: it slides up when hidden and slides down when shown.
                if (findViewById(R.id.panelSetting).getVisibility() == View.GONE) {
                    findViewById(R.id.panelSetting).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelSetting).startAnimation(slideUpAnimation);
                    return;
                }
                findViewById(R.id.panelSetting).startAnimation(slideDownAnimation);
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                break;
            case R.id.backgroundBtn:
                if (findViewById(R.id.panelBackground).getVisibility() == View.GONE) {
                    findViewById(R.id.panelBackground).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelBackground).startAnimation(slideUpAnimation);
                } else {
                    findViewById(R.id.panelBackground).startAnimation(slideDownAnimation);
                    findViewById(R.id.panelBackground).setVisibility(View.GONE);
                }
                // Runs whether the background panel was just opened or just closed.
                photoSorter.setPhotoSorterActive(false);
                break;
            case R.id.fromGallery:
                pickImage();
                break;
            case R.id.mirrorBtn:
                // This branch shows the horizontally flipped photo; the else branch flips twice,
                // which brings back the original orientation. Without originalBitmap, the flag
                // changes only on this branch.
                if (mirrored) {
                    mirrored = false;
                    if (originalBitmap != null) {
                        mirroredBitmap = flipBitmap(originalBitmap, 2);
                        mainImage.setImageBitmap(mirroredBitmap);
                    }
                } else if (originalBitmap != null) {
                    mirroredBitmap = flipBitmap(originalBitmap, 2);
                    mainImage.setImageBitmap(flipBitmap(mirroredBitmap, 2));
                    mirrored = true;
                }
                break;
            case R.id.saveBtn:
                // Marks that the save came from this button, so SaveTask opens ShareActivity once
                // the save succeeds.
                saving = true;
                new SaveTask(this).execute();
                break;
            case R.id.btn_bg_close:
                findViewById(R.id.panelBackground).startAnimation(slideDownAnimation);
                findViewById(R.id.panelBackground).setVisibility(View.GONE);
                backgroundTouchable = true;
                // A new listener starts idle, but the photo keeps its position because the
                // matrices belong to the activity.
                mainImage.setOnTouchListener(new TouchListener());
                break;
            case R.id.btn_setting_close:
                // The slide-down animation is reloaded before use, replacing the shared instance
                // the other panels also start.
                slideDownAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_down);
                findViewById(R.id.panelSetting).setAnimation(slideDownAnimation);
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                break;
            case R.id.btn_brightness:
                hideAdjustSeekBars();
                brightnessSeek.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_contrast:
                hideAdjustSeekBars();
                contrastSeek.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_saturation:
                hideAdjustSeekBars();
                saturationSeek.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_hue:
                hideAdjustSeekBars();
                hueSeek.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        // Screen size and the temp file must be ready before decodeForDisplay below and before any
        // gallery pick or save.
        readScreenSize();
        prepareTempFile();
        // instance is assigned before AdController is built, because the controller receives it.
        instance = this;
        adController = new AdController(instance);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        mainImage = (ImageView) findViewById(R.id.mainImageView);
        mainLayout = (RelativeLayout) findViewById(R.id.mLayout);
        // Path of the photo to edit, supplied by the launching activity under "mImageUri".
        String filePath = getIntent().getStringExtra("mImageUri");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        stickerPager = (ViewPager) findViewById(R.id.stickerViewPager);
        StickerPagerAdapter stickerPagerAdapter = new StickerPagerAdapter(getSupportFragmentManager());
        stickerPagerAdapter.addItem(new StickerFragment());
        stickerPager.setAdapter(stickerPagerAdapter);
        // The decoded photo is kept in originalBitmap, which the mirror button flips from.
        originalBitmap = decodeForDisplay(filePath);
        mainImage.setImageBitmap(originalBitmap);
        mainImage.setOnTouchListener(new TouchListener());
        findViewById(R.id.mirrorBtn).setOnClickListener(this);
        findViewById(R.id.backgroundBtn).setOnClickListener(this);
        findViewById(R.id.stickerBtn).setOnClickListener(this);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        findViewById(R.id.textBtn).setOnClickListener(this);
        findViewById(R.id.settingBtn).setOnClickListener(this);
        findViewById(R.id.btn_brightness).setOnClickListener(this);
        findViewById(R.id.btn_contrast).setOnClickListener(this);
        findViewById(R.id.btn_hue).setOnClickListener(this);
        findViewById(R.id.btn_saturation).setOnClickListener(this);
        findViewById(R.id.btn_bg_close).setOnClickListener(this);
        findViewById(R.id.btn_setting_close).setOnClickListener(this);
        findViewById(R.id.fromGallery).setOnClickListener(this);
        brightnessSeek = (SeekBar) findViewById(R.id.brightSeek);
        brightnessSeek.setOnSeekBarChangeListener(this);
        contrastSeek = (StartPointSeekBar) findViewById(R.id.contrastSeek);
        // Contrast uses the raw slider value directly as the channel multiplier and replaces any
        // other filter on the photo.
        contrastSeek.setOnSeekBarChangeListener(new StartPointSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(StartPointSeekBar startPointSeekBar, double progressValue) {
                contrast = (float) progressValue;
                mainImage.setColorFilter(contrastFilter(contrast));
            }
        });
        hueSeek = (StartPointSeekBar) findViewById(R.id.hueSeek);
        // Hue uses the shared colorMatrix, as brightness and saturation do.
        hueSeek.setOnSeekBarChangeListener(new StartPointSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(StartPointSeekBar startPointSeekBar, double d) {
                hueValue = (float) d;
                mainImage.setColorFilter(hueFilter(colorMatrix, hueValue));
            }
        });
        saturationSeek = (SeekBar) findViewById(R.id.saturationSeek);
        saturationSeek.setOnSeekBarChangeListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The background list scrolls sideways.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bgListView);
        recyclerView.setLayoutManager(linearLayoutManager);
        BackgroundAdapter backgroundAdapter = new BackgroundAdapter(this);
        recyclerView.setAdapter(backgroundAdapter);
        // Background taps are routed to backgroundListener, which picks from backgroundResources
        // by position.
        backgroundAdapter.setListener(backgroundListener);
        // The layer list must exist before addLayer is called, which can happen once the sticker
        // pager is shown.
        layers = new ArrayList<>();
        photoSorter = (PhotoSortrView) findViewById(R.id.photoSorter);
        photoSorter.setPhotoSorterActive(false);
        backgroundImage = (ImageView) findViewById(R.id.bgImageView);
        // Starts on the ninth built-in background (index 8).
        backgroundImage.setBackgroundResource(backgroundResources[8]);
        slideDownAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_down);
        slideUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_up);
    }

    /**
     * Ignores the resource id it is passed and looks the drawable up by position, so the adapter's
     * order must match backgroundResources.
     */
    private BackgroundAdapter.OnBackgroundSelectedListener backgroundListener = new BackgroundAdapter.OnBackgroundSelectedListener() {
        @Override
        public void onBackgroundSelected(int backgroundResource, int position) {
            backgroundImage.setBackgroundResource(backgroundResources[position]);
        }
    };

    /**
     * The ad view is torn down before the activity's own teardown.
     */
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The D-pad centre key cycles the photo sorter's mode and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            photoSorter.cycleMode();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * The ad is paused along with the activity and resumed in onResume.
     */
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Only brightness and saturation report here. Each change rebuilds its filter on the shared
     * matrix and replaces the photo's current filter.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.brightSeek:
                brightness = progress;
                mainImage.setColorFilter(brightnessFilter(colorMatrix, brightness));
                return;
            case R.id.saturationSeek:
                // Maps progress onto a saturation factor: 0 gives greyscale and 100 gives 1.0
                // (unchanged); for example, 50 gives 0.5, half saturation.
                saturationValue = progress / 100.0f;
                mainImage.setColorFilter(saturationFilter(colorMatrix, saturationValue));
                return;
            default:
                return;
        }
    }

    /**
     * adController is resumed as well, but only once onCreate has created it.
     */
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
        if (adController != null) {
            adController.resume();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the on-screen composition. onPreExecute writes the layout snapshot to tempFile on the
     * UI thread, doInBackground copies it to a numbered file, and onPostExecute reports the
     * result, scans the file, opens sharing and closes the editor.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        Bitmap drawingCache = null;
        Context context;
        String storageState;
        // Set when the capture or the copy fails; nothing is then shown as saved
        boolean failed = false;

        public SaveTask(Context context) {
            this.context = context;
            // Every task resets the shared prefix before doInBackground builds the file name.
            imageFilePrefix = "image_bgChange";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the capture in onPreExecute failed, no number is used up and nothing is copied.
            if (failed) {
                return null;
            }

            // The stored counter goes up by one for each save that gets past the capture; for
            // example, a count of 4 produces image_bgChange5.jpg and stores 5.
            int count = preferences.getInt("count", 0);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("count", count + 1);
            edit.apply();
            // The output directory is created on every save, even when the file will go to
            // internal storage.
            new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + "DCIM").mkdirs();
            // storageState was read in onPreExecute on the UI thread; when it is not mounted, the
            // file goes to private storage, named only by the prefix with no counter or extension.
            if (Environment.MEDIA_MOUNTED.equals(this.storageState)) {
                savedFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + "DCIM/" + imageFilePrefix + (count + 1) + ".jpg");
            } else {
                savedFile = new File(getFilesDir(), imageFilePrefix);
            }
            try {
                // tempFile holds the layout captured in onPreExecute. A failed copy is reported in
                // onPostExecute, with no scan or share.
                copyFile(tempFile, savedFile);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Turns off the drawing cache that onPreExecute turned on.
            mainLayout.setDrawingCacheEnabled(false);
            Toast.makeText(MasterActivity.this, failed ? "Save failed"
                    : "Save to : " + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
            // Frees the captured snapshot once it is no longer needed.
            if (drawingCache != null) {
                drawingCache.recycle();
                drawingCache = null;
            }
            // A failed save keeps the editor open, so the composition is not lost.
            if (failed) {
                return;
            }
            try {
                // From KitKat on, only the new file is scanned; on older versions a media-mounted
                // broadcast for the whole external storage root is sent instead. Any failure here
                // is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{savedFile.getAbsolutePath()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +
                            Environment.getExternalStorageDirectory())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a save started by the save button moves on to ShareActivity with the saved
            // path.
            if (saving) {
                Intent intent = new Intent(MasterActivity.this, ShareActivity.class);
                intent.putExtra("mImageUri", savedFile.getAbsolutePath());
                startActivity(intent);
            }
            // The ad controller is told about the save, then the editor closes.
            adController.onSaveFinished();
            finish();
        }

        @Override
        protected void onPreExecute() {
            // The cache has to be enabled before getDrawingCache can return the layout's current
            // look as a bitmap.
            mainLayout.setDrawingCacheEnabled(true);
            drawingCache = mainLayout.getDrawingCache(true);
            try {
                FileOutputStream fos = new FileOutputStream(tempFile);
                // The capture is written as JPEG at quality 90 over whatever tempFile held before.
                drawingCache.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // The storage state is read here, on the UI thread, and then used by doInBackground.
            storageState = Environment.getExternalStorageState();
            super.onPreExecute();
        }
    }

    /**
     * Serves a fixed, ordered list of sticker fragments to the pager; the page count is simply the
     * list size.
     */
    private class StickerPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> items = new ArrayList<>();

        StickerPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The index comes from the pager and must be less than getCount.
         */
        public Fragment getItem(int i) {
            return this.items.get(i);
        }

        public void addItem(Fragment fragment) {
            this.items.add(fragment);
        }

        public int getCount() {
            return this.items.size();
        }
    }
}
