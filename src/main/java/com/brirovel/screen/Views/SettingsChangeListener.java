/*
 * Reacts to preference changes. Toggling notifications starts or stops the notification service
 * through a proxy. Turning audio mode on stops the audio service and installs a native audio
 * module chosen by the device's Android release. Installation extracts the chosen asset into the
 * app's files directory, then uses a root shell to copy it to a fixed path under /data/local/tmp
 * and make it executable.
 */
package com.brirovel.screen.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.brirovel.screen.AppConfig;
import com.brirovel.screen.Audio.AudioService;
import com.brirovel.screen.Notification.NotifyServiceProxy;
import com.brirovel.screen.Tools.MyLog;
import com.brirovel.screen.Tools.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SettingsChangeListener implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    final String AUDIO_MODULE_NAME = "/data/local/tmp/screenaudio";
    Context mCtx;

    public SettingsChangeListener(Context context) {
        mCtx = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        switch (key) {
            case AppConfig.CONFIG_KEY_NOTIFY_ENABLE:
                // A missing notification key counts as enabled, while a missing audio-mode key
                // counts as disabled.
                boolean bEnableShow = sharedPreferences.getBoolean(key, true);
                onNotifyCfgChange(bEnableShow);
                break;
            case AppConfig.CONFIG_KEY_AUDIO_MODE:
                boolean enableAudio = sharedPreferences.getBoolean(key, false);
                onAudioModeChange(enableAudio);
            default:
                break;
        }
    }

    private void onNotifyCfgChange(boolean isEnabled) {
        NotifyServiceProxy proxy = new NotifyServiceProxy(mCtx);
        if (isEnabled) {
            proxy.tryStartNotifyService();
        } else {
            proxy.stopNotifyService();
        }
    }

    /**
     * Turning audio mode off does nothing here; the module and any running service are left as
     * they are.
     */
    private void onAudioModeChange(boolean enabled) {
        if (!enabled)
            return;

        stopAudioService();
        deployAudioELF();
    }

    private void stopAudioService() {
        Intent myService = new Intent();
        myService.setClass(mCtx, AudioService.class);
        mCtx.stopService(myService);
    }

    private void deployAudioELF() {
        String elfName = "";
        // Build.VERSION.SDK holds the API level as a string. For example, 23 on Android 6.0
        // selects screenaudio_mm, and 22 selects the same screenaudio_lp file as 21. Releases
        // older than KitKat or newer than 7.1 leave elfName empty, so nothing is deployed.
        int api_level = Integer.valueOf(Build.VERSION.SDK);
        switch (api_level) {
            case Build.VERSION_CODES.KITKAT:
                elfName = "screenaudio_kk";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                elfName = "screenaudio_lp";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                elfName = "screenaudio_lp";
                break;
            case Build.VERSION_CODES.M:
                elfName = "screenaudio_mm";
                break;
            case Build.VERSION_CODES.N:    //Android 7.0
                elfName = "screenaudio_ng";
                break;
            case Build.VERSION_CODES.N_MR1:    //Android 7.1
                elfName = "screenaudio_ng2";
            default:
                break;
        }

        if (elfName.isEmpty())
            return;

        AssetManager am = mCtx.getAssets();
        try {
            // The asset is first written to the app's own files directory, because assets live
            // inside the APK where the shell cp command cannot reach them.
            String strName = mCtx.getFilesDir().toString() + File.separator + elfName;
            InputStream stream = am.open(elfName);
            Tools.CopyFile(stream, strName);
            stream.close();

            // The root shell copies the extracted file to the fixed module path and sets mode 755,
            // so the owner can write it and anyone can run it.
            String cp_cmd = "cp " + strName + " " + AUDIO_MODULE_NAME;
            String[] cmds = new String[]{
                    cp_cmd,
                    "chmod 755 " + AUDIO_MODULE_NAME
            };
            Tools.runRootCMD(cmds);
        } catch (IOException e) {
            MyLog.debug(e.getMessage());
        }
    }
}
