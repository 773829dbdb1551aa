/*
 * Lets the user type a line of text, style it on three tabbed pages, and hand the result to the
 * main editor as a bitmap. onCreate builds the pager and tabs, then opens the entry dialog. The
 * dialog fills previewText, and the font, fill colour and outline colour pages restyle it through
 * the public previewText field. Pressing done renders textLayout into a bitmap, passes it to
 * MasterActivity's addLayer, shows an ad and closes the activity. Cancelling the dialog closes it
 * with nothing added.
 */
package com.belbera.change.photo.background.text;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.belbera.change.photo.background.MasterActivity;
import com.belbera.change.photo.background.R;
import com.belbera.change.photo.background.utils.AdController;
import com.belbera.change.photo.background.utils.MyTextView;

import java.util.ArrayList;
import java.util.List;

public class AwesomeTextActivity extends FragmentActivity implements View.OnClickListener {

    private EditText inputField;
    /**
     * Holds the current text. It starts as the preview's layout text and is replaced when DONE is
     * pressed in the dialog.
     */
    private String text;
    private AdController adController;
    /**
     * Public so the style fragments can restyle the preview directly. It is assigned after the
     * dialog is shown, which works because the dialog reads it only when a button is pressed.
     */
    public MyTextView previewText;
    private RelativeLayout textLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //to enabled full screen mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_text_new);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(viewPager);

        adController = new AdController(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.textOptionTabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tab indexes 0 to 2 follow the order pages are added in setupPager, so reordering or
        // adding pages needs these icons changed to match.
        tabLayout.getTabAt(0).setIcon(R.mipmap.ic_text);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_text_color_texture);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_text_bg_texture);

        showTextDialog();
        textLayout = (RelativeLayout) findViewById(R.id.TextLayout);
        previewText = (MyTextView) findViewById(R.id.signaturePreview);
        text = previewText.getText().toString();
        View btnDone = findViewById(R.id.doneBtn);
        btnDone.setOnClickListener(this);
    }

    // Method to setup Text Types
    private void setupPager(ViewPager pager) {
        TextPagerAdapter adapter = new TextPagerAdapter(getSupportFragmentManager());
        adapter.addPage(new FontFragment());
        adapter.addPage(new TextColorFragment());
        adapter.addPage(new ColorPickerFragment());

        pager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The whole textLayout, not only the preview text, becomes the new layer's bitmap.
        MasterActivity.getInstance().addLayer(captureView(textLayout));
        adController.showAd();
        finish();


    }

    // private class to setup tab page
    private class TextPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> pages = new ArrayList<>();

        TextPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        public void addPage(Fragment fragment) {
            pages.add(fragment);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap, which keeps transparent pixels, drawing the
     * background drawable first and the view on top. Bitmap.createBitmap rejects a zero width or
     * height, so the view must already be measured and laid out.
     */
    private static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }
        view.draw(canvas);
        return bitmap;
    }

    private void showTextDialog() {
        View dialogView = View.inflate(this.getBaseContext(), R.layout.dialog_enter_text, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        inputField = (EditText) dialogView.findViewById(R.id.enterText);

        // Not cancelable, so back or an outside tap can't dismiss it. The user leaves only through
        // DONE, which styles the preview, or CANCEL, which closes the activity.
        builder.setCancelable(false)
                .setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        text = inputField.getText().toString();
                        previewText.setText(text);
                        // DONE also sets fixed text and outline colours, so every new entry starts
                        // from the same look.
                        previewText.setTextColor(Color.parseColor("#c51162"));
                        previewText.setStrokeColor(Color.parseColor("#ffffff"));
                        previewText.invalidate();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
