/*
 * Main screen: on a first run it only opens the user guide; otherwise it builds the UI and starts
 * background work. The UI is a custom action bar holding a three-item hamburger menu, a
 * five-button boom menu, an auto-cycling banner slider and a two-page pager for the USB and Wi-Fi
 * fragments whose tabs stay in sync both ways. Background startup runs RpcService, then the
 * notification service if enabled in AppConfig, then the audio service once RECORD_AUDIO is
 * granted and the audio mode flag is false. Last, it starts a Thrift server on a separate thread
 * that afterwards wires up clipboard syncing.
 */
package com.brirovel.screen;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.brirovel.screen.AppServer.ClipboardSyncHandler;
import com.brirovel.screen.AppServer.IAppServer;
import com.brirovel.screen.AppServer.RpcService;
import com.brirovel.screen.AppServer.ThriftServer;
import com.brirovel.screen.Audio.AudioService;
import com.brirovel.screen.Guide.UserGuide;
import com.brirovel.screen.Notification.NotifyServiceProxy;
import com.brirovel.screen.Tools.MenuProvider;
import com.brirovel.screen.Views.UsbFragment;
import com.brirovel.screen.Views.WifiFragment;
import com.tencent.beacon.event.UserAction;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements BaseSliderView.OnSliderClickListener, MaterialTabListener {

    /**
     * Assigned on the thread started by tryStartThriftService, so it is null until that thread
     * gets past the constructor.
     */
    private IAppServer mThriftServer;
    /**
     * Fetched on the main thread in onCreate so the Thrift thread can pass it to
     * ClipboardSyncHandler later.
     */
    private ClipboardManager mclipboardManager;
    private ViewPager mPager = null;
    private SliderLayout mainSlider = null;
    /**
     * Indices of the hamburger buttons; the shared listener matches the reported index against
     * these, so they must follow the order in which addActionBmbBuilders adds its builders.
     */
    final private int BMB_ACTION_ID_SITE = 0;
    final private int BMB_ACTION_ID_SHARE = 1;
    final private int BMB_ACTION_ID_SETTINGS = 2;
    private OnBMClickListener mActionBmbListener = null;
    /**
     * Indices of the five circle buttons; like the action ids, they must follow the order in which
     * addMenuBmbBuilders adds builders.
     */
    final private int BMB_MENU_ID_SITE = 0;
    final private int BMB_MENU_ID_FILE = 1;
    final private int BMB_MENU_ID_SHARE = 2;
    final private int BMB_MENU_ID_SETTINGS = 3;
    final private int BMB_MENU_ID_RATE = 4;
    private OnBMClickListener mMenuBmbListener = null;
    /**
     * Request code sent with the RECORD_AUDIO permission request and matched again in
     * onRequestPermissionsResult.
     */
    final int PERMISSIONS_REQUEST_RECORD_AUDIO = 0x1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the first-run check, so the guide path still sets it but
        // leaves its views uninitialised.
        setContentView(R.layout.activity_main);
        mclipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        UserAction.initUserAction(this);
        // On the first-run path none of the init or service calls run, so mainSlider stays null;
        // onStop's null check relies on that.
        if(isFirstRun()){
            showGuide();
        }
        else {
            initActionbar();
            initMenuButton();
            initSlider();
            initTab();
            // RpcService always starts here; notification and audio depend on stored settings and
            // a permission. The Thrift server runs on its own thread, so onCreate does not wait
            // for it.
            initServices();
            tryStartNotifyService();
            tryStartAudioService();
            tryStartThriftService();
        }
    }
    @Override
    protected void onStart(){
        super.onStart();
    }
    @Override
    protected void onResume(){
        super.onResume();
    }

    private void initTab(){
        // Final so the anonymous page listener below can update it.
        final MaterialTabHost tabHost = (MaterialTabHost) findViewById(R.id.tab_host);
        mPager = (ViewPager) findViewById(R.id.tab_pager);

        //ViewPager adapter, set items of the ViewPager.
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        // Handles the pager-to-tab direction of the sync; onTabSelected handles tab-to-pager.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //When ViewPager changes page, change tab selection according page selection.
                tabHost.setSelectedNavigationItem(position);
            }
        });

        //Add tabs with icons.
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            tabHost.addTab(
                    tabHost.newTab()
                        .setIcon(getIcon(i))
                        .setTabListener(this)
            );
        }
    }

    /**
     * Position 0 gives the USB icon and 1 the Wi-Fi icon; any other position yields null, so new
     * pages in ViewPagerAdapter need a case here too.
     */
    private Drawable getIcon(int position) {
        Resources res = getResources();
        Drawable drawable = null;
        switch (position){
            case 0:
                drawable = res.getDrawable(R.drawable.ic_menu_usb);
                break;
            case 1:
                drawable = res.getDrawable(R.drawable.ic_menu_wifi);
                break;
        }

        return drawable;
    }

    @Override
    public void onTabSelected(MaterialTab tab) {
        // Works because initTab creates tabs in page order, making tab position equal to page
        // index.
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(MaterialTab tab) {

    }

    private void initSlider() {
        mainSlider = (SliderLayout) findViewById(R.id.main_slider);

        // Banners
        HashMap<String, Integer> file_maps = new HashMap<String, Integer>();
        file_maps.put(getString(R.string.slider_sample_video), R.drawable.samplevideo);
        file_maps.put(getString(R.string.slider_game), R.drawable.game);
        file_maps.put(getString(R.string.slider_usage), R.drawable.usage);
        file_maps.put(getString(R.string.slider_pc_client), R.drawable.pcclient);

        // Each slide stores its caption under "id" in its bundle; onSliderClick compares that text
        // against the same string resources to pick an action.
        for (String name : file_maps.keySet()) {
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView
                .description(name)
                .image(file_maps.get(name))
                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                .setOnSliderClickListener(this);
            // Keep the slide name so the click handler can tell slides apart
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("id", name)
            ;

            mainSlider.addSlider(textSliderView);
        }
        mainSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
        mainSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        // Time between automatic slide changes, 4000 ms.
        mainSlider.setDuration(4000);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Resolves a click by caption: the PC client banner sends the download address, the sample
        // video banner opens the video, and every other banner (game, usage) opens the official
        // site.
        String id = (String) slider.getBundle().get("id");
        if(getString(R.string.slider_pc_client).equals(id)){
            MenuProvider.sendDownloadAddr(this);
        }
        else if(getString(R.string.slider_sample_video).equals(id)){
            MenuProvider.openSampleVideo(this);
        }
        else{
            MenuProvider.openOfficialSite(this);
        }
    }

    @Override
    protected void onStop() {
        // Null when the first-run path skipped initSlider.
        if(null != mainSlider) {
            mainSlider.stopAutoCycle();
        }
        super.onStop();
    }

    private void initMenuButton(){
        BoomMenuButton menuBmb = (BoomMenuButton) findViewById(R.id.menu_bmb);
        menuBmb.setButtonEnum(ButtonEnum.TextOutsideCircle);
        // Five-dot piece and five-button placement, matching the five builders that
        // addMenuBmbBuilders adds.
        menuBmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_5_1);
        menuBmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_5_1);
        this.addMenuBmbBuilders(menuBmb);
    }

    private void initActionbar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent; setCustomView then attaches it to the toolbar, which is why
        // getParent below returns that Toolbar.
        View mCustomView = mInflater.inflate(R.layout.app_bar_main, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        //Remove the toolbar's content insets around the custom view
        Toolbar parent =(Toolbar)mCustomView.getParent();
        parent.setContentInsetsAbsolute(0,0);

        BoomMenuButton leftBmb = (BoomMenuButton) mCustomView.findViewById(R.id.action_bar_left_bmb);
        leftBmb.setButtonEnum(ButtonEnum.Ham);
        // Three-item hamburger layout, matching the three builders added in addActionBmbBuilders.
        leftBmb.setPiecePlaceEnum(PiecePlaceEnum.HAM_3);
        leftBmb.setButtonPlaceEnum(ButtonPlaceEnum.HAM_3);
        this.addActionBmbBuilders(leftBmb);
    }

    private void addActionBmbBuilders(BoomMenuButton bmb){
        // One listener serves all three buttons and tells them apart only by index.
        mActionBmbListener = new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                switch (index){
                    case BMB_ACTION_ID_SITE:
                        MenuProvider.openOfficialSite(MainActivity.this);
                        break;
                    case BMB_ACTION_ID_SHARE:
                        MenuProvider.shareApp(MainActivity.this);
                        break;
                    case BMB_ACTION_ID_SETTINGS:
                        MenuProvider.startSettingsActivity(MainActivity.this);
                        break;
                }
            }
        };
        // Builders are added as site, share, settings, giving indices 0, 1, 2 to match
        // BMB_ACTION_ID_SITE, _SHARE and _SETTINGS.
        HamButton.Builder builder_site = new HamButton.Builder()
            .normalImageRes(R.drawable.ic_menu_web)
            .normalTextRes(R.string.menu_site)
            .subNormalTextRes(R.string.official_site)
            .pieceColor(Color.WHITE)
            .listener(mActionBmbListener)
        ;
        bmb.addBuilder(builder_site);
        HamButton.Builder builder_share = new HamButton.Builder()
                .normalImageRes(R.drawable.ic_menu_share)
                .normalTextRes(R.string.menu_share)
                .subNormalTextRes(R.string.menu_share_sub)
                .pieceColor(Color.WHITE)
                .listener(mActionBmbListener)
            ;
        bmb.addBuilder(builder_share);
        HamButton.Builder builder_settings = new HamButton.Builder()
                .normalImageRes(R.drawable.ic_menu_settings)
                .normalTextRes(R.string.menu_settings)
                .subNormalTextRes(R.string.menu_settings_sub)
                .pieceColor(Color.WHITE)
                .listener(mActionBmbListener)
            ;
        bmb.addBuilder(builder_settings);
    }

    private void addMenuBmbBuilders(BoomMenuButton bmb){
        // Shared by all five circle buttons; an index with no matching case does nothing.
        mMenuBmbListener = new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                switch (index){
                    case BMB_MENU_ID_SITE:
                        MenuProvider.openOfficialSite(MainActivity.this);
                        break;
                    case BMB_MENU_ID_FILE:
                        MenuProvider.startFileTransferActivity(MainActivity.this);
                        break;
                    case BMB_MENU_ID_SHARE:
                        MenuProvider.shareApp(MainActivity.this);
                        break;
                    case BMB_MENU_ID_SETTINGS:
                        MenuProvider.startSettingsActivity(MainActivity.this);
                        break;
                    case BMB_MENU_ID_RATE:
                        MenuProvider.rateApp(MainActivity.this);
                        break;
                }
            }
        };
        // Added in order site, file send, share, settings, rate, so their indices 0 to 4 match the
        // BMB_MENU_ID constants.
        TextOutsideCircleButton.Builder builder_site = new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.ic_menu_web)
                .normalTextRes(R.string.menu_site)
                .listener(mMenuBmbListener)
        ;
        bmb.addBuilder(builder_site);
        TextOutsideCircleButton.Builder builder_file_send = new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.ic_menu_file_send)
                .normalTextRes(R.string.menu_file_send)
                .listener(mMenuBmbListener)
        ;
        bmb.addBuilder(builder_file_send);
        TextOutsideCircleButton.Builder builder_share = new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.ic_menu_share)
                .normalTextRes(R.string.menu_share)
                .listener(mMenuBmbListener)
        ;
        bmb.addBuilder(builder_share);
        TextOutsideCircleButton.Builder builder_settings = new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.ic_menu_settings)
                .normalTextRes(R.string.menu_settings)
                .listener(mMenuBmbListener)
        ;
        bmb.addBuilder(builder_settings);
        TextOutsideCircleButton.Builder builder_rate = new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.ic_menu_rate)
                .normalTextRes(R.string.menu_rate)
                .listener(mMenuBmbListener)
        ;
        bmb.addBuilder(builder_rate);
    }

    private boolean initServices() {
        Intent svrIntent = new Intent();
        // Explicit intent naming RpcService; startService leaves it running independently of this
        // activity's UI.
        svrIntent.setClass(this, RpcService.class);
        startService(svrIntent);
        return true;
    }

    private boolean isFirstRun(){
        // A missing key reads as true, so a fresh install counts as a first run until something
        // stores false under this key.
        return AppConfig.getInstance().getBoolVal(AppConfig.CONFIG_KEY_APP_FIRST_RUN, true);
    }

    //Pager adapter supplying the USB and Wi-Fi fragments
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * initTab builds icon-only tabs, so these titles are not shown by this code.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return "tab 1";
                case 1:
                    return "tab 2";
                default:
                    return null;
            }
        }

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 gives UsbFragment and 1 gives WifiFragment; with getCount fixed at 2, the
         * pager never asks for another position.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int num) {
            android.support.v4.app.Fragment fragment = null;
            switch (num){
                case 0:
                    fragment = new UsbFragment();
                    break;
                case 1:
                    fragment = new WifiFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {

            // Sets how many tabs initTab creates, so it must stay in step with the cases in
            // getItem and getIcon.
            return 2;
        }
    }

    void showGuide(){
        // The guide opens on top; this activity stays beneath it with its layout set but none of
        // the init steps run.
        Intent guider = new Intent(this, UserGuide.class);
        startActivity(guider);
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    private boolean isAudioEnable(){
        // A missing key reads as true (root mode), which turns audio off here; the audio service
        // only starts when the stored value is false.
        boolean isRootMode = AppConfig.getInstance().getBoolVal(AppConfig.CONFIG_KEY_AUDIO_MODE, true);
        return !isRootMode;
    }

    private void startAudioService(){
        // Example: with the audio mode key stored as false, isAudioEnable returns true and
        // AudioService starts; with it absent or true, nothing starts.
        if(this.isAudioEnable()){
            Intent audioIntent = new Intent();
            audioIntent.setClass(this, AudioService.class);
            startService(audioIntent);
        }
    }
    private void tryStartAudioService() {
        // If the permission is missing, the request is sent and startAudioService is deferred to
        // onRequestPermissionsResult; otherwise audio starts at once. The audio mode flag is
        // checked only inside startAudioService, so the prompt can appear even when audio will
        // stay off.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted yet
            ActivityCompat.requestPermissions( this,
                    new String[] {  Manifest.permission.RECORD_AUDIO },
                    PERMISSIONS_REQUEST_RECORD_AUDIO );
        }
        else{
            startAudioService();
        }
    }

    private void tryStartThriftService(){
        // Runs off the main thread. The clipboard handler is set up and the running flag raised
        // only after serve() returns normally; an exception from the constructor or serve() skips
        // both and is only printed.
        Thread init_thrift_service_thread = new Thread(){
            @Override
            public void run(){
                try {
                    mThriftServer = new ThriftServer();
                    mThriftServer.serve();
                    ClipboardSyncHandler.InitClipboardHandler(mclipboardManager);
                    ThriftServer.ThriftServerIsRunning = true;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        init_thrift_service_thread.start();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                // An empty grantResults, as when the request is interrupted, counts as a denial,
                // so audio stays off until the next onCreate asks again.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAudioService();
                }
                break;
            default:
                // Request codes not issued by this activity are passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void tryStartNotifyService(){
        AppConfig mAppConfig = AppConfig.getInstance();
        // Defaults to true, so the notification service is attempted unless the setting has been
        // stored as false.
        boolean isNotifyEnabled = mAppConfig.getBoolVal(AppConfig.CONFIG_KEY_NOTIFY_ENABLE, true);
        if(isNotifyEnabled) {
            // Created with this activity and left to make the start attempt itself; this method
            // keeps no reference to it.
            NotifyServiceProxy starter = new NotifyServiceProxy(this);
            starter.tryStartNotifyService();
        }
    }
}
