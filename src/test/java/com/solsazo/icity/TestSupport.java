package com.solsazo.icity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Helpers for the tests: the API stand-in (stubs/api_server.py) on port 8765, as setting 0 names
 * it, and waiting on the main looper.
 */
public class TestSupport {
    public static final String CITY = "Abaga Qi";
    public static final String UPDATE_URL = "http://localhost:8766/update.apk";
    private static Process apiServer;

    public static synchronized void startApiServer() throws Exception {
        if (apiServer != null) {
            return;
        }
        apiServer = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "8765",
                "--update-url", UPDATE_URL, "--city", CITY).redirectErrorStream(true)
                .redirectOutput(new File("target/api_server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(apiServer::destroy));
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("localhost", 8765)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the API stand-in did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The next started service's intent for CoreService with the given code, or null. */
    public static Intent nextCoreService(int code) {
        Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith("CoreService") && intent.getIntExtra("code", -1) == code) {
                return intent;
            }
        }
        return null;
    }

    public static CordovaWebView cordovaView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public static String lastUrl(CordovaActivity activity) throws Exception {
        return shadowOf((WebView) cordovaView(activity).getView()).getLastLoadedUrl();
    }
}
