/*
 * Supplies the grid cells for one palette. Each cell is a round swatch of its palette colour over
 * a white oval, rebuilt every time the cell is shown. Rows are recycled through a tag holder, and
 * items carry no data or id, so listeners work from the position alone.
 */
package com.belbera.change.photo.background.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belbera.change.photo.background.R;

class ColorStripAdapter extends BaseAdapter {

    private final String[] colors;

    private LayoutInflater inflater;

    ColorStripAdapter(Context context, String[] colors) {
        this.colors = colors;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    /**
     * Returns no item, because click handlers index their own colour array by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ColorStripHolder holder;
        // A cell's first use inflates it and caches its ImageView in the tag, and recycled cells
        // reuse that holder.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_color_strip, parent, false);
            holder = new ColorStripHolder();
            holder.swatch = (ImageView) convertView.findViewById(R.id.colorItemView);
            convertView.setTag(holder);
        }else{
            holder = (ColorStripHolder) convertView.getTag();
        }

        ShapeDrawable colorDrawable = new ShapeDrawable(new OvalShape());
        colorDrawable.setIntrinsicHeight(20);
        colorDrawable.setIntrinsicWidth(20);
        colorDrawable.setBounds(new Rect(0, 0, 20, 20)); // left top right bottom
        colorDrawable.getPaint().setColor(Color.parseColor(colors[position]));


        ShapeDrawable ringDrawable = new ShapeDrawable(new OvalShape());
        ringDrawable.setIntrinsicHeight(5);
        ringDrawable.setIntrinsicWidth(5);
        ringDrawable.setBounds(new Rect(0, 0, 5, 5));
        ringDrawable.getPaint().setColor(Color.WHITE);
        // LayerDrawable insets each layer by the padding of the layers below it. This 5-pixel
        // padding therefore shrinks the colour oval on every side and leaves a white rim around
        // it.
        ringDrawable.setPadding(5,5,5,5);

//      Setup layer drawables
        Drawable[] layers = new Drawable[2];
        // Index 0 is drawn first, so the white ring sits under the colour oval.
        layers[0] = ringDrawable;
        layers[1] = colorDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // setBackground needs JELLY_BEAN or newer
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            holder.swatch.setBackground(layerDrawable);
        }else{
            holder.swatch.setBackgroundDrawable(layerDrawable);
        }

        return convertView;
    }

    private static class ColorStripHolder{

        ImageView swatch;
    }
}
