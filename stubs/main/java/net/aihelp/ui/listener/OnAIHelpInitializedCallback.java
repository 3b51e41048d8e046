package net.aihelp.ui.listener;

/**
 * Stand-in for the AIHelp SDK's initialization callback.
 */
public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized(boolean isInitialized, String message);
}
