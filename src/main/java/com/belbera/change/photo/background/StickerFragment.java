/*
 * Fragment that shows a three-column grid of 56 stickers and passes the one the user taps to the
 * host activity. onCreate casts the host to MasterActivity and stores it, so the fragment must be
 * attached to a MasterActivity. onCreateView, which runs after onCreate, then uses that activity
 * as the context for the grid and the adapter. The fragment registers itself as the adapter's
 * listener and forwards each decoded sticker Bitmap to addStickerAndHide.
 */
package com.belbera.change.photo.background;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StickerFragment extends Fragment implements StickerAdapter.OnStickerSelectedListener {

    /**
     * Stays null until onCreate runs. onCreateView and onStickerSelected both depend on it being
     * set.
     */
    private MasterActivity masterActivity;

    /**
     * Static and package-visible, so the StickerAdapter built here holds this one shared array by
     * reference.
     */
    static final int[] stickerResIds = {
            R.mipmap.sticker1,
            R.mipmap.sticker2,
            R.mipmap.sticker3,
            R.mipmap.sticker4,
            R.mipmap.sticker5,
            R.mipmap.sticker6,
            R.mipmap.sticker7,
            R.mipmap.sticker8,
            R.mipmap.sticker9,
            R.mipmap.sticker10,
            R.mipmap.sticker11,
            R.mipmap.sticker12,
            R.mipmap.sticker13,
            R.mipmap.sticker14,
            R.mipmap.sticker15,
            R.mipmap.sticker16,
            R.mipmap.sticker17,
            R.mipmap.sticker18,
            R.mipmap.sticker19,
            R.mipmap.sticker20,
            R.mipmap.sticker21,
            R.mipmap.sticker22,
            R.mipmap.sticker23,
            R.mipmap.sticker24,
            R.mipmap.sticker25,
            R.mipmap.sticker26,
            R.mipmap.sticker27,
            R.mipmap.sticker28,
            R.mipmap.sticker29,
            R.mipmap.sticker30,
            R.mipmap.sticker31,
            R.mipmap.sticker32,
            R.mipmap.sticker33,
            R.mipmap.sticker34,
            R.mipmap.sticker35,
            R.mipmap.sticker36,
            R.mipmap.sticker37,
            R.mipmap.sticker38,
            R.mipmap.sticker39,
            R.mipmap.sticker40,
            R.mipmap.sticker41,
            R.mipmap.sticker42,
            R.mipmap.sticker43,
            R.mipmap.sticker44,
            R.mipmap.sticker45,
            R.mipmap.sticker46,
            R.mipmap.sticker47,
            R.mipmap.sticker48,
            R.mipmap.sticker49,
            R.mipmap.sticker50,
            R.mipmap.sticker51,
            R.mipmap.sticker52,
            R.mipmap.sticker53,
            R.mipmap.sticker54,
            R.mipmap.sticker55,
            R.mipmap.sticker56
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_stickers, container, false);
        RecyclerView rv = (RecyclerView)view.findViewById(R.id.stickerRecyclerView);
        // With 56 stickers and 3 columns the grid has 19 rows, and the last row holds 2 items.
        rv.setLayoutManager(new GridLayoutManager(masterActivity, 3));
        // A new adapter is built each time the view is created, so no selection state carries over
        // between views.
        StickerAdapter adapter = new StickerAdapter(masterActivity, stickerResIds);
        adapter.setListener(this);
        rv.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStickerSelected(Bitmap bitmap) {
        masterActivity.addStickerAndHide(bitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        masterActivity = (MasterActivity)getActivity();
    }
}
