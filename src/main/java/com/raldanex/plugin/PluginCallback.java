/*
 * Runnable that carries a plugin's result code and message, tagged with the plugin's slash-form
 * class name, to the native callback when it runs on the GL thread.
 */
package com.raldanex.plugin;

public class PluginCallback implements Runnable {
	private static native void nativeOnCallback(String plugin_name, int ret, String msg);

	String class_name = null;
	int m_ret;
	String m_msg = null;
	
	public PluginCallback(Plugin plugin, int ret, String msg) {
		this.m_ret = ret;
		// Dots become slashes, e.g. "com/raldanex/plugin/Platform".
		this.class_name = plugin.getClass().getName().replace('.', '/');
		m_msg = msg;		
	}
	@Override
	public void run() {
		nativeOnCallback(class_name, m_ret, m_msg);
	}

}
