/*
 * Fills the horizontal header row with one plain swatch for each entry of ColorPalettes.COLORS.
 * The colour fragments map a tapped header position to a palette group by the same index.
 */
package com.belbera.change.photo.background.text;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbera.change.photo.background.R;
import com.belbera.change.photo.background.utils.ColorPalettes;

/**
 * Raw adapter type, so onBindViewHolder casts to ColorHeaderHolder. The cast holds because
 * createHolder is the only source of holders.
 */
public class HeaderColorAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final String[] colors = ColorPalettes.COLORS;

    HeaderColorAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColor((ColorHeaderHolder) holder, position);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it can't parse, so every
     * COLORS entry must be a valid colour string.
     */
    public void bindColor(ColorHeaderHolder holder, int position){
        // fill the swatch with the color at this position
        holder.swatch.setBackgroundColor(Color.parseColor(colors[position]));
    }
    public ColorHeaderHolder createHolder(ViewGroup parent, int viewType){
        View colorView = inflater.inflate(R.layout.item_header_color_picker, parent, false);
        return new ColorHeaderHolder(colorView);
    }
    class ColorHeaderHolder extends RecyclerView.ViewHolder {


        final ImageView swatch;

        ColorHeaderHolder(View v) {
            super(v);
            swatch = (ImageView) v.findViewById(R.id.main_color_itemView);
        }
    }
}
