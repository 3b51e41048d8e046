package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the engine's GL view. No GL thread runs, so queued events run in order on the
 * main looper, which stands in for the engine's GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler mGLThread = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable r) {
        mGLThread.post(r);
    }
}
