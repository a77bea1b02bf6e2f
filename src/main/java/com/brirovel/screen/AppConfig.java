/*
 * Eagerly created singleton that reads and writes the app's default SharedPreferences through
 * typed boolean, int and String getters and setters keyed by the public constants. The instance is
 * built during class initialisation and calls MyApplication.getAppContext(), so that context must
 * exist before anything first touches this class. Each setter writes through one shared Editor and
 * commits synchronously. Each getter returns the caller's default when the key is absent.
 */
package com.brirovel.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppConfig {

    public final static String CONFIG_KEY_APP_FIRST_RUN = "AppFirstRun";
    public final static String CONFIG_KEY_SCREEN_WIDTH = "ScreenWidth";
    public final static String CONFIG_KEY_SCREEN_HEIGHT = "ScreenHeight";
    public final static String CONFIG_KEY_HOST_IP = "HostIp";
    public final static String CONFIG_KEY_NOTIFY_ENABLE = "NofityEnable";
    public final static String CONFIG_KEY_AUDIO_MODE = "AudioMode";

    private static AppConfig ourInstance = new AppConfig();
    /**
     * These two statics have no initialiser, so the values the constructor assigns while
     * ourInstance is being created survive class initialisation; adding "= null" here would wipe
     * them after the constructor runs.
     */
    private static SharedPreferences settings;
    private static SharedPreferences.Editor settingEditor;
    public static AppConfig getInstance() {
        return ourInstance;
    }

    private AppConfig() {
        Context context = MyApplication.getAppContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        settingEditor = settings.edit();
    }

    public void setBoolVal(String key, boolean val){
        settingEditor.putBoolean(key, val);
        settingEditor.commit();
    }

    public boolean getBoolVal(String key, boolean defVal){
        return settings.getBoolean(key, defVal);
    }

    public void setIntVal(String key, int val){
        settingEditor.putInt(key, val);
        settingEditor.commit();
    }

    public int getIntVal(String key, int defVal){
        return settings.getInt(key, defVal);
    }

    public void setStringVal(String key, String val){
        settingEditor.putString(key, val);
        settingEditor.commit();
    }

    public String getStringVal(String key, String defVal){
        return settings.getString(key, defVal);
    }
}
