/*
 * Feeds the font list with one row per entry of fontNames. Each row's label is drawn in the font
 * that entry names, loaded from the app assets, and rows are recycled through a tag holder.
 */
package com.belbera.change.photo.background.text;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbera.change.photo.background.R;

class FontListAdapter extends BaseAdapter {

    private final Context context;
    private String[] fontNames;

    private final LayoutInflater inflater;

    FontListAdapter(Context context, String[] fonts) {
        this.context = context;
        this.fontNames = fonts;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fontNames.length;
    }

    /**
     * No item or id is exposed, because FontFragment's click handler reads fontNames by position.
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
        FontViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.font_item, parent, false);
            viewHolder = new FontViewHolder();
            viewHolder.fontLabel = (TextView) convertView.findViewById(R.id.textItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FontViewHolder) convertView.getTag();
        }
        // The label's text is not set here, so each row keeps the layout's text and differs only
        // in font. The typeface is loaded from assets again every time a row is bound.
        String fontName = fontNames[position];
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), fontName);
        viewHolder.fontLabel.setTypeface(custom_font);
        return convertView;
    }

    private static class FontViewHolder {
        TextView fontLabel;
    }
}
