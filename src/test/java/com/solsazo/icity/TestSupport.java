package com.solsazo.icity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.solsazo.icity.service.CoreService;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.apache.cordova.CordovaWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

/** Test helpers: the API stand-in (stubs/api_server.py) on port 8765, as setting 0 names it. */
public class TestSupport {
    public static final String CITY = "Abaga Qi";
    public static final String UPDATE_URL = "http://localhost:8766/update.apk";
    private static Process apiServer;
    private static Map<String, byte[]> files;

    public static synchronized void startApiServer() throws Exception {
        if (apiServer == null) {
            apiServer = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "8765",
                    "--update-url", UPDATE_URL, "--city", CITY).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(apiServer::destroy));
            // it says so once it listens
            new BufferedReader(new InputStreamReader(apiServer.getInputStream())).readLine();
        }
    }

    public static synchronized void stopApiServer() throws InterruptedException {
        if (apiServer != null) {
            apiServer.destroy();
            apiServer.waitFor();
            apiServer = null;
        }
    }

    /** Serves the given bytes at http://localhost:8766/name (an update, a resources package). */
    public static synchronized void serveFile(String name, byte[] body) throws IOException {
        if (files == null) {
            files = new ConcurrentHashMap<String, byte[]>();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
            server.createContext("/", exchange -> {
                byte[] found = files.get(exchange.getRequestURI().getPath().substring(1));
                exchange.sendResponseHeaders(found == null ? 404 : 200, found == null ? -1 : found.length);
                if (found != null) {
                    exchange.getResponseBody().write(found);
                }
                exchange.close();
            });
            server.start();
        }
        files.put(name, body);
    }

    /**
     * Forgets the receivers of earlier tests' activities: LocalBroadcastManager is a static
     * singleton, which outlives the application Robolectric makes anew for each test.
     */
    public static void resetLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs CoreService with the intent, as the system does for startService. */
    public static void runCoreService(Intent intent) {
        Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
    }

    /** The page's side of the Cordova bridge, as its script calls it through prompt(). */
    public static class PageBridge {
        private final CordovaBridge bridge;
        private final String secret;

        public PageBridge(CordovaActivity activity) throws Exception {
            Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
            field.setAccessible(true);
            bridge = (CordovaBridge) field.get(cordovaView(activity).getEngine());
            secret = prompt("", "gap_init:0");
        }

        private String prompt(String message, String defaultValue) {
            return bridge.promptOnJsPrompt("https://localhost/index.html", message, defaultValue);
        }

        public String call(String action, String callbackId, String argsJson) {
            return prompt(argsJson, "gap:[" + secret + ",\"Bridge\",\"" + action + "\",\"" + callbackId + "\"]");
        }

        public String poll() {
            return prompt("", "gap_poll:" + secret);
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
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith("CoreService") && intent.getIntExtra("code", -1) == code) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for an activity to be started. */
    public static Intent waitForActivity() throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Waits for CoreService to be started with the code. */
    public static Intent waitForCoreService(int code) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextCoreService(code)) != null);
        return found[0];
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
