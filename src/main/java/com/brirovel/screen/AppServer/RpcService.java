/*
 * Runs a TCP hand-shake server as an Android service. onCreate starts the accept loop on a
 * background thread through serve(), and onDestroy closes the socket through stop(). The host
 * address saved in AppConfig is the one NotifyService reads to know where to send notifications.
 */
package com.brirovel.screen.AppServer;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.brirovel.screen.AppConfig;
import com.brirovel.screen.AppPort;
import com.brirovel.screen.Tools.MyLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The PC hand-shake. Each PC that connects is stored as the host that gets the phone's
 * notifications, and is answered with one line: the phone's model name.
 */
public class RpcService extends Service implements IAppServer {

    private ServerSocket mServerSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        serve();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void serve() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mServerSocket = new ServerSocket(AppPort.SERVER_PORT_SHAKE_HAND);
                    // The loop has no exit of its own; it ends when accept() throws, which closing
                    // mServerSocket in stop() causes.
                    while (true) {
                        Socket client = mServerSocket.accept();
                        // Each new PC overwrites the stored address, so only the most recent one
                        // receives notifications.
                        AppConfig.getInstance().setStringVal(AppConfig.CONFIG_KEY_HOST_IP,
                                client.getInetAddress().getHostAddress());
                        // Ends with a newline so the PC can read the reply as one line.
                        client.getOutputStream().write((Build.MODEL + "\n").getBytes("UTF-8"));
                        client.close();
                    }
                } catch (IOException e) {
                    MyLog.debug("Hand-shake server ended: " + e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void stop() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            MyLog.debug(e.getMessage());
        }
    }
}
