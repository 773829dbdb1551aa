/*
 * Shows caller-supplied image resource ids as sticker thumbnails in a RecyclerView and turns a tap
 * into a decoded Bitmap. Each holder finds its ImageView and installs its click handler once, when
 * it is created. bindHolder only swaps the image. On a tap, the holder's current adapter position
 * picks the resource id, which is decoded and passed to the listener if one is set.
 */
package com.belbera.change.photo.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the caller's array itself, not a copy, so later changes to that array show up in this
     * adapter.
     */
    private final int[] stickers;
    private OnStickerSelectedListener listener;

    public StickerAdapter(Context context, int[] resIds) {
        inflater = LayoutInflater.from(context);
        stickers = resIds;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return stickers.length;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView thumb;

        public StickerViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.sticker_item_iv);
            // The handler is installed once per holder rather than on each bind. It reads
            // getAdapterPosition at click time, so it follows whichever row the holder is
            // currently showing.
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Each tap decodes a new Bitmap from the full resource on the calling
                        // thread. Thumbnails are never reused for this.
                        listener.onStickerSelected(BitmapFactory.decodeResource(context.getResources(), stickers[getAdapterPosition()]));
                    }
                }
            });
        }
    }

    public void setListener(OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    public void bindHolder(StickerViewHolder holder, int position) {
        holder.thumb.setImageResource(stickers[position]);
    }

    public StickerViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.sticker_item, parent, false);
        return new StickerViewHolder(view);
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected(Bitmap bitmap);
    }

}
