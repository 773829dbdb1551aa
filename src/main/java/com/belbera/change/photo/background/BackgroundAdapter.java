/*
 * Shows a fixed list of seventeen background thumbnails in a RecyclerView and keeps one of them
 * marked as selected. The constructor wraps each drawable id in a BackgroundItem, and
 * onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder. createHolder
 * looks up the row's views once, and bindHolder draws the thumbnail plus a tinted overlay when its
 * item is flagged. A tap moves the flag, refreshes the old and new rows, and reports the drawable
 * id and position to the listener, so setListener must be called before the first tap.
 */
package com.belbera.change.photo.background;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {

    @Override
    public int getItemCount() {
        return resIds.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the drawable id gives every position its own view type, and createHolder
        // ignores that type. RecyclerView only hands a recycled holder to a row of the same type,
        // so with distinct ids a holder is not reused for a different thumbnail.
        return resIds[position];
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BackgroundViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder{

        ImageView thumbImage;
        FrameLayout selectedOverlay, filterRoot;
        View selectedBackground;

        public BackgroundViewHolder(View itemView) {
            super(itemView);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts at 0 while no item is flagged. The first tap therefore clears item 0's already-false
     * flag, and item 0 shows no overlay until it is tapped itself.
     */
    private int selectedPosition = 0;
    private OnBackgroundSelectedListener listener;

    private int[] resIds = new int[]{
        R.drawable.thumb_bg1,
        R.drawable.thumb_bg2,
        R.drawable.thumb_bg3,
        R.drawable.thumb_bg4,
        R.drawable.thumb_bg5,
        R.drawable.thumb_bg6,
        R.drawable.thumb_bg7,
        R.drawable.thumb_bg8,
        R.drawable.thumb_bg9,
        R.drawable.thumb_bg10,
        R.drawable.thumb_bg11,
        R.drawable.thumb_bg12,
        R.drawable.thumb_bg13,
        R.drawable.thumb_bg14,
        R.drawable.thumb_bg15,
        R.drawable.thumb_bg16,
        R.drawable.thumb_bg17,
    };

    /**
     * Built in the same order as resIds, one item per id, so an adapter position indexes both
     * arrays alike.
     */
    private ArrayList<BackgroundItem> items = new ArrayList<>();

    public BackgroundAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        for (int id : resIds){
            BackgroundItem item = new BackgroundItem();
            item.setResId(id);
            items.add(item);
        }
    }

    public void bindHolder(final BackgroundViewHolder holder, final int position) {
        holder.thumbImage.setImageResource(items.get(position).getResId());
        // Both branches must set the overlay's visibility, because a recycled holder keeps
        // whatever its previous bind left visible.
        if (items.get(position).isSelected()){
            holder.selectedOverlay.setVisibility(View.VISIBLE);
            holder.selectedBackground.setBackgroundColor(context.getResources().getColor(R.color.text_color_neon));
            holder.selectedBackground.setAlpha(0.7f);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }
        holder.filterRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps run in order: clear the old flag, set the new one, refresh both rows, then
                // record the new position. Tapping the row that is already selected clears and
                // resets the same item, so it stays selected.
                items.get(selectedPosition).setSelected(false);
                items.get(position).setSelected(true);
                notifyItemChanged(selectedPosition);
                notifyItemChanged(position);
                selectedPosition = position;
                listener.onBackgroundSelected(items.get(position).getResId(), position);
            }
        });
    }

    public void setListener(OnBackgroundSelectedListener listener){
        this.listener = listener;
    }

    public BackgroundViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bg_item_layout, parent, false);
        BackgroundViewHolder holder = new BackgroundViewHolder(view);
        holder.thumbImage = (ImageView) view.findViewById(R.id.bg_thumb_image);
        holder.filterRoot = (FrameLayout) view.findViewById(R.id.filter_root);
        holder.selectedOverlay = (FrameLayout) view.findViewById(R.id.bg_thumb_selected);
        holder.selectedBackground = view.findViewById(R.id.bg_thumb_selected_bg);
        return holder;
    }

    /**
     * Pairs a drawable id with the selection flag that bindHolder reads and the click handler
     * writes.
     */
    public class BackgroundItem{
        private int resId;
        private boolean selected = false;

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public void setSelected(boolean selected){
            this.selected = selected;
        }

        public boolean isSelected(){
            return selected;
        }
    }

    public interface OnBackgroundSelectedListener{
        void onBackgroundSelected(int resId, int position);
    }

}
