/*
 * Robolectric tests that drive the launcher activity through the first-run guide, both boom menus,
 * the four slider banners, the tab bar with its pager, and the settings screen. Each test starts
 * from TestSupport.freshAppConfig(). Tests observe results through the application shadow's queues
 * of started and stopped activities and services. Those queues are read in order, so each read has
 * to follow the action that queued it. The helpers chooseEntry and what turn a menu click into a
 * short string that can be compared.
 */
package com.brirovel.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirovel.screen.Audio.AudioService;
import com.brirovel.screen.Guide.UserGuide;
import com.brirovel.screen.Notification.NotifyService;
import com.brirovel.screen.Views.SettingsActivity;
import com.brirovel.screen.Views.WifiFragment;
import com.daimajia.slider.library.SliderLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Jobs 1-5 and 13: first run, both boom menus, banners, tabs and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The application whose shadow records every started activity and service; all assertions read
     * its queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a test builds a main activity; in the first-run test it is assigned only
     * after the guide, so an earlier failure skips stopping the server.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshAppConfig();
    }

    @After
    public void tearDown() throws Exception {
        // TestSupport.stopThriftServer is only called when a main activity was built.
        if (main != null) {
            TestSupport.stopThriftServer(main);
        }
    }

    @Test
    public void firstRunShowsGuideWhoseButtonOpensTheMainScreen() {
        // With a fresh config the first launch goes to the guide instead of the main screen.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(UserGuide.class.getName(), guide.getComponent().getClassName());
        // No background service may start before the guide is done; ServicesTest shows which
        // services start afterwards.
        assertNull(shadowOf(app).getNextStartedService());

        // Building the guide from the recorded intent starts it the same way the main screen asked
        // for it.
        UserGuide guideScreen = Robolectric.buildActivity(UserGuide.class, guide).setup().get();
        guideScreen.findViewById(R.id.guide_start).performClick();
        // The default true makes a missing key fail the check, so the click has to have written
        // false.
        assertFalse(AppConfig.getInstance().getBoolVal(AppConfig.CONFIG_KEY_APP_FIRST_RUN, true));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK keeps the guide out of the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(guideScreen.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Two children in tab_host means two tabs.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.tab_host)).getChildCount());
        // Drains every later start; none may be the guide, which shows the first-run flag is
        // honoured on the second launch.
        for (Intent later; (later = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(later.getComponent()).contains(UserGuide.class.getName()));
        }
    }

    /** Clicks a boom button, then its entry at index, and returns what that entry started. */
    private Intent chooseEntry(int bmbId, int index) {
        // The boom buttons live in the action bar's custom view, so the search starts from that
        // view's root.
        main.getSupportActionBar().getCustomView().getRootView().findViewById(bmbId).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu dialog nests its entries two levels below android.R.id.custom, in the same
        // order as the indexes used by the tests.
        ViewGroup entries = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.custom)).getChildAt(0);
        entries = (ViewGroup) entries.getChildAt(0);
        entries.getChildAt(index).performClick();
        // A click on an entry must also dismiss the menu.
        assertFalse(menu.isShowing());
        return shadowOf(app).getNextStartedActivity();
    }

    private static String what(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            return "chooser " + inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT);
        }
        return intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void actionBarMenuOffersSiteShareAndSettings() {
        main = TestSupport.startMainScreen();
        assertEquals("android.intent.action.VIEW " + app.getString(R.string.official_site),
                what(chooseEntry(R.id.action_bar_left_bmb, 0)));
        // The shared text is "Screen " followed by the download URL.
        assertEquals("chooser android.intent.action.SEND Screen " + app.getString(R.string.app_download_url),
                what(chooseEntry(R.id.action_bar_left_bmb, 1)));
        assertEquals(".Views.SettingsActivity", what(chooseEntry(R.id.action_bar_left_bmb, 2)));
    }

    @Test
    public void mainMenuOffersFiveEntriesInOrder() {
        main = TestSupport.startMainScreen();
        assertEquals("android.intent.action.VIEW " + app.getString(R.string.official_site),
                what(chooseEntry(R.id.menu_bmb, 0)));
        assertEquals(".Views.FileManagerActivity", what(chooseEntry(R.id.menu_bmb, 1)));
        // Only the chooser and SEND action are checked for this entry, not its text.
        assertTrue(what(chooseEntry(R.id.menu_bmb, 2)).startsWith("chooser android.intent.action.SEND"));
        assertEquals(".Views.SettingsActivity", what(chooseEntry(R.id.menu_bmb, 3)));
        assertEquals("android.intent.action.VIEW market://details?id=com.brirovel.screen",
                what(chooseEntry(R.id.menu_bmb, 4)));
    }

    @Test
    public void bannerClicksFollowTheirIdString() {
        main = TestSupport.startMainScreen();
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.main_slider);
        int pcClient = 0;
        int video = 0;
        int site = 0;
        // The test does not fix which position holds which banner. Each click is checked against
        // the id in the bundle of the slide then showing. The counts after the loop require one
        // PC-client banner, one video banner and two site banners.
        for (int i = 0; i < 4; i++) {
            slider.setCurrentPosition(i);
            String id = slider.getCurrentSlider().getBundle().getString("id");
            slider.getCurrentSlider().getView().performClick();
            String started = what(shadowOf(app).getNextStartedActivity());
            if (id.equals(app.getString(R.string.slider_pc_client))) {
                assertEquals("chooser android.intent.action.SEND " + app.getString(R.string.pc_client_download_url), started);
                pcClient++;
            } else if (id.equals(app.getString(R.string.slider_sample_video))) {
                assertEquals("android.intent.action.VIEW " + app.getString(R.string.sample_video_url), started);
                video++;
            } else {
                assertEquals("android.intent.action.VIEW " + app.getString(R.string.official_site), started);
                site++;
            }
        }
        assertEquals(1, pcClient);
        assertEquals(1, video);
        assertEquals(2, site);
    }

    @Test
    public void tabsAndPagerFollowEachOtherAndTheWifiPageShowsTheAddress() throws Exception {
        // Fake Wi-Fi connection info is set up before the main screen starts; the bytes form
        // 192.168.1.23.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        main = TestSupport.startMainScreen();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_host);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tab_pager);
        // Both directions are tested: a tab click moves the pager, and moving the pager changes
        // which tab is selected.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertTrue(tabs.getChildAt(0).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
        TextView wifiPage = null;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof WifiFragment) {
                wifiPage = (TextView) page.getView();
            }
        }
        // The expected text is the wifi_help string formatted with the dotted address.
        assertEquals(app.getString(R.string.wifi_help, "192.168.1.23"), wifiPage.getText().toString());
    }

    @Test
    public void settingsSwitchTheNotificationServiceAndStopAudio() {
        // Lists NotifyService in the secure setting that grants notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyService.class).flattenToString());
        main = TestSupport.startMainScreen();
        // Main-menu entry 3 is the settings screen, as mainMenuOffersFiveEntriesInOrder asserts.
        Intent settings = chooseEntry(R.id.menu_bmb, 3);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ComponentName service = new ComponentName(app, NotifyService.class);

        ((CheckBoxPreference) screen.findPreference(AppConfig.CONFIG_KEY_NOTIFY_ENABLE)).setChecked(false);
        // Unchecking notifications disables the NotifyService component in the package manager,
        // and checking enables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        ((CheckBoxPreference) screen.findPreference(AppConfig.CONFIG_KEY_NOTIFY_ENABLE)).setChecked(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(service));

        CheckBoxPreference audioMode = (CheckBoxPreference) screen.findPreference(AppConfig.CONFIG_KEY_AUDIO_MODE);
        audioMode.setChecked(false);
        // Turning audio mode off stops nothing, while turning it on stops AudioService.
        assertNull(shadowOf(app).getNextStoppedService());
        audioMode.setChecked(true);
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
