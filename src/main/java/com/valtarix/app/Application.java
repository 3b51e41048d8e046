/*
 * Installs multidex support when the base context is attached. On creation it runs the framework
 * onCreate and then calls a static onApplicationCreate hook on two plugin classes found by
 * reflection.
 */
package com.valtarix.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class Application extends android.app.Application {
    /**
     * Order matters: the framework onCreate completes before any plugin hook receives the
     * application.
     */
    public static void performOnCreate(Application application) {
        application.callSuperOnCreate();
        application.initSdk();
    }

    private void initSdk() {
        // Each hook is tried separately, so a missing or failing first class does not stop the
        // second; failures are only printed.
        try {
            Class.forName("com.raldanex.plugin.Adjust")
                    .getMethod("onApplicationCreate", android.app.Application.class)
                    .invoke(null, this);
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            Class.forName("com.raldanex.plugin.AdsPlugin2")
                    .getMethod("onApplicationCreate", android.app.Application.class)
                    .invoke(null, this);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/valtarix/app/Application;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        performOnCreate(this);
    }

    private void callSuperOnCreate() {
        super.onCreate();
    }
}
