/*
 * Drives the app's update prompt and its resources-package download through MainActivity under
 * Robolectric, with TestSupport serving the files on a local port. Each update test stores a link
 * under "C14", starts MainActivity, clicks one button of the prompt, then checks the preferences,
 * the next started activity or the latest toast. The resources test goes through the page bridge
 * instead of the prompt.
 */
package com.solsazo.icity.activity;

import static com.solsazo.icity.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.solsazo.icity.TestSupport;
import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.abaga.R;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;
import com.solsazo.icity.utils.ResourcesDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update, and web request 4 (a resources package). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void forgetEarlierActivities() throws Exception {
        TestSupport.resetLocalBroadcasts();
        // FileProvider keeps its roots statically, from an earlier test's storage folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, hence the reflection; clearing it makes FileProvider build
        // its path roots again the next time it is used.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private final ICityApp app = ICityApp.getInstance();

    /** Stores the link, opens main, waits for the update prompt and presses the button. */
    private void answerUpdate(String link, int button) throws Exception {
        // The apk is saved under external storage, where the first test reads it back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigPrefs.setString(app, "C14", DS.encodeBase64(link).trim());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The array lets the lambda, which can capture only effectively final locals, hand out the
        // dialog it found.
        AlertDialog[] prompt = new AlertDialog[1];
        // earlier tests' pages, never loaded here, end in Cordova's own error dialogs
        waitFor(() -> (prompt[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> !(dialog instanceof ProgressDialog)
                && ((ContextWrapper) dialog.getContext()).getBaseContext() == main).findFirst().orElse(null)) != null);
        // The dialog taken is the first shown one that is not a ProgressDialog and whose base
        // context is this very activity, so earlier tests' activities never supply it.
        prompt[0].getButton(button).performClick();
        // Runs what the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateNowDownloadsAndInstalls() throws Exception {
        TestSupport.serveFile("update.apk", new byte[5000]);
        // Without this grant the positive answer opens the unknown-sources setting instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        answerUpdate("http://localhost:8766/update.apk", AlertDialog.BUTTON_POSITIVE);
        assertEquals("", ConfigPrefs.getString(app, "C14", null));
        Intent install = TestSupport.waitForActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.solsazo.icity.abaga.provider", install.getData().getAuthority());
        // The URI's last segment is looked up directly in external storage, so the apk must sit at
        // the top level of that folder.
        File apk = new File(Environment.getExternalStorageDirectory(), install.getData().getLastPathSegment());
        assertTrue(apk.getName().startsWith("icity_update_"));
        assertEquals(5000, apk.length());
    }

    @Test
    public void cancelClearsTheLinkAndInstallsNotAllowedOpenTheirSetting() throws Exception {
        answerUpdate("http://localhost:8766/update.apk", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", ConfigPrefs.getString(app, "C14", null));

        // Installs stay disallowed in this test, unlike in the first one.
        TestSupport.serveFile("update.apk", new byte[10]);
        answerUpdate("http://localhost:8766/update.apk", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, TestSupport.waitForActivity().getAction());
    }

    @Test
    public void failedDownloadShowsAToast() throws Exception {
        // gone.apk is never passed to serveFile in this class, so this download fails.
        answerUpdate("http://localhost:8766/gone.apk", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.download_update_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resourcesPackageIsUnpackedAndItsVersionStored() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A directory entry with no data, then a file inside it whose non-ASCII name
            // ZipOutputStream writes as UTF-8.
            out.putNextEntry(new ZipEntry("share/"));
            out.putNextEntry(new ZipEntry("share/城市.png"));
            out.write("png".getBytes());
        }
        TestSupport.serveFile("res.zip", zip.toByteArray());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request 4 of the class comment: the second element is a string holding a single-quoted
        // object with the package version 3 and its URL.
        new TestSupport.PageBridge(main).call("a2hse2ac", "Bridge1",
                "[4,\"{'version':3,'url':'http://localhost:8766/res.zip'}\"]");
        // The test relies on the version being stored only after the package is unpacked.
        waitFor(() -> "3".equals(ConfigPrefs.getString(app, "resourcesPackageVersion", null)));
        File image = new File(ResourcesDownloader.getResourcesDir(), "share/城市.png");
        assertEquals("png", new String(Files.readAllBytes(image.toPath())));
    }
}
