package com.fenrotra.permissions;

/**
 * Process-wide record of whether the app may read the music on storage.
 */
public class ThePermissionState {
    private static ThePermissionState mPermissionState = new ThePermissionState();

    private boolean mStoragePermissions = false;

    public void setStoragePermissions(boolean granted) {
        mStoragePermissions = granted;
    }

    public boolean getStoragePermissions() {
        return mStoragePermissions;
    }

    public static ThePermissionState GetInstance() {
        return mPermissionState;
    }
}
