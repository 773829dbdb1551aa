/*
 * Builds and dispatches synthetic finger touches with several pointers to a view for screen tests.
 * Each pointer's id is its position in the coordinate list. One static clock, seeded from uptime
 * when the class loads, moves forward 50 ms per event, so event times keep rising across calls and
 * tests.
 */
package com.belbera.change.photo.background;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

/** Multi-finger touch events for the screen tests. */
final class TouchEvents {
    private static long time = SystemClock.uptimeMillis();

    private TouchEvents() {
    }

    /** Sends one event with pointers at x0,y0,x1,y1... to the view, 50 ms after the last one. */
    static void send(View view, int action, float... xy) {
        // An odd-length list drops its last value, because n rounds down.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
        }
        // Down time and event time get the same new value.
        time += 50;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
