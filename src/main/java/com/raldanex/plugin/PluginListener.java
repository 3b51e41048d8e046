package com.raldanex.plugin;

import android.content.Intent;

/**
 * Lifecycle events that PluginManager forwards from the host to every registered plugin; the
 * onActivityResult results are combined with AND.
 */
public interface PluginListener {
    public void onNewIntent(Intent intent);

    public void onPause();

    public void onStart();

    public void onStop();

    public void onResume();

    public void onDestroy();

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
