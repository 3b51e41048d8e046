/*
 * Hosts the Cocos2d-x game screen and, for each lifecycle callback it overrides plus new intents
 * and activity results, notifies PluginManager before the base class handles it. Startup only runs
 * when this activity is the task root. It initializes the plugin manager, loads two named plugins
 * and requests a messaging token by reflection.
 */
package com.valtarix.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.raldanex.plugin.PluginManager;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	@Override
    protected void onCreate(Bundle bundle) {
		// Called before super.onCreate so the setting is in place before the base class runs its
		// own setup.
		setEnableVirtualButton(false);	

		super.onCreate(bundle);
        if (!isTaskRoot()) {
            // Another instance of the root activity was launched into an existing task,
            //  so skip initialization and leave the user at the top of the stack
            return;
        }
        // DO OTHER INITIALIZATION BELOW
        PluginManager.init(this,"com/raldanex/plugin/");
        // Depends on init above and on the GL view that the base onCreate has just created.
        PluginManager.setGLSurfaceView(getGLSurfaceView());
		
		PluginManager.getPlugin("Facebook");
		PluginManager.getPlugin("Firebase");
        try {
            // The class is looked up by name at runtime, so a build without it still starts; any
            // exception here is silently ignored.
            Class.forName("com.raldanex.lib.FireBaseHelper")
                    .getMethod("QueryFCMToken", Context.class)
                    .invoke(null, this);
        } catch (Exception e) {
        } 
		setKeepScreenOn(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        PluginManager.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        PluginManager.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        PluginManager.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        PluginManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        PluginManager.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        PluginManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PluginManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Reports every touch before normal dispatch, whether or not the game consumes it.
        DetectTouchUtils.activityOnTouch("org.coco2dx",me);
        return super.dispatchTouchEvent(me);
    }
}
