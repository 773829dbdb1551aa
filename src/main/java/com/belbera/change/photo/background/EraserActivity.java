/*
 * Lets the user erase or restore parts of a picture and passes the result on to MasterActivity.
 * onCreate builds the screen, creates the temp paint file and starts LoadImageTask, which decodes
 * the image path from the intent off the main thread, downsamples it, rotates it by its EXIF tag
 * and fits it to the screen, then places it in an EraserView inside the ZoomLayout. Tool buttons
 * switch between erase, undo, zoom and settings modes, and the seek bar sets the brush width. The
 * done button runs SaveImageTask, which captures the zoom layout as PNG into paintFile, copies it
 * to a numbered file and opens MasterActivity with that path; onDestroy deletes both files.
 */
package com.belbera.change.photo.background;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbera.change.photo.background.utils.AdController;
import com.belbera.change.photo.background.utils.BitmapScaler;
import com.belbera.change.photo.background.utils.ZoomLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EraserActivity extends FragmentActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    // Zoomable container
    private ZoomLayout zoomLayout;
    // EraserView
    private EraserView eraserView;
    // Width of screen
    private int screenWidth;
    // Height of screen
    private int screenHeight;
    // Copy of the loaded bitmap, used to refresh
    private Bitmap currentBitmap;
    // Temp file name of bitmap to save
    private static String tempFileName = null;
    // Eraser brush size
    private float brushSize;
    // Temp file for edited bitmap in Eraser Mode
    private File paintFile;
    // Temp file of saved image
    private File savedFile;

    /**
     * Default shared preferences; holds the save counter "count" and the one-time help flags
     * "help1" and "help2".
     */
    private SharedPreferences prefs;


    /**
     * External storage state read in prepareTempFiles; SaveImageTask compares it with
     * MEDIA_MOUNTED to choose between external and internal storage for the saved copy.
     */
    private String storageState;
    /**
     * External storage root path, used as the prefix of the app's temp folder.
     */
    private String storageRoot;



    /**
     * Created in onCreate; resumed in onResume and asked to show an ad after a successful save.
     */
    private AdController adController;

    /**
     * Required by the listener interface; only progress changes are acted on.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only the brush seek bar is handled. Progress is taken as dp and converted to pixels, so
        // progress 30 on a density-2 screen gives a 60 px brush, while brushSize keeps the raw
        // progress value.
        switch (seekBar.getId()) {
            case R.id.brushSizeSeekBar:
                brushSize = progress;
                eraserView.setBrushSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, brushSize,
                        getResources().getDisplayMetrics()));
                break;
            default:
                break;
        }
    }

    /**
     * AsyncTask for load and resize bitmap
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        // Result bitmap after loading
        Bitmap result = null;
        // Loading Dialog
        private ProgressDialog progressDialog;
        // Path of image
        String imagePath = null;
        // Fade in animation for imageview
        final Animation fadeAnimation;

        /**
         * The fade-in animation is loaded up front so onPostExecute can start it on the view.
         */
        LoadImageTask(String imagePath) {
            this.imagePath = imagePath;
            fadeAnimation = AnimationUtils
                    .loadAnimation(getBaseContext(), R.anim.fade_in1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EraserActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Decoding and scaling run on the worker thread; decodeScaledBitmap reads screenWidth
            // and screenHeight, which onCreate sets before this task starts.
            result = decodeScaledBitmap(imagePath);
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A mutable copy is kept as currentBitmap so Refresh can later reset the view to the
            // loaded image; only this copy is handed on.
            currentBitmap = result.copy(result.getConfig(), true);
            eraserView.startAnimation(fadeAnimation);
            eraserView.setBitmap(currentBitmap);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            // The EraserView joins the zoom container only once loading finishes, then gets
            // full-size, centered params.
            zoomLayout.addView(eraserView);
            eraserView.setLayoutParams(layoutParams);
            // this.result is the same bitmap as the parameter, set in doInBackground; it is
            // recycled because only the copy is used from here on.
            if (this.result != null) {
                this.result.recycle();
                this.result = null;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * AsyncTask for save bitmap
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Drawing-cache capture of the zoom layout, taken on the main thread in onPreExecute.
         */
        Bitmap bitmap = null;
        // Set when the capture or the copy fails, so nothing is handed on
        boolean failed = false;
        // Loading Dialog
        private ProgressDialog progressDialog;

        /**
         * Sets the base name of the saved file; the field is static, so the value is shared by all
         * instances.
         */
        SaveImageTask() {
            tempFileName = "temp_Bg_Changer";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EraserActivity.this);
            progressDialog.setMessage("Saving...");
            progressDialog.show();
            // The capture and the PNG write happen in onPreExecute because views must be touched
            // on the UI thread. The PNG goes to paintFile even though its name ends in .jpg, and
            // PNG ignores the quality value 90.
            zoomLayout.setDrawingCacheEnabled(true);
            bitmap = zoomLayout.getDrawingCache(true);
            // Save Bitmap to File
            try {
                FileOutputStream fos = new FileOutputStream(paintFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Temp File to store edited bitmap
            int count = prefs.getInt("count", 0);
            // The persisted counter is advanced before the name is built, so the first save is
            // temp_Bg_Changer1.png, the next temp_Bg_Changer2.png; it advances even when the copy
            // later fails.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("count", ++count);
            editor.apply();
            // With external storage mounted, the copy goes into the app's temp folder under a
            // numbered name; otherwise it goes to the internal files dir under the bare name,
            // overwritten on each save.
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                savedFile = new File(storageRoot + "/" + getString(R.string.app_name) + "/temp/"
                        + tempFileName + count + ".png");
            } else {
                savedFile = new File(EraserActivity.this.getFilesDir(),
                        tempFileName);

            }
            try {
                // A copy failure is reported in onPostExecute, and MasterActivity is not opened.
                copyFile(paintFile, savedFile);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The zoom layout is resized to the captured bitmap's size and centered before drawing
            // cache is switched off.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    bitmap.getWidth(), bitmap.getHeight());
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            zoomLayout.setLayoutParams(layoutParams);
            zoomLayout.setDrawingCacheEnabled(false);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure the user stays on this screen with the edit in place.
            if (failed) {
                Toast.makeText(EraserActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                return;
            }

            // MasterActivity receives the saved file's path and a flag marking eraser-mode input;
            // this activity then finishes.
            Intent mIntent = new Intent(EraserActivity.this,
                    MasterActivity.class);
            mIntent.putExtra("mImageUri", savedFile.getPath());
            mIntent.putExtra("isEraserMode", true);
            startActivity(mIntent);
            adController.showAd();
            finish();
        }
    }

    /**
     * Streams srcFile into dstFile in 1 KB chunks, replacing any existing content; throws
     * IOException if either file can't be opened, for example when the destination folder does not
     * exist.
     */
    private void copyFile(File srcFile, File dstFile) throws IOException {
        // create input and output streams, closed when the copy ends or fails
        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(dstFile)) {

            // read and write content
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which the > 0 test also stops on.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    // Show help dialog
    private void showHelpDialog(String content) {
        // Shows the help1 layout with the given text; touching the close button cancels the
        // dialog, and returning false leaves the touch to the button as well.
        final Dialog dialog = new Dialog(this, R.style.alert_dialog);
        dialog.setContentView(R.layout.help1);
        TextView helpTextView = (TextView) dialog.findViewById(R.id.help1TextView);
        helpTextView.setText(content);
        dialog.findViewById(R.id.help1CloseBtn).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dialog.cancel();
                        return false;
                    }
                });
        dialog.show();
    }

    private Bitmap decodeScaledBitmap(String imagePath) {
        // First pass reads only the dimensions, no pixels, to choose a sample size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;
        int scale = 1;
        int maxLen = 1200;
        // Doubles the sample size until both halved sides fit in 1200 px: a 4000x3000 image goes
        // to 2000x1500, then 1000x750, giving scale 4 and a decode of about 1000x750.
        while (width > maxLen || height > maxLen) {
            scale *= 2;
            width = width / 2;
            height = height / 2;
        }
        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
        btmapOptions.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, btmapOptions);

        int orientation;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing orientation tag, or EXIF that could not be read, counts as normal. Any value
        // other than the three rotations, mirrored ones included, leaves the angle at 0.
        String orientString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
        // The orientation tag is stored as a numeric string, so it is parsed directly.
        orientation = orientString != null ? Integer.parseInt(orientString)
                : ExifInterface.ORIENTATION_NORMAL;
        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            rotationAngle = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            rotationAngle = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            rotationAngle = 270;
        Matrix matrix = new Matrix();
        // The rotation pivots on the bitmap centre; createBitmap with this matrix sizes the result
        // to the rotated bounds, so a 1000x750 image at 90 degrees becomes 750x1000.
        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2,
                (float) bitmap.getHeight() / 2);

        // After the second decode, outWidth and outHeight hold the sampled size, which matches the
        // decoded bitmap.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, btmapOptions.outWidth,
                btmapOptions.outHeight, matrix, true);
        // Finally fits the image into the screen width and the screen height minus 160 dp; a
        // 1080x1920 screen at density 3 allows 1080x1440.
        bitmap = BitmapScaler.scale(bitmap, screenWidth,
                (int) (screenHeight - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 160,
                        getResources().getDisplayMetrics())),
                BitmapScaler.ScaleMode.FIT);

        return bitmap;
    }

    /**
     * generate new temp file if not exists.
     */
    private void prepareTempFiles() {
        // Creates the app's temp folder on external storage, then puts the paint file there if
        // storage is mounted, or in internal storage otherwise.
        storageRoot = Environment.getExternalStorageDirectory().toString();
        File mkDirectory = new File(storageRoot + "/" + getString(R.string.app_name) + "/temp");
        mkDirectory.mkdirs();
        storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            paintFile = new File(storageRoot + "/" + getString(R.string.app_name) + "/temp", "PaintImage_1.jpg");
        } else {
            paintFile = new File(this.getFilesDir(),
                    "PaintImage_1.jpg");
        }
        try {
            // createNewFile does nothing if the file already exists; a failure is only logged, and
            // SaveImageTask later writes to the same path.
            paintFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the four tool buttons in the normal color; tool clicks call this before highlighting
     * the chosen button.
     */
    private void resetToolButtons(){
        findViewById(R.id.btnSketch).setBackgroundColor(
                ContextCompat.getColor(this, R.color.eraserActivityNormal));
        findViewById(R.id.btnUndo).setBackgroundColor(
                ContextCompat.getColor(this, R.color.eraserActivityNormal));
        findViewById(R.id.btnZoom).setBackgroundColor(
                ContextCompat.getColor(this, R.color.eraserActivityNormal));
        findViewById(R.id.btnSetting).setBackgroundColor(
                ContextCompat.getColor(this, R.color.eraserActivityNormal));
    }

    @Override
    public void onClick(View v) {
        // Zoom touch handling and eraser mode are switched as a pair: sketch and undo turn eraser
        // mode on with zoom off, zoom does the reverse, and settings turns both off.
        switch (v.getId()) {
            // Choose Eraser Tool to erase image
            case R.id.btnSketch:
                // The help text appears only on the first eraser selection: the flag defaults to
                // true and is stored as false right after.
                if (prefs.getBoolean("help1", true)) {
                    showHelpDialog("Move Your finger to erase background");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("help1", false);
                    editor.apply();
                }
                resetToolButtons();
                findViewById(R.id.btnSketch).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.eraserActivitySelected));
                findViewById(R.id.btnSketch).setSelected(true);
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                zoomLayout.setTouchListenerEnabled(false);
                eraserView.setEraserMode(true);
                eraserView.undoMode = false;
                break;
            // Zoom and move image
            case R.id.btnZoom:
                resetToolButtons();
                findViewById(R.id.btnZoom).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.eraserActivitySelected));
                zoomLayout.setTouchListenerEnabled(true);
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                eraserView.setEraserMode(false);
                eraserView.undoMode = false;
                break;
            // Showing Panel Setting
            case R.id.btnSetting:
                resetToolButtons();
                zoomLayout.setTouchListenerEnabled(false);
                eraserView.setEraserMode(false);
                eraserView.undoMode = false;
                findViewById(R.id.btnSetting).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.eraserActivitySelected));
                findViewById(R.id.btnUndo).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.eraserActivityNormal));
                findViewById(R.id.panelSetting).setVisibility(View.VISIBLE);
                break;
            // Choose Undo Tool to restore erased parts
            case R.id.btnUndo:
                if (prefs.getBoolean("help2", true)) {
                    showHelpDialog("Move Your finger to UNDO background");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("help2", false);
                    editor.apply();
                }
                resetToolButtons();
                findViewById(R.id.btnUndo).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.eraserActivitySelected));
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                // prepareUndo runs before undoMode is set, each time the undo tool is picked.
                eraserView.prepareUndo();
                zoomLayout.setTouchListenerEnabled(false);
                eraserView.setEraserMode(true);
                eraserView.undoMode = true;
                break;
            // Refresh image
            case R.id.btnRefresh:
                resetToolButtons();
                findViewById(R.id.panelSetting).setVisibility(View.GONE);
                // Refresh hands currentBitmap back to the view and leaves the current tool mode
                // unchanged.
                eraserView.setBitmap(currentBitmap);
                break;
            // After editing image, prepare to save image to File
            case R.id.doneBtn:
                // A new task is created on each press, since an AsyncTask instance can run only
                // once.
                new SaveImageTask().execute();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Delete temp files
        if (paintFile.exists()) {
            paintFile.delete();
            paintFile = null;
        }
        // savedFile stays null until a save has run.
        if(savedFile != null) {
            if (savedFile.exists()) {
                savedFile.delete();
                savedFile = null;
            }
        }
        // currentBitmap is null if loading never finished or no image was given.
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        try {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Temp files are set up before any task can run, since SaveImageTask writes to paintFile.
        prepareTempFiles();
        adController = new AdController(this);
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mLayout);
        zoomLayout = (ZoomLayout) findViewById(R.id.mainContainer);
        zoomLayout.setTouchListenerEnabled(true);
        SeekBar brushSizeSeekBar = (SeekBar) findViewById(R.id.brushSizeSeekBar);
        brushSizeSeekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btnSketch).setOnClickListener(this);
        findViewById(R.id.btnUndo).setOnClickListener(this);
        findViewById(R.id.btnRefresh).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);
        findViewById(R.id.btnZoom).setOnClickListener(this);
        findViewById(R.id.doneBtn).setOnClickListener(this);
        // The EraserView is created here but added to the zoom layout only by LoadImageTask.
        eraserView = new EraserView(this);
        eraserView.setEraserMode(false);
        // The initial brush is 20 dp converted to pixels, for example 60 px at density 3.
        brushSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        eraserView.setBrushSize(brushSize);
        // The main layout takes the screen width and sits between buttonContainer and
        // cancelDoneLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.END_OF);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.buttonContainer);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.cancelDoneLayout);
        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setBackgroundResource(R.drawable.pattern_cute_1);
        // Without an mImageUri extra nothing is loaded, and the EraserView never joins the layout.
        if (getIntent().getStringExtra("mImageUri") != null) {
            new LoadImageTask(getIntent().getStringExtra("mImageUri")).execute();
        }
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.END_OF, -1);
        zoomLayout.setLayoutParams(layoutParams);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // adController is set in onCreate, which runs before the first onResume.
        if(adController != null)
            adController.resume();
    }
}
