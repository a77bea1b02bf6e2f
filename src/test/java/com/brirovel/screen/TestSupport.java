package com.brirovel.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirovel.screen.AppServer.IAppServer;
import com.brirovel.screen.AppServer.ThriftServer;

import org.apache.thrift.transport.TSocket;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Steps the tests share: a fresh AppConfig, the main screen as the app starts it, and waiting on
 * the app's threads while its main looper runs.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * AppConfig holds the preferences of the run that loaded it; each test gets a new application.
     */
    static void freshAppConfig() throws Exception {
        Constructor<AppConfig> constructor = AppConfig.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = AppConfig.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** The main screen of a launch after the guide. */
    static MainActivity startMainScreen() {
        AppConfig.getInstance().setBoolVal(AppConfig.CONFIG_KEY_APP_FIRST_RUN, false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Stops the Thrift server that MainActivity started, once it serves. */
    static void stopThriftServer(MainActivity main) throws Exception {
        Field field = MainActivity.class.getDeclaredField("mThriftServer");
        field.setAccessible(true);
        waitFor(() -> ThriftServer.ThriftServerIsRunning);
        IAppServer server = (IAppServer) field.get(main);
        waitFor(() -> answers(AppPort.SERVER_PORT_THRIFT));
        waitFor(() -> {
            server.stop();
            return !answers(AppPort.SERVER_PORT_THRIFT);
        });
        ThriftServer.ThriftServerIsRunning = false;
    }

    /** The PC client's connection to the phone's Thrift server, once it serves. */
    static TSocket openThriftSocket() throws Exception {
        TSocket socket = new TSocket("localhost", AppPort.SERVER_PORT_THRIFT);
        waitFor(() -> {
            try {
                socket.open();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return socket;
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", met);
    }
}
