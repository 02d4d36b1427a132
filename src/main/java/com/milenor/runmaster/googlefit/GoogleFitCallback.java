/*
 * Callback contract for reporting whether a Google Fit upload succeeded or failed.
 */
package com.milenor.runmaster.googlefit;

import android.content.Context;

public interface GoogleFitCallback {
    void googleSyncSuccess(Context context);

    void googleSyncError(Context context, String error);
}
