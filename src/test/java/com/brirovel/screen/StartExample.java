package com.brirovel.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.brirovel.screen.Notification.NotifyService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start example: the host's part and no more. It runs the app from its launcher activity as
 * Android would and reads commands from standard input, one a line (see README.md). Started by
 * `mvn -q test-compile exec:java`; surefire's default names skip it. The screen is a common phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private static final String END = "\u0004";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private NotifyService listener;
    private long clock = System.currentTimeMillis();
    private int toasts;
    private Bitmap frame;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The user accepts the manifest's permissions and this app's notification access.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyService.class).flattenToString());
        // A device's AAC encoder takes a whole frame; its microphone hears a 440 Hz tone in real time.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                sleep(size * 1000L / 88200);
                return size;
            }
        });
        // The phone's Wi-Fi is connected, with this machine's address.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(machineAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        launch();
        for (String line = ""; !END.equals(line); line = lines.poll(20, TimeUnit.MILLISECONDS)) {
            if (line != null && !line.trim().isEmpty()) {
                System.out.println("> " + line);
                command(line.trim());
            }
            step();
        }
        closeActivities();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "screen":
                screen();
                break;
            case "click":
                click(arg);
                break;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (!activities.isEmpty()) {
                    top().get().onBackPressed();
                }
                break;
            case "launch":
                launch();
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < end) {
                    step();
                    sleep(20);
                }
                break;
            case "shot":
                shot(arg);
                break;
            case "notify":
                notify(arg);
                break;
            case "copy":
                // Another app copies the text.
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(null, arg));
                break;
            default:
                System.out.println("commands: screen, click <id name or text>[#n], back, launch, "
                        + "wait <seconds>, shot <file.png>, notify <title>|<text>, copy <text>");
        }
    }

    /**
     * Runs the main looper up to now, starts and stops what the app asked for, then draws a frame.
     */
    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), service);
                System.out.println("-> service " + intent.getComponent().getShortClassName() + " started");
            }
            service.startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("-> service " + intent.getComponent().getShortClassName() + " stopped");
            }
        }
        if (!activities.isEmpty() && top().get().isFinishing()) {
            top().pause().stop().destroy();
            activities.remove(activities.size() - 1);
            if (!activities.isEmpty()) {
                top().restart().resume();
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        draw();
    }

    /** This machine's first non-loopback IPv4 address, else 127.0.0.1. */
    private static InetAddress machineAddress() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        return InetAddress.getByName("127.0.0.1");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("-> intent for another app: " + describe(intent));
            return;
        }
        ActivityController<? extends Activity> previous = activities.isEmpty() ? null : top();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeActivities();
            previous = null;
        } else if (previous != null) {
            previous.pause();
        }
        try {
            activities.add(Robolectric.buildActivity(Class.forName(component.getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null) {
            previous.stop();
        }
        System.out.println("-> activity " + component.getShortClassName());
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            return "chooser for " + describe(inner);
        }
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getType() != null ? " " + intent.getType() : "")
                + (intent.hasExtra(Intent.EXTRA_TEXT) ? " text=\"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "");
    }

    private void launch() {
        closeActivities();
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void closeActivities() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (i == activities.size() - 1) {
                activities.get(i).pause().stop();
            }
            activities.get(i).destroy();
        }
        activities.clear();
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    private static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    /** The windows on screen, bottom first: the activity, then each dialog shown on it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (!activities.isEmpty()) {
            windows.add(top().get().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    private void screen() {
        System.out.println(activities.isEmpty() ? "(no activity: the app is closed)"
                : "activity " + top().get().getClass().getSimpleName());
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) {
                System.out.println("dialog");
            }
            List<View> views = new ArrayList<>();
            collect(windows.get(i), views);
            for (View view : views) {
                System.out.println("  " + label(view));
            }
        }
    }

    /** Visible views that have an id of the app, a text, a click or a check. */
    private void collect(View view, List<View> views) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (idName(view) != null || text(view) != null || view.isClickable() || view instanceof Checkable) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static String label(View view) {
        return view.getClass().getSimpleName() + (idName(view) != null ? " " + idName(view) : "")
                + (text(view) != null ? " \"" + text(view) + "\"" : "")
                + (view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "")
                + (view.isSelected() ? " (selected)" : "");
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 && view.getResources().getResourcePackageName(view.getId())
                    .equals(view.getContext().getPackageName())
                    ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return text != null && text.length() > 0 ? text.toString().replace('\n', ' ') : null;
    }

    /** Clicks the n-th view (#n, from 0) named by id, text or class, topmost window first. */
    private void click(String arg) {
        String name = arg.contains("#") ? arg.substring(0, arg.lastIndexOf('#')) : arg;
        int n = arg.contains("#") ? Integer.parseInt(arg.substring(arg.lastIndexOf('#') + 1)) : 0;
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            collect(windows.get(w), views);
            for (View view : views) {
                if (name.equals(idName(view)) || name.equals(text(view))
                        || name.equals(view.getClass().getSimpleName())) {
                    if (n-- == 0) {
                        perform(view);
                        return;
                    }
                }
            }
        }
        System.out.println("no such view: " + arg);
    }

    private static void perform(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View
                && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
    }

    /** Draws each shown window once, dialogs centred on the activity, as a phone's frame would. */
    private void draw() {
        List<View> windows = windows();
        if (windows.isEmpty() || windows.get(0).getWidth() == 0 || windows.get(0).getHeight() == 0) {
            return;
        }
        View base = windows.get(0);
        if (frame == null || frame.getWidth() != base.getWidth() || frame.getHeight() != base.getHeight()) {
            frame = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(frame);
        for (View window : windows) {
            canvas.save();
            canvas.translate((base.getWidth() - window.getWidth()) / 2f, (base.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
    }

    private void shot(String file) throws Exception {
        draw();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** Android hands a posted notification to the app's listener while it is enabled. */
    private void notify(String arg) {
        ComponentName component = new ComponentName(app, NotifyService.class);
        if (app.getPackageManager().getComponentEnabledSetting(component)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            System.out.println("the notification service is not enabled");
            return;
        }
        if (listener == null) {
            listener = Robolectric.buildService(NotifyService.class).create().get();
        }
        String[] parts = arg.split("\\|", 2);
        Notification notification = new Notification.Builder(app, "messages")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(parts[0]).setContentText(parts.length > 1 ? parts[1] : "").build();
        listener.onNotificationPosted(new StatusBarNotification("com.example.messenger",
                "com.example.messenger", 1, null, 10123, 0, 0, notification, Process.myUserHandle(),
                System.currentTimeMillis()));
        System.out.println("-> notification posted");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
