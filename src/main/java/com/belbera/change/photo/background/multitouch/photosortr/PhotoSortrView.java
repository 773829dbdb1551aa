package com.belbera.change.photo.background.multitouch.photosortr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belbera.change.photo.background.multitouch.layers.BitmapLayer;
import com.belbera.change.photo.background.multitouch.layers.Layer;
import com.belbera.change.photo.background.multitouch.controller.MultiTouchController;
import com.belbera.change.photo.background.multitouch.controller.MultiTouchController.PointerState;
import com.belbera.change.photo.background.multitouch.controller.MultiTouchController.TransformState;

import java.util.ArrayList;

/**
 * Draws the editor's sticker and text layers and lets MultiTouchController drag, scale and turn
 * them; a double tap offers to delete one.
 */
public class PhotoSortrView extends View implements MultiTouchController.Selector
{
    /**
     * List order is z-order: index 0 is drawn first, at the bottom, and the last entry is drawn on
     * top. findPhotoAt scans from the end so that the topmost photo wins a hit.
     */
    public ArrayList<Layer> photos = new ArrayList<>();

    private int screenWidth;
	private int screenHeight;

    /**
     * The controller calls back into this view through the Selector methods below.
     */
    private MultiTouchController<Layer> multiTouchController = new MultiTouchController<>(this);
    private MultiTouchController.PointerState touchTracker = new MultiTouchController.PointerState();

    /**
     * The touch-point overlay is drawn in onDraw only while this is true.
     */
    private boolean showTouches = false;
	/**
	 * Bit 0x01 enables rotation and 0x02 selects separate X/Y scaling. The start value 1 gives
	 * uniform scaling with rotation.
	 */
	private int mode = 1;
	private Paint paint = new Paint();
	private boolean active = true;
	GestureDetector gestureDetector;

	public PhotoSortrView(Context context) {
		this(context, null);
	}

