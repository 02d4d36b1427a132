package com.milenor.runmaster.helper;

import android.app.Activity;
import android.os.Build;

/**
 * The screens' fade transition in one place: overrideActivityTransition on API 34 and later,
 * overridePendingTransition below. Open is called right after startActivity, close right after
 * finish.
 */
public final class TransitionHelper {

    private TransitionHelper() {
    }

    public static void applyOpenTransition(Activity activity) {
        apply(activity, true);
    }

    public static void applyCloseTransition(Activity activity) {
        apply(activity, false);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Activity activity, boolean open) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(open ? Activity.OVERRIDE_TRANSITION_OPEN : Activity.OVERRIDE_TRANSITION_CLOSE,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
