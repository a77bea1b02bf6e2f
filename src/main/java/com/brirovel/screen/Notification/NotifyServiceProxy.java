/*
 * Checks whether this app holds notification access. If it does, the NotifyService component is
 * enabled; if not, the system settings screen opens so the user can grant it. stopNotifyService
 * disables the component.
 */
package com.brirovel.screen.Notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Switches NotifyService on and off. Android runs it only while the user grants this app
 * notification access.
 */
public class NotifyServiceProxy {

    private Context mCtx;

    public NotifyServiceProxy(Context context) {
        mCtx = context;
    }

    public void tryStartNotifyService() {
        if (NotificationManagerCompat.getEnabledListenerPackages(mCtx).contains(mCtx.getPackageName())) {
            setServiceState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } else {
            // Nothing is enabled on this path; tryStartNotifyService must be called again after
            // the user returns.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCtx.startActivity(intent);
        }
    }

    public void stopNotifyService() {
        setServiceState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void setServiceState(int state) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        mCtx.getPackageManager().setComponentEnabledSetting(new ComponentName(mCtx, NotifyService.class),
                state, PackageManager.DONT_KILL_APP);
    }
}
