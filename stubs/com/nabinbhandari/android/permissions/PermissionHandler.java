/*
 * Stand-in for the permissions library com.nabinbhandari.android:permissions (not served here),
 * written from this app's callers: the answer to one Permissions.check request.
 */
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {

    /** Every requested permission is granted. */
    public abstract void onGranted();

    /** At least one requested permission was refused. */
    public void onDenied() {
    }
}
