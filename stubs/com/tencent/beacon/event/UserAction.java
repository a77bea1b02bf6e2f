/* Stand-in for Tencent Beacon analytics (no registry here serves it): an analytics service, not rebuilt; this does nothing. */
package com.tencent.beacon.event;

import android.content.Context;

public class UserAction {
    private UserAction() {
    }

    /** Does nothing; always reports success. */
    public static boolean initUserAction(Context context) {
        return true;
    }
}
