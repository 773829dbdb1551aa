package com.belbera.change.photo.background;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the saved image, named by its absolute path in the "mImageUri" extra, with a share
 * button and the effect grid.
 */
public class ShareActivity extends Activity {

    private File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        imageFile = new File(getIntent().getStringExtra("mImageUri"));
        ImageView imageView = (ImageView) findViewById(R.id.shareImageView);
        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.effectGridView);
        gridView.setAdapter(new EffectGridAdapter(this));
    }

    // The file goes out through the FileProvider authority, with read access granted to the
    // receiving app.
    private void shareImage() {
        Uri uri = FileProvider.getUriForFile(this,
                "com.belbera.change.photo.background.provider", imageFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share image"));
    }
}
