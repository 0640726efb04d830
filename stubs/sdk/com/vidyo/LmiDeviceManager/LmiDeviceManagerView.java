// Stand-in for the Vidyo client's LmiDeviceManagerView: a plain view in place of the video surface, no video is drawn.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view the video client draws the conference in. Here it is a plain dark view that reports
 * its size, its draws and the touches on it to its callback, which hands them to the client.
 */
public class LmiDeviceManagerView extends View {

    /**
     * Implemented by the screen that shows the view: each method passes the event on to the
     * video client.
     */
    public interface Callback {

        /** The view wants a frame drawn. */
        void LmiDeviceManagerViewRender();

        /** The view has a new size in pixels. */
        void LmiDeviceManagerViewResize(int width, int height);

        /** The drawing surface has gone. */
        void LmiDeviceManagerViewRenderRelease();

        /** A touch on the view: pointer id, action, x and y in pixels. */
        void LmiDeviceManagerViewTouchEvent(int id, int action, int x, int y);
    }

    private final Callback callback;

    private boolean paused;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Stops asking for frames until onResume.
     */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        callback.LmiDeviceManagerViewResize(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!paused) {
            callback.LmiDeviceManagerViewRender();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        callback.LmiDeviceManagerViewRenderRelease();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        callback.LmiDeviceManagerViewTouchEvent(event.getPointerId(index), event.getActionMasked(),
                (int) event.getX(index), (int) event.getY(index));
        return true;
    }
}