	public PhotoSortrView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		// Created only after the three-argument constructor has run. The one-argument constructor
		// also comes through here.
		gestureDetector=new GestureDetector(context,new GestureListener());
	}

    public PhotoSortrView(Context context, AttributeSet attrs, int defStyle)
    {

		super(context, attrs, defStyle);
        initDisplay(context);
    }
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returning true makes the detector's onTouchEvent report the double tap, which
			// onTouchEvent turns into the delete dialog.
			return true;
		}
	}

    private void drawTouchPoints(Canvas canvas)
    {
        if (touchTracker.isActive()) {
            float[] xpos = touchTracker.getXs();
            float[] ypos = touchTracker.getYs();
            float[] pressure = touchTracker.getPressures();
            // At most the first two pointers are drawn, however many fingers are down.
            int s = Math.min(touchTracker.getPointerCount(), 2);
            for (int i = 0; i < s; i++) {
                // The radius grows with pressure: 50 px at pressure 0 and 130 px at pressure 1.0.
                float radius = 50 + (pressure[i] * 80);
                canvas.drawCircle(xpos[i], ypos[i], radius, paint);
            }
            if (s == 2) { // Draw line between two fingers
                canvas.drawLine(xpos[0], ypos[0], xpos[1], ypos[1], paint);
            }
        }
    }

	/**
	 * Cycles the transform mode through 0, 1 and 2 and redraws.
	 * Bit 1 enables rotation, bit 2 switches from uniform to separate X/Y scaling.
	 */
	public void cycleMode()
    {
		// Values run 0, 1, 2 and back to 0. 0 is uniform scale only, 1 is uniform scale with
		// rotation, and 2 is separate X/Y scale without rotation. 3 is never reached.
		mode = (mode + 1) % 3;
        invalidate();
    }

	public void initDisplay(Context context)
	{

		Resources resources = context.getResources();

		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(5);
		paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true);

		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Width and height come from orientation rather than from which metric is larger. For
		// example, 1080x1920 metrics in landscape give width 1920 and height 1080.
		screenWidth = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
		screenHeight = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				Math.min(metrics.widthPixels, metrics.heightPixels)	: Math.max(metrics.widthPixels, metrics.heightPixels);
	}

    /**
     * Sets the photos to display and centres each one on the screen.
     * The z-order follows the order in this list.
     * @param photos list of photos to display
     */
    public void setPhotos(Context context, ArrayList<Layer> photos)
    {
        // The caller's list is kept by reference, so reordering and deletes here also change the
        // caller's list.
        this.photos = photos;
        Log.d("PhotoSortrView", "Width: " + this.getWidth());
        Log.d("PhotoSortrView", "Height: " + this.getHeight());
        // Both branches do the same thing: every photo starts centred on the screen, not the view.
        // For example, 1080x1920 portrait centres photos at (540, 960).
        int s = photos.size();
        if(s==1){
            photos.get(0).initPosition(context, (this.screenWidth/2) , (this.screenHeight/2));
        }else {
            for (int i = 0; i < s; i++) {
                photos.get(i).initPosition(context, (this.screenWidth/2) , (this.screenHeight/2));
            }
        }
    }

    /**
     * Drag a photo to make it the last element of the ArrayList and thus the top when layed out.
     * Redraw the view to show the arrangement
     * @param photo
     * @param st
     */
    public void dragPhoto(Layer photo, MultiTouchController.PointerState st)
    {
        // The last pointer state is kept for the overlay and so the delete dialog can find the
        // photo under the last touch.
        touchTracker.copyFrom(st);
        if (photo != null)
        {
            // Removing and re-adding moves the photo to the end of the list, which is the top.
            // With no photo, the view only redraws.
            photos.remove(photo);
            photos.add(photo);
        }
        invalidate();
    }

    // Copies the photo's current centre, scale and angle into the transform state.
    public void getPhotoState(Layer photo, MultiTouchController.TransformState oPos)
    {
        // The uniform scale is the mean of the X and Y scales; for example, 1.0 and 2.0 give 1.5.
        // The flags follow the mode bits.
        oPos.setTransform(photo.getCenterX(), photo.getCenterY(),
                (this.mode & 0x02) == 0, (photo.getScaleX() + photo.getScaleY()) / 2f, (this.mode & 0x02) != 0, photo.getScaleX(), photo.getScaleY(),
                (this.mode & 0x01) != 0, photo.getAngle());
    }


	public boolean acceptsPhoto(MultiTouchController.PointerState startState, Layer photo)
	{
		// Returns false for every photo and start state.
		return false;
	}

	@Override
	public Object getPhotoAt(PointerState st) {
		return findPhotoAt(st);
	}

	@Override
	public void dragPhoto(Object photo, PointerState st) {
		// The Selector passes Object, so anything other than a Layer throws ClassCastException.
		dragPhoto((Layer)photo, st);
	}

	@Override
	public void getPhotoState(Object photo, TransformState oPos) {
		getPhotoState((Layer)photo, oPos);
	}

	@Override
	public boolean acceptsPhoto(PointerState startState, Object selection) {
		return acceptsPhoto(startState, (Layer)selection);
	}

	@Override
	public boolean setPhotoState(Object selection, TransformState oPos, PointerState st) {
		return setPhotoState((Layer)selection, oPos, st);
	}


	/**
	 * Applies the transform to the photo and redraws if it changed.
	 * @param photo
	 * @param oPos
	 * @param st
	 */
	public boolean setPhotoState(Layer photo, TransformState oPos, PointerState st)
	{
		// The pointer state is copied before the transform so the overlay and the delete dialog
		// see the latest touch.
		touchTracker.copyFrom(st);

		// The view redraws only when the layer reports a change, and the same result goes back to
		// the controller.
		boolean changed = photo.applyTransform(oPos);
        if (changed)
        {
            this.invalidate();
        }
        return changed;
	}

	/**
	 * Find which photo we hit
	 * @param st
	 * @return
	 */
	public Layer findPhotoAt(PointerState st)
	{
        Layer hit = null;
		float x = st.getX();
		float y = st.getY();
		// The scan runs from last to first so the photo drawn on top is hit first. It returns null
		// when no photo contains the point.
		for (int i = photos.size() - 1; i >= 0; i -= 1)
		{
            // Every entry must be a BitmapLayer, or this cast throws ClassCastException.
            BitmapLayer l = (BitmapLayer) photos.get(i);
            if (l.contains(x, y)){
                hit = l;
               break;
            }
		}
        return hit;
	}

	/**
	 * Draw the photos and, if enabled, the touch points.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
        // Photos are drawn in list order, so later entries paint over earlier ones.
        int s = photos.size();
        for (int i = 0; i < s; i++)
        {
            photos.get(i).draw(canvas);
        }
        if (showTouches)
        {
            drawTouchPoints(canvas);
        }
    }
    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(active) {
		     // The detector sees every event first. A double tap opens the dialog only when at
		     // least one photo exists, and the event still goes to the controller either way.
		     if(gestureDetector.onTouchEvent(event)){
				 if (this.photos.size() > 0)
					 showDeleteDialog();
			 }
			 return multiTouchController.handleTouch(event);
		}
		// While the view is inactive, touches are not consumed.
		return false;
	}

	// Dialog to ask if user wishes to delete photo
	private void showDeleteDialog() {

		final AlertDialog.Builder builder=new AlertDialog.Builder(this.getContext());
		builder.setTitle("Delete");
		builder.setMessage("Do you really want to delete?").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The photo is looked up when Yes is pressed, at the last tracked touch. When
				// nothing is hit, the null passed here removes no photo.
				photos.remove(findPhotoAt(touchTracker));
				invalidate();

			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert=builder.create();
		alert.show();


	}

	/**
	 * Passing false makes onTouchEvent ignore all touches.
	 */
	public void setPhotoSorterActive(boolean active) {
		this.active=active;
	}
}
