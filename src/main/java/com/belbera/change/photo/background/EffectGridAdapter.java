/*
 * Feeds nine fixed icon images to an AdapterView such as a grid through BaseAdapter. getView
 * reuses the recycled view as an ImageView when one is passed in and otherwise creates a new one,
 * then sets the icon for that position. Item ids are the positions themselves, and getItem returns
 * null, so callers can only work with positions.
 */
package com.belbera.change.photo.background;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

class EffectGridAdapter extends BaseAdapter {

    private static final int[] effectIcons = new int[]{
            R.mipmap.blendcollage,
            R.mipmap.instasquarepic,
            R.mipmap.photo_collage,
            R.mipmap.coolpix,
            R.mipmap.mirror_effect,
            R.mipmap.magazine_collage,
            R.mipmap.facechanger,
            R.mipmap.cutpaste,
            R.mipmap.creativeposterfunia
    };

    private final Context context;

    EffectGridAdapter(Context ctx) {
        context = ctx;
    }

    @Override
    public int getCount() {
        return effectIcons.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
        } else {
            // The cast holds because every view this adapter returns is an ImageView it created
            // itself.
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(effectIcons[position]);
        return imageView;
    }
}
