package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity: no engine or renderer runs. It gives AppActivity
 * the members it calls and a GL view whose queue is the engine's GL thread stand-in.
 */
public class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    /**
     * The engine hides the navigation bar when this is false; there is no bar to hide here.
     */
    public void setEnableVirtualButton(boolean value) {
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void setKeepScreenOn(boolean value) {
        // Set on the calling thread; the engine's version posts it to the UI thread.
        mGLSurfaceView.setKeepScreenOn(value);
    }
}
