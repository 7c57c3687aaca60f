/*
 * Drives the page's numbered actions on the main activity that MainPageCase sets up: share text
 * (4), phone call (7), a share code read from the clipboard (9), cache clearing (6) and QR
 * scanning (16). pageAction sends a JSON argument array as the page would. Each test then checks
 * one side effect: the clipboard, an activity started on the application or the main activity, an
 * intent sent to a core service, a page event in the web view's last URL, or files on disk.
 * Actions that need a permission are tried once without it and once with it.
 */
package com.solsazo.icity.abaga;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.nextCoreService;
import static com.solsazo.icity.TestSupport.waitForCoreService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solsazo.icity.MainPageCase;
import com.solsazo.icity.TestSupport;
import com.solsazo.icity.camera.activity.CaptureActivity;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** The page's actions 4 (share text), 7 (call), 9 (clipboard share code), 6 (clear cache), 16 (QR scan). */
public class PageActionsTest extends MainPageCase {

    /**
     * The options object is a JSON string with single quotes nested inside the array, and shareTo
     * picks the target; the tests use 0, 1 and 2.
     */
    private static String share(int shareTo) {
        return "[4,\"{'shareTo':" + shareTo + ",'msgType':2,'id':'88',"
                + "'template':'title (code) in city','text':'Lost dog'}\"]";
    }

    @Test
    public void shareTextGoesToClipboardWeChatOrSms() throws Exception {
        // C9 holds the place name with + for spaces, and the shared text shows it decoded.
        ConfigPrefs.setString(app, "C9", "Abaga+Qi");
        // The expected text fills the template: "title" becomes the text, "code" the trimmed
        // base64 of "2,452,88", and "city" the decoded C9 value.
        String expected = "Lost dog (" + DS.encodeBase64("2,452,88").trim() + ") in Abaga Qi";
        // shareTo 0 puts the text on the clipboard and reports it to the page as event code 9.
        pageAction(share(0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(lastUrl(main).contains("{\"code\":9,\"content\":\"" + expected + "\"}"));

        // With WeChat installed, shareTo 1 sends the same text with wx_scene 1.
        installWeChat();
        pageAction(share(1));
        Intent timeline = shadowOf(app).getNextStartedActivity();
        assertEquals(1, timeline.getIntExtra("wx_scene", -1));
        assertEquals(expected, timeline.getStringExtra("wx_text"));

        // shareTo 2 starts nothing until SEND_SMS is granted, then opens an smsto: intent with the
        // text in sms_body.
        pageAction(share(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        pageAction(share(2));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals(expected, sms.getStringExtra("sms_body"));
    }

    @Test
    public void callsANumberOnlyWhenAllowed() throws Exception {
        // Without CALL_PHONE the call action starts nothing.
        pageAction("[7,\"12345\"]");
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        pageAction("[7,\"12345\"]");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:12345"), call.getData());
    }

    @Test
    public void scannedLinkSendsItsCode() throws Exception {
        // Action 16 starts the capture activity for result with request code 1.
        pageAction("[16]");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);
        // With no camera registered, the capture activity ends at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get()).getResultCode());

        // Registers camera 0 so that the second capture activity can open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Reads the private camera field by reflection so the test can feed a preview frame to the
        // camera the activity opened.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encodes an icity link as a QR matrix sized exactly to the preview, so each matrix cell
        // maps to one pixel.
        BitMatrix code = new QRCodeWriter().encode("icity://open?p=77", BarcodeFormat.QR_CODE, size.width, size.height);
        // The buffer is YUV 4:2:0 sized: a full luminance plane followed by half as many chroma
        // bytes. Only the luminance plane is filled, with dark modules as 0 and light ones as 255.
        // For example, a 640x480 preview gives 460800 bytes, of which the first 307200 are set.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Delivering the frame lets the activity decode the code and finish with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Hands the capture result back to the main activity under the original request.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The p value 77 goes to core service 159, and the page gets event code 10.
        assertEquals("77", waitForCoreService(159).getStringExtra("content"));
        assertTrue(TestSupport.lastUrl(main).contains("{info:{\"code\":10}}"));
    }

    @Test
    public void clipboardShareCodeIsSentOnce() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard text with no code between # marks sends nothing to service 137.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Lost dog (no code)"));
        pageAction("[9]");
        assertNull(nextCoreService(137));

        // A base64 code between # marks is decoded and sent to service 137, and the clipboard is
        // then emptied so the code is not sent twice.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Lost dog #" + DS.encodeBase64("2,452,88").trim() + "# in Abaga"));
        pageAction("[9]");
        assertEquals("2,452,88", waitForCoreService(137).getStringExtra("content"));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clearingTheCacheKeepsFolders() throws Exception {
        // A file and a folder go into the external cache dir; action 6 must delete the file but
        // keep the folder.
        File file = new File(app.getExternalCacheDir(), "old.zip");
        File folder = new File(app.getExternalCacheDir(), "images");
        file.createNewFile();
        folder.mkdir();
        pageAction("[6]");
        assertTrue(!file.exists() && folder.isDirectory());
    }
}
