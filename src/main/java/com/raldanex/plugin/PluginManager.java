/*
 * Creates plugins by class name through reflection, caches one instance per name and registers
 * those that implement PluginListener. Host lifecycle events are fanned out to the registered
 * listeners in registration order. Callbacks are routed to the GL thread through the surface view
 * or a handler, and main-thread work goes through a handler captured in init. init must run first,
 * because getPlugin builds names from the stored prefix and initPlugin needs the stored context.
 */
package com.raldanex.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class PluginManager {
	private static final String TAG = "PluginManager";

	protected static Context sContext;
	protected static String g_package_prefix;
	protected static GLSurfaceView sGLSurfaceView;
	protected static Handler sGLThreadHandler;
	protected static Handler sMainThreadHandler;
	/**
	 * LinkedHashSet keeps insertion order for dispatch and ignores a listener that is added twice.
	 */
	protected static Set<PluginListener> sListeners = new LinkedHashSet<PluginListener>();
	/**
	 * Keyed by dotted class name; holds only plugins that were created successfully.
	 */
	protected static HashMap<String, Object> sPluginMap = new HashMap<String, Object>();

	public static void init(Context context, String package_prefix) {
		sContext = context;
		g_package_prefix = package_prefix;
		if (sMainThreadHandler == null)
		{
			// Cache the handler.
			// This should be initially called from the Main thread.
			sMainThreadHandler = new Handler(Looper.myLooper());
		}
		// Hands the prefix to the native side after the Java state is set.
		PluginManager.init(package_prefix);
	}
	
	public static void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		sGLSurfaceView = glSurfaceView;
	}

	protected static void initFromNativeActivity(Activity activity) {
		sContext = activity;
	}
	
	public static void onNewIntent(Intent intent) {
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		i.next().onNewIntent(intent);
    }

	public static void onStart() {
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		i.next().onStart();
    }

    public static void onStop() {
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		i.next().onStop();
    }

    public static void onResume() {
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		i.next().onResume();
    }

    public static void onPause() {
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		i.next().onPause();
    }
    
    public static void onDestroy() {
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		i.next().onDestroy();
    }
    
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean ret = true;
    	Iterator<PluginListener> i = sListeners.iterator();
    	while(i.hasNext())
    		ret = i.next().onActivityResult(requestCode, resultCode, data) && ret;
        return ret;
    }
	
	public static void addListener(PluginListener pLis) {
		sListeners.add(pLis);
	}
	
	public static void removeListener(PluginListener pLis) {
		sListeners.remove(pLis);
	}
	
	/**
	 * Get the plugin instance by the name of plugin
	 * 
	 * @param plugin_clzname
	 *            the name of plugin, appended to the package prefix
	 * @return the instance of plugin
	 */
	public static Object getPlugin(String plugin_clzname) {
		// The prefix is joined as is, e.g. "com/raldanex/plugin/" + "Platform".
		return initPlugin(g_package_prefix + plugin_clzname);
	}
		
    /**
	 * Init plugin and any other classes needed based on the name of plugin
	 * 
	 * @param className
	 *            the name of plugin, such as
	 *            "org/cocos2dx/plugin/Plugin1"
	 * @return the instance of plugin
	 */
	protected static Object initPlugin(String className) {
        // Slash names become dotted names, e.g. "com/raldanex/plugin/Platform" becomes
        // "com.raldanex.plugin.Platform", for both the cache key and Class.forName.
        String plugin_name = className.replace('/', '.');
        if (sPluginMap.containsKey(plugin_name)) {
            return sPluginMap.get(plugin_name);
        }else {
            Log.i(TAG,"class name : ----" + plugin_name + "----");
            Class<?> pluginClass = null;
            try {
                    pluginClass = Class.forName(plugin_name);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Class " + plugin_name + " not found.");
                e.printStackTrace();
                return null;
            }
            
            try {
                Context context = PluginManager.getContext();
                if(context != null){
                    // Plugins need a public constructor taking a Context; a failure here or a null
                    // context returns null and caches nothing, so a later call tries again.
                    Object pluginObj = pluginClass.getDeclaredConstructor(Context.class).newInstance(context);
                    if(pluginObj instanceof PluginListener) {
                        PluginManager.addListener((PluginListener) pluginObj);
                    }
                    sPluginMap.put(plugin_name, pluginObj);
                    return pluginObj;
                }else {
                    Log.e(TAG, "Plugin " + plugin_name + " wasn't initialized.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return null;
	}
	
	protected static int getPluginType(Object obj) {
		int ret = -1;
		try {
			// Reads a public field named PluginType and returns -1 if it is missing or is not an
			// Integer.
			Field field = obj.getClass().getField("PluginType");
			ret = (Integer) field.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Context getContext() {
		return sContext;
	}

	// only call back from glthread
	public static void runOnGLThread(Runnable r)
	{
		// The GL surface view takes priority over the handler; with neither set, the runnable is
		// logged and dropped, not run.
		if (sGLSurfaceView != null) {
			sGLSurfaceView.queueEvent(r);
		} else if(sGLThreadHandler != null) {
			sGLThreadHandler.post(r);
		} else {
			Log.e(TAG, "call back invoked on main thread");
		}
	}

	public static void runOnMainThread(Runnable r)
	{
		// With no cached handler it falls back to the Activity context; if that is missing too,
		// the runnable is silently dropped.
		if (sMainThreadHandler != null) {
			sMainThreadHandler.post(r);
        } else if (sContext != null && sContext instanceof Activity) {
            ((Activity)sContext).runOnUiThread(r);
        }
	}

	protected static native void init(String package_name);
}
