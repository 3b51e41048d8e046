package org.cocos2dx.lib;

import com.raldanex.lib.DeviceHelper;
import com.raldanex.plugin.Adjust;
import com.raldanex.plugin.PluginCallback;
import com.raldanex.plugin.PluginManager;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Stand-in for the native half of the Cocos2d-x engine: it answers the plugin framework's native
 * methods (PluginManager.init and PluginCallback.nativeOnCallback) as Robolectric shadows. A
 * callback that reaches it is printed as "callback <plugin path> <code> <msg>" and kept in
 * CALLBACKS. Each run (a test or the start) begins as a new process would: with a fresh engine,
 * plugin manager and the project's other static state.
 */
public class NativeEngine implements ShadowProvider {
    public static final List<String> CALLBACKS = new ArrayList<>();
    public static String packagePath;

    @Override
    public void reset(ClassTracker classTracker) {
        CALLBACKS.clear();
        packagePath = null;
        for (String name : new String[] {"sContext", "g_package_prefix", "sGLSurfaceView", "sGLThreadHandler", "sMainThreadHandler"}) {
            set(PluginManager.class, name, null);
        }
        set(PluginManager.class, "sListeners", new LinkedHashSet<>());
        set(PluginManager.class, "sPluginMap", new HashMap<>());
        set(Adjust.class, "adjust_id", null);
        set(Adjust.class, "init_result", null);
        set(DeviceHelper.class, "fcm_token_cache", null);
    }

    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {PluginManager.class.getName(), PluginCallback.class.getName()};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Arrays.asList(
                new AbstractMap.SimpleEntry<>(PluginManager.class.getName(), PluginManagerNative.class.getName()),
                new AbstractMap.SimpleEntry<>(PluginCallback.class.getName(), PluginCallbackNative.class.getName()));
    }

    @Implements(value = PluginManager.class, isInAndroidSdk = false)
    public static class PluginManagerNative {
        @Implementation
        protected static void init(String packageName) {
            packagePath = packageName;
        }
    }

    @Implements(value = PluginCallback.class, isInAndroidSdk = false)
    public static class PluginCallbackNative {
        @Implementation
        protected static void nativeOnCallback(String plugin, int ret, String msg) {
            String line = "callback " + plugin + " " + ret + " " + msg;
            CALLBACKS.add(line);
            System.out.println(line);
        }
    }
}
