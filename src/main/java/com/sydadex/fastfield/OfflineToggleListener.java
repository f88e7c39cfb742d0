package com.sydadex.fastfield;

/**
 * Told when SettingsActivity.toggleOfflineMode has switched between working online and offline.
 */
public interface OfflineToggleListener {
    void onOfflineToggleComplete(boolean isOffline);
}
