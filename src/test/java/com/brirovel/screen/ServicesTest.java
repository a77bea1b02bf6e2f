/*
 * Robolectric tests of what the main screen starts once the guide is done: RpcService,
 * AudioService and an enabled NotifyService. They cover the PC hand-shake on the RPC service, the
 * ADTS packets the audio service streams, and the tab-separated line a posted notification sends
 * to the stored host. Setup grants audio recording and notification access, turns audio mode off
 * and then starts the main screen. The started-service queue therefore holds RpcService first and
 * AudioService second, and tests depend on that order. A service a test builds is kept in the
 * service field so tearDown can destroy it before the server stops.
 */
package com.brirovel.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.brirovel.screen.AppServer.RpcService;
import com.brirovel.screen.AppServer.Thrift.thriftService;
import com.brirovel.screen.Audio.AACEncoder;
import com.brirovel.screen.Audio.AudioService;
import com.brirovel.screen.Notification.NotifyService;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Jobs 6 and 14-16: what the main screen starts after the guide, the PC hand-shake, audio and
 * notifications to the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Set only by tests that build a service themselves; tearDown destroys it.
     */
    private ServiceController<? extends Service> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshAppConfig();
        // Recording permission is needed by the audio service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyService.class).flattenToString());
        // With audio mode off the main screen starts AudioService; in MainScreenTest turning it on
        // stops that service.
        AppConfig.getInstance().setBoolVal(AppConfig.CONFIG_KEY_AUDIO_MODE, false);
        main = TestSupport.startMainScreen();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // Destroyed before stopping the server, so no service is left running into the next
            // test.
            service.destroy();
        }
        TestSupport.stopThriftServer(main);
    }

    /**
     * Retries through TestSupport.waitFor until a connection to the port succeeds. The one-element
     * array lets the lambda hand the socket out.
     */
    private static Socket connect(int port) {
        Socket[] socket = new Socket[1];
        TestSupport.waitFor(() -> {
            try {
                socket[0] = new Socket("localhost", port);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return socket[0];
    }

    @Test
    public void mainScreenStartsEveryBackgroundService() throws Exception {
        // RpcService is queued before AudioService.
        assertEquals(RpcService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NotifyService.class)));
        TSocket socket = TestSupport.openThriftSocket();
        // Opens a Thrift binary-protocol client on TestSupport's socket and expects
        // CheckClipboardState to return 1.
        assertEquals(1, new thriftService.Client(new TBinaryProtocol(socket)).CheckClipboardState());
        socket.close();
    }

    @Test
    public void handShakeStoresThePcAddressAndAnswersTheModel() throws Exception {
        // The first queued start is RpcService. Building it with that intent runs its onCreate,
        // which is expected to open the hand-shake port.
        Intent rpc = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(RpcService.class, rpc).create();
        // No host address is stored before the hand-shake.
        assertNull(AppConfig.getInstance().getStringVal(AppConfig.CONFIG_KEY_HOST_IP, null));
        try (Socket pc = connect(AppPort.SERVER_PORT_SHAKE_HAND)) {
            // The reply's first UTF-8 line is the device model.
            assertEquals(Build.MODEL, new BufferedReader(new InputStreamReader(pc.getInputStream(), "UTF-8")).readLine());
        }
        // The address of the connecting peer, here localhost, is stored as the host address.
        assertEquals("127.0.0.1", AppConfig.getInstance().getStringVal(AppConfig.CONFIG_KEY_HOST_IP, null));
    }

    @Test
    public void audioServiceSendsRecordedPcmAsAdtsPackets() throws Exception {
        // A device's encoder takes a whole AAC frame; the stand-in codec hands its input back.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A reused array longer than the codec's input buffer: only the bytes read are taken.
        AACEncoder encoder = new AACEncoder(44100);
        assertTrue(encoder.createEncoder());
        encoder.start();
        // Encodes 2048 bytes out of an 8192-byte array; the result must not be ENCODER_FAILED.
        assertNotEquals(encoder.ENCODER_FAILED, encoder.encode(new byte[8192], 2048, new ByteArrayOutputStream()));
        encoder.stop();
        // Each microphone read fills byte i with (byte) i, so every packet's payload can be
        // checked by position.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) i;
                }
                return size;
            }
        });
        // Drops the RpcService start so the next queued start is AudioService.
        shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(AudioService.class, shadowOf(app).getNextStartedService()).create();
        try (Socket pc = connect(AppPort.SERVER_PORT_AUDIO)) {
            DataInputStream in = new DataInputStream(pc.getInputStream());
            for (int packet = 0; packet < 3; packet++) {
                byte[] header = new byte[7];
                in.readFully(header);
                // 0xFF followed by the high nibble of 0xF9 forms the ADTS sync word 0xFFF.
                assertEquals((byte) 0xFF, header[0]);
                assertEquals((byte) 0xF9, header[1]);
                // The 13-bit ADTS frame length counts the 7-byte header. It is made of the low 2
                // bits of byte 3, all of byte 4 and the top 3 bits of byte 5. For 2055, which is
                // 2048 plus 7, these are 1, 0 and 7, giving (1<<11)|(0<<3)|7.
                int length = ((header[3] & 3) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xFF) >> 5);
                assertEquals(7 + 2048, length);
                byte[] frame = new byte[length - 7];
                in.readFully(frame);
                // The codec hands its input back, so the payload keeps the microphone pattern:
                // byte 1 is 1 and byte 255 is (byte) 255.
                assertEquals((byte) 1, frame[1]);
                assertEquals((byte) 255, frame[255]);
            }
        }
    }

    @Test
    public void postedNotificationReachesTheHostAsALine() throws Exception {
        // The hand-shake would store this machine's address.
        AppConfig.getInstance().setStringVal(AppConfig.CONFIG_KEY_HOST_IP, "127.0.0.1");
        // The fake PC listens on the notification port before the notification is posted, so the
        // service's connection has somewhere to go.
        try (ServerSocket pc = new ServerSocket(AppPort.CLIENT_PORT_NOTIFICATION)) {
            NotifyService listener = Robolectric.buildService(NotifyService.class).create().get();
            Notification notification = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Anna").setContentText("See you at 8").build();
            listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1,
                    null, 10100, 0, 0, notification, Process.myUserHandle(), 0));
            // accept gives up after ten seconds instead of hanging the test.
            pc.setSoTimeout(10000);
            try (Socket phone = pc.accept()) {
                // The line is the package name, title and text separated by tabs.
                assertEquals("com.example.chat\tAnna\tSee you at 8",
                        new BufferedReader(new InputStreamReader(phone.getInputStream(), "UTF-8")).readLine());
            }
        }
    }
}
