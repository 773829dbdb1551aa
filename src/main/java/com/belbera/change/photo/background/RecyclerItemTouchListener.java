/*
 * Turns single taps on RecyclerView rows into item-click callbacks. onInterceptTouchEvent finds
 * the child under each event and passes the event to a GestureDetector whose onSingleTapUp returns
 * true, so the detector answers true on the up event that ends a tap. Only then is the listener
 * called with the child and its adapter position, and the event is consumed. Drags and other
 * events pass through to the list unchanged.
 */
package com.belbera.change.photo.background;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private OnItemClickListener listener;

    public RecyclerItemTouchListener(Context context, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION when the child no longer
            // has an adapter position, for example while it is being removed.
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            // Intercepting the up event means the child receives a cancel instead, so it does not
            // run its own click as well.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
