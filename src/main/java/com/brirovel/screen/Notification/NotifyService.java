/*
 * A notification listener that forwards each posted notification over a short-lived TCP connection
 * to the address RpcService saved; removals are ignored.
 */
package com.brirovel.screen.Notification;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.brirovel.screen.AppConfig;
import com.brirovel.screen.AppPort;
import com.brirovel.screen.Tools.MyLog;

import java.io.IOException;
import java.net.Socket;

/**
 * Sends each posted notification to the PC of the last hand-shake as one line:
 * package, title and text, separated by tabs.
 */
public class NotifyService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        final String hostIp = AppConfig.getInstance().getStringVal(AppConfig.CONFIG_KEY_HOST_IP, null);
        // No PC has done the hand-shake yet, so there is nowhere to send.
        if (hostIp == null) {
            return;
        }
        Bundle extras = NotificationCompat.getExtras(sbn.getNotification());
        // A missing title or text becomes the string "null", as string concatenation does.
        final String line = sbn.getPackageName() + "\t" + extras.getCharSequence(NotificationCompat.EXTRA_TITLE)
                + "\t" + extras.getCharSequence(NotificationCompat.EXTRA_TEXT) + "\n";
        // Sent off the callback's thread so that a slow or unreachable PC does not hold it up.
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket(hostIp, AppPort.CLIENT_PORT_NOTIFICATION);
                    socket.getOutputStream().write(line.getBytes("UTF-8"));
                    socket.close();
                } catch (IOException e) {
                    // A failed send is only logged; the notification is not retried.
                    MyLog.debug("Notification not sent: " + e.getMessage());
                }
            }
        }.start();
    }

    // Abstract on API 19 and 20.
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
