/*
 * Base class for plugins that keeps the context, and also the activity when the context is one,
 * sends results to native code on the GL thread, and reads string resources by name.
 */
package com.raldanex.plugin;

import android.app.Activity;
import android.content.Context;

public abstract class Plugin {

	protected Context mContext = null;
	protected Activity mActivity = null;

	public Plugin(Context context) {
		this.mContext = context;
		if (mContext instanceof Activity)
			mActivity = (Activity)mContext;
	}
	
	protected void onCallback(int ret, String msg) {
		PluginManager.runOnGLThread(new PluginCallback(this, ret, msg));
	}
	
	protected String getString(String name) {
		try {
			// getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
			// missing resource yields null.
			int id = this.mContext.getResources().getIdentifier(name, "string", this.mContext.getPackageName());
			return mContext.getString(id);
		} catch (Exception e) {
		}
		return null;
	}
}
