/*
 * Hosts the Cordova web view and bridges its JavaScript to the native side, to CoreService and to
 * the payment, sharing and login SDKs. Requests arrive as local broadcasts whose action picks the
 * path: BridgeReceiver forwards them to CoreService, returns a plugin result to a JavaScript
 * callback, or calls handleJsAction or handleWebRequest. Most native outcomes come back to the
 * page through fireWebEvent, which raises one document event carrying a numeric code and optional
 * content. Work done off the main thread (payment, update download, timers) reports back through
 * updateHandler or payHandler, so UI and service calls run on the main looper. The pendingUrl and
 * tradeNo fields carry state between a launch or payment start and a later JavaScript request that
 * consumes and clears them.
 */
package com.solsazo.icity.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.solsazo.icity.abaga.R;
import com.solsazo.icity.abaga.kl.Service1;
import com.solsazo.icity.model.PayResult;
import com.solsazo.icity.camera.activity.CaptureActivity;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.service.CoreService;
import com.solsazo.icity.utils.DS;
import com.solsazo.icity.utils.ICity;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.ResourcesDownloader;
import com.solsazo.icity.utils.StringUtils;
import com.solsazo.icity.utils.AndroidUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends CordovaActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy with the same LocalBroadcastManager, so
     * the bridge only works while this activity exists.
     */
    private BridgeReceiver bridgeReceiver;
    /**
     * Link payload held from a launch intent until the page asks for it with handleJsAction code
     * 13; it is cleared once used or when a newer intent replaces it.
     */
    private String pendingUrl = null;
    /**
     * Trade number kept between starting a WeChat payment (handleWebRequest code 0 with rpwa 0)
     * and its confirmation (handleWebRequest code 1), which reads and clears it.
     */
    private String tradeNo = null;

    /**
     * Receives the five bridge actions registered in onCreate and dispatches each one to a single
     * path, returning after the first match.
     */
    public class BridgeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents whose action matches none of the five checks are ignored.
            String action = intent.getAction();
            // A missing code extra reads as -1, so an intent without a code or without a
            // callbackId is dropped before anything is sent.
            if ("h2a".equals(action)) { // js主动调用android
                String callbackId = intent.getStringExtra("callbackId");
                int code = intent.getIntExtra("code", -1);
                String content = intent.getStringExtra("content");
                if ((code == -1) || StringUtils.isEmpty(callbackId)) {
                    return;
                }

                // The callbackId travels with the command so that CoreService can later answer
                // through an "a2h" broadcast carrying the same id.
                sendCommandToService(callbackId, code, content);

                return;
            }
            // Answers a pending JavaScript call; the callbackId selects which Cordova callback
            // receives the result.
            if ("a2h".equals(action)) {
                String callbackId = intent.getStringExtra("callbackId");
                int code = intent.getIntExtra("code", -1);
                String content = intent.getStringExtra("content");
                if ((code == -1) || StringUtils.isEmpty(callbackId)) {
                    return;
                }

                PluginResult.Status status = PluginResult.Status.ERROR;
                // The message always has a top-level code, and content is normally an object that
                // repeats the code.
                JSONObject message = new JSONObject();
                JSONObject contentObj = null;
                try {
                    message.put("code", code);
                } catch (Exception e) {
                }
                try {
                    // Example: code 100 with content {"a":1} gives
                    // {"code":100,"content":{"a":1,"code":100}}; empty content gives a content
                    // object holding only the code.
                    if (StringUtils.isNotEmpty(content)) {
                        contentObj = new JSONObject(content);
                        contentObj.put("code", code);
                        message.put("content", contentObj);
                    } else {
                        contentObj = new JSONObject();
                        contentObj.put("code", code);
                        contentObj.put("content", null);
                        message.put("content", contentObj);
                    }
                } catch (Exception e) {
                    // Reached when content is not valid JSON, so the raw string is sent as content
                    // instead of an object.
                    try {
                        message.put("content", content);
                    } catch (Exception ee) {
                    }
                }
                // Only code 100 resolves the callback as success; every other code reaches the
                // JavaScript error handler with the same message.
                if (code == 100) {
                    status = PluginResult.Status.OK;
                } else {
                    status = PluginResult.Status.ERROR;
                }

                PluginResult result = new PluginResult(status, message);
                appView.sendPluginResult(result, callbackId);

                return;
            }
            // No callback id is needed here; a missing code becomes -1, which no case in
            // handleJsAction matches, so nothing happens.
            if ("h2anr".equals(action)) { // js主动调用android，不需要回调
                int code = intent.getIntExtra("code", -1);
                String content = null;
                if (intent.hasExtra("content")) {
                    content = intent.getStringExtra("content");
                }
                handleJsAction(code, content);

                return;
            }
            // Content stays null when the extra is absent, and fireWebEvent then leaves the
            // content key out of the event.
            if ("a2hnoti".equals(action)) { // 发送一个事件给js，让js执行若干动作
                int code = intent.getIntExtra("code", -1);
                String content = null;
                if (intent.hasExtra("content")) {
                    content = intent.getStringExtra("content");
                }
                BridgeActivity.this.fireWebEvent(code, content);

                return;
            }
            // Routed to handleWebRequest, which handles payment, mini-program sharing, resource
            // packages and payment confirmation.
            if ("a2hse2ac".equals(action)) {
                int code = intent.getIntExtra("code", -1);
                String content = null;
                if (intent.hasExtra("content")) {
                    content = intent.getStringExtra("content");
                }
                handleWebRequest(code, content);
            }
        }
    }

    /**
     * Reads the stored key C14 and, if set, shows the update dialog three seconds later; the
     * decoded value is the download address later given to downloadUpdate.
     */
    private void scheduleUpdatePrompt() {
        String encodedUrl = ConfigPrefs.getString(ICityApp.getInstance(), "C14", null);
        if (StringUtils.isNotEmpty(encodedUrl)) {
            final String updateUrl = DS.decodeBase64(encodedUrl);
            // The task runs on the Timer's own thread, so it posts message 1 to updateHandler
            // instead of building the dialog there.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = updateUrl;
                    BridgeActivity.this.updateHandler.sendMessage(message);
                }
            };
            // A new Timer is created on every call, including each call from onNewIntent, so a
            // prompt can be scheduled again until C14 is cleared.
            Timer timer = new Timer();
            timer.schedule(task, 3000);
        }
    }

    /**
     * Chooses among three outcomes for an intent with a "code" extra: fire web event 13 right
     * away, open the payload now, or hold it in pendingUrl for later.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent.hasExtra("code")) {
            String code = intent.getStringExtra("code");
            boolean alfnpd = intent.getBooleanExtra("alfnpd", false);
            boolean alfnea = intent.getBooleanExtra("alfnea", false);
            // When both flags are set, alfnpd wins and alfnea is not consulted.
            if (alfnpd) {
                fireWebEvent(13, code);
                pendingUrl = null;
            } else {
                if (alfnea) {
                    openUrlPayload(code);
                } else {
                    // Held until the page sends handleJsAction code 13, because the web view may
                    // not be ready to receive events at launch.
                    pendingUrl = code;
                }
            }

            return;
        }

        // Without a code extra any earlier pending payload is discarded, and only a data URI whose
        // text starts with "icity" is kept.
        pendingUrl = null;
        Uri uri = intent.getData();
        if ((uri != null) && uri.toString().startsWith("icity")) {
            pendingUrl = uri.toString();
        }
    }

    /**
     * Accepts a link only when some installed activity can view it and its "p" query parameter
     * yields a code, then sends that code to CoreService.
     */
    private void openIcityUri(Uri uri) {
        boolean urlAvailable = false;
        {
            // The check uses queryIntentActivities, so a URI no activity can resolve is dropped
            // silently.
            PackageManager pm = getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> appList = pm.queryIntentActivities(i, 0);
            if (!appList.isEmpty()) {
                urlAvailable = true;
            }
        }
        if (!urlAvailable) {
            return;
        }
        // For the "icity" scheme the whole p value is the code; any other scheme must carry
        // exactly two comma-separated parts.
        boolean isIcityScheme = "icity".equals(uri.getScheme());
        String p = uri.getQueryParameter("p");
        if (StringUtils.isEmpty(p)) {
            return;
        }
        String code = null;
        if (isIcityScheme) {
            code = p;
        } else {
            // Example: p = "x,ABC" splits into two parts and gives code "ABC"; "x,A,B" has three
            // parts and is dropped.
            String[] arr = p.split(",");
            if (arr.length == 2) {
                code = arr[1];
            }
        }
        if (StringUtils.isNullOrEmpty(code)) {
            return;
        }
        // Event 10 is fired before the service request, so the page is notified before CoreService
        // starts handling code 159.
        fireWebEvent(10, null);

        // CoreService receives the extracted code as content under command 159.
        Intent intent = new Intent();
        intent.setClass(BridgeActivity.this, CoreService.class);
        intent.setAction("localservice.action");
        intent.putExtra("code", 159);
        intent.putExtra("content", code);
        startService(intent);
    }

    /**
     * Content is tried as JSON first; text that is not JSON, or JSON without a url key, is treated
     * as a possible icity link instead.
     */
    private void openUrlPayload(String content) {
        String url = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("url")) {
                url = jsonObject.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (StringUtils.isNotEmpty(url)) {
            // Web addresses open in WebViewActivity; any other url value goes to the page as event
            // 12.
            if (url.startsWith("http") || url.startsWith("www.")) {
                Intent i = new Intent();
                i.setClass(BridgeActivity.this, WebViewActivity.class);
                i.putExtra("url", url);
                BridgeActivity.this.startActivity(i);
            } else {
                fireWebEvent(12, url);
            }
        } else {
            if (content.startsWith("icity")) {
                Uri uri = Uri.parse(content);
                openIcityUri(uri);
            }
        }
    }

    /**
     * Example: with currentTimeMillis 1000 and type "wxtxt" this returns "1000wxtxt".
     */
    private String buildTransactionId(String type) {
        return System.currentTimeMillis() + type;
    }

    /**
     * Builds a share text from a JSON request and sends it to the clipboard, WeChat timeline or
     * SMS depending on shareTo.
     */
    private void shareTextMessage(String content) {
        if (StringUtils.isEmpty(content)) {
            return;
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(content);
        } catch (JSONException e) {
        }
        if (obj == null) {
            return;
        }
        // shareTo, shareType and msgType default to 0 when absent or not integers, so a request
        // without shareTo copies to the clipboard.
        int shareTo = 0;
        if (obj.has("shareTo")) {
            try {
                shareTo = obj.getInt("shareTo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int shareType = 0;
        if (obj.has("shareType")) {
            try {
                shareType = obj.getInt("shareType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int msgType = 0;
        if (obj.has("msgType")) {
            try {
                msgType = obj.getInt("msgType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String id = null;
        if (obj.has("id")) {
            try {
                id = obj.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // id, template and text are required; if any is missing or empty the method returns
        // without sharing anything.
        if (StringUtils.isNullOrEmpty(id)) {
            return;
        }
        String template = null;
        if (obj.has("template")) {
            try {
                template = obj.getString("template");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isNullOrEmpty(template)) {
            return;
        }
        String text = null;
        if (obj.has("text")) {
            try {
                text = obj.getString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isNullOrEmpty(text)) {
            return;
        }
        String desc = null;
        if (obj.has("desc")) {
            try {
                desc = obj.getString("desc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String area = null;
        if (obj.has("area")) {
            try {
                area = obj.getString("area");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing area falls back to stored key C4, and to "452" when that is also unset.
        if (StringUtils.isNullOrEmpty(area)) {
            area = ConfigPrefs.getString(this, "C4", "452");
        }
        // Replacement works on literal substrings of the template: every "title" becomes text,
        // then every "code" and every "city" are replaced.
        String shareString = template.replace("title", text);
        // Example: msgType 1, area "7" and id "42" encode the string "1,7,42"; handleJsAction code
        // 9 later expects exactly these three comma-separated fields.
        shareString = shareString.replace("code", DS.encodeBase64((msgType + "," + area + "," + id)).trim());
        {
            // StringUtils.selectString chooses between the GPS and network city names according to
            // C5, and the result is URL-decoded before insertion.
            int locationServiceEnabled = ConfigPrefs.getInt(ICityApp.getInstance(), "C5", 0);
            String cityNameGps = ConfigPrefs.getString(this, "C9", null);
            String cityNameNet = ConfigPrefs.getString(this, "C10", null);
            String cityResult = StringUtils.selectString(locationServiceEnabled, cityNameGps, cityNameNet);
            cityResult = StringUtils.urlDecode(cityResult);
            shareString = shareString.replace("city", cityResult);
        }
        switch (shareTo) {
            // 复制到剪贴板
            case 0:
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("", shareString);
                cm.setPrimaryClip(mClipData);
                // Event 9 returns the copied text to the page, so it can show what was placed on
                // the clipboard.
                fireWebEvent(9, shareString);
                break;
            // 发送到微信
            case 1:
                // 初始化一个WXTextObject对象，填写分享的文本内容
                WXTextObject textObj = new WXTextObject();
                textObj.text = shareString;
                // 用WXTextObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = shareString;
                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("wxtxt");
                req.message = msg;
                // This text message goes to the timeline scene, while the mini-program share in
                // handleWebRequest uses the session scene.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                // 调用api接口发送数据到微信
                IWXAPI api = ICityApp.getInstance().getWxApi();
                api.sendReq(req);
                break;
            // 发送到手机短信
            case 2:
                // The recipient is an empty string, so the user picks the number; shareTo values
                // other than 0, 1 and 2 do nothing.
                AndroidUtils.sendSms(this, "", shareString);
                break;
            default:
                break;
        }
    }

    /**
     * Both buttons clear C14, so once the user answers, later calls to scheduleUpdatePrompt find
     * nothing to show.
     */
    private void showUpdateDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BridgeActivity.this);
        builder.setTitle(getResources().getString(R.string.found_new_version_title))
                .setIcon(R.mipmap.icon)
                .setMessage(getResources().getString(R.string.found_new_version_content))
                .setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // C14 is cleared before the download starts, so a failed download does not
                        // bring the prompt back.
                        ConfigPrefs.setString(ICityApp.getInstance(), "C14", "");
                        downloadUpdate(url);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigPrefs.setString(ICityApp.getInstance(), "C14", "");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Created with the main thread's looper during construction, so messages posted from Timer and
     * download threads are handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_update_failure), Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    // Message 1 comes from scheduleUpdatePrompt with the download address in obj.
                    String url = msg.obj.toString();
                    showUpdateDialog(url);
                    break;
                case 2:
                    // Message 2 comes from the delayed task in handleWebRequest code 1 and sends
                    // the trade number to CoreService as command 143, the same command payHandler
                    // uses.
                    String tradeNo = msg.obj.toString();
                    Intent intent = new Intent();
                    intent.setClass(ICityApp.getInstance(), CoreService.class);
                    intent.setAction("localservice.action");
                    intent.putExtra("code", 143);
                    intent.putExtra("content", tradeNo);
                    ICityApp.getInstance().startService(intent);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The progress dialog is shown on the calling thread and handed to AndroidUtils.downloadApk,
     * which runs on a worker thread.
     */
    private void downloadUpdate(final String url) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.download_update));
        progressDialog.show();

        // The download and install run off the main thread; on any exception the dialog is
        // dismissed and message 0 shows the failure toast.
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = AndroidUtils.downloadApk(url, progressDialog);
                    // Waits two seconds after the download returns before starting the install.
                    sleep(2 * 1000);
                    AndroidUtils.installApk(file);
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    progressDialog.dismiss();
                    Message msg = new Message();
                    msg.what = 0;
                    updateHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Dispatches actions the page sends with "h2anr"; codes without a case, including -1, fall
     * through and do nothing.
     */
    public void handleJsAction(int code, String content) {
        switch (code) {

            // When WeChat is not installed, event 0 goes to the page instead of a login request,
            // as in the other WeChat cases.
            case 2:
                IWXAPI wxApi = ICityApp.getInstance().getWxApi();
                if (!wxApi.isWXAppInstalled()) {
                    fireWebEvent(0, null);
                    break;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state is the current time in milliseconds followed by "icity", giving each
                // login request a distinct value.
                req.state = System.currentTimeMillis() + "icity";
                wxApi.sendReq(req);
                break;
            // Asks CoreService for command 83 with no content.
            case 3:
                Intent siGps = new Intent();
                siGps.setClass(ICityApp.getInstance(), CoreService.class);
                siGps.setAction("localservice.action");
                siGps.putExtra("code", 83);
                ICityApp.getInstance().startService(siGps);
                break;
            case 4:
                shareTextMessage(content);
                break;
            // Starts the WeChat launcher component directly in a new task once the app is known to
            // be installed.
            case 5:
                IWXAPI api = ICityApp.getInstance().getWxApi();
                if (!api.isWXAppInstalled()) {
                    fireWebEvent(0, null);
                    break;
                }
                ComponentName mComponentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                Intent mIntent = new Intent();
                mIntent.setComponent(mComponentName);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
                break;
            // 清除缓存
            case 6:
                // Deletes only plain files at the top of the external cache directory;
                // subdirectories and their contents are kept.
                File file = ICityApp.getInstance().getExternalCacheDir();
                for (File item : file.listFiles()) {
                    if (item.isDirectory()) {
                        continue;
                    }
                    item.delete();
                }
                break;
            case 7:
                AndroidUtils.callPhone(this, content);
                break;
            // Reads a code from the clipboard, sends it to CoreService as command 137 and empties
            // the clipboard so the same code is not read twice.
            case 9:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (!clipboard.hasPrimaryClip()) {
                    break;
                }
                ClipData data = clipboard.getPrimaryClip();
                if ((data == null) || (data.getItemCount() <= 0)) {
                    break;
                }
                try {
                    String clipboardString = data.getItemAt(0).getText().toString();
                    if (StringUtils.isNullOrEmpty(clipboardString)) {
                        break;
                    }
                    // Takes the text between the first and last '#': "ab#XYZ#cd" gives "XYZ";
                    // without a '#' the substring throws and the outer catch ends the case.
                    clipboardString = clipboardString.substring(clipboardString.indexOf("#") + 1, clipboardString.lastIndexOf("#"));
                    clipboardString = DS.decodeBase64(clipboardString);
                    String[] arr = clipboardString.split(",");
                    // The decoded text must split into exactly three comma-separated fields,
                    // matching what shareTextMessage encodes.
                    if (arr.length != 3) {
                        break;
                    }
                    try {
                        // A failure to empty the clipboard is ignored, so the service request
                        // still goes out.
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                    } catch (Exception e) {
                    }

                    Intent intent = new Intent();
                    intent.setClass(BridgeActivity.this, CoreService.class);
                    intent.setAction("localservice.action");
                    intent.putExtra("code", 137);
                    intent.putExtra("content", clipboardString);
                    startService(intent);
                } catch (Exception e) {
                    break;
                }
                break;
            // Content without an http or https prefix is treated as a type: "news" opens the
            // address from ICity setting 7 followed by "?type=news".
            case 10:
                Intent i = new Intent();
                i.setClass(this, WebViewActivity.class);
                if (!content.startsWith("http:") && !content.startsWith("https:")) {
                    i.putExtra("url", (ICity.getSetting(this, 7) + "?type=" + content));
                } else {
                    i.putExtra("url", content);
                }
                startActivity(i);
                break;
            // The page's signal that it is ready: any held launch payload is opened now, then
            // event 18 reports WeChat as installed ("1") or not ("0").
            case 13: {
                if (StringUtils.isNotEmpty(pendingUrl)) {
                    openUrlPayload(pendingUrl);
                    pendingUrl = null;
                }
                boolean installed = ICityApp.getInstance().getWxApi().isWXAppInstalled();
                fireWebEvent(18, installed ? "1" : "0");
                break;
            }
            // Request code 1 links this scan to onActivityResult, which opens the scanned text as
            // a link.
            case 16:
                Intent image = new Intent();
                image.setClass(this, CaptureActivity.class);
                BridgeActivity.this.startActivityForResult(image, 1);
                break;
            // Codes 21 and 23 pass the content unchanged to CoreService as commands 412 and 418.
            case 21:
                Intent suggestions = new Intent();
                suggestions.setClass(this, CoreService.class);
                suggestions.setAction("localservice.action");
                suggestions.putExtra("code", 412);
                suggestions.putExtra("content", content);
                startService(suggestions);
                break;
            case 23:
                Intent openwx = new Intent();
                openwx.setClass(this, CoreService.class);
                openwx.setAction("localservice.action");
                openwx.putExtra("code", 418);
                openwx.putExtra("content", content);
                startService(openwx);
                break;
        }
    }

    /**
     * Goes through the application context so the command carries callbackId, code and content to
     * CoreService regardless of which component received the broadcast.
     */
    public void sendCommandToService(String callbackId, int code, String content) {
        Intent intent = new Intent();
        intent.setClass(ICityApp.getInstance(), CoreService.class);
        intent.setAction("localservice.action");
        intent.putExtra("callbackId", callbackId);
        intent.putExtra("code", code);
        intent.putExtra("content", content);
        ICityApp.getInstance().startService(intent);
    }

    /**
     * Every native-to-page notification in this class goes through here, as a single
     * "cityNotificationReceive" document event.
     */
    public void fireWebEvent(int code, String content) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            if (content != null) {
                obj.put("content", content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: code 18 and content "1" load
        // javascript:cordova.fireDocumentEvent("cityNotificationReceive",{info:{"code":18,"content":"1"}}).
        String url = "javascript:cordova.fireDocumentEvent(\"cityNotificationReceive\",{info:" + obj.toString() + "});";
        BridgeActivity.this.loadUrl(url);
    }

    /**
     * Receives the result map from the PayTask thread started in handleWebRequest and turns it
     * into a service request or event 14.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String payOrderInfo = payResult.getResult();
                    // Only the status the existing comment marks as success continues; any other
                    // status fires event 14.
                    String resultStatus = payResult.getResultStatus();
                    // 支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        String out_trade_no = null;
                        try {
                            JSONObject jo = new JSONObject(payOrderInfo);
                            // The trade number is read from out_trade_no inside
                            // alipay_trade_app_pay_response; unparsable JSON leaves it null.
                            if (jo.has("alipay_trade_app_pay_response")) {
                                jo = jo.getJSONObject("alipay_trade_app_pay_response");
                                if (jo.has("out_trade_no")) {
                                    out_trade_no = jo.getString("out_trade_no");
                                }
                            }
                        } catch (JSONException e) {
                        }
                        // A confirmed trade number goes to CoreService as command 143, the same
                        // command updateHandler uses after a WeChat payment.
                        if (StringUtils.isNotEmpty(out_trade_no)) {
                            Intent intent = new Intent();
                            intent.setClass(ICityApp.getInstance(), CoreService.class);
                            intent.setAction("localservice.action");
                            intent.putExtra("code", 143);
                            intent.putExtra("content", out_trade_no);
                            ICityApp.getInstance().startService(intent);
                        } else {
                            fireWebEvent(14, null);
                        }
                    } else {
                        // Event 14 is the page's single payment-failure signal in this class, used
                        // for every path that cannot complete a payment.
                        fireWebEvent(14, null);
                    }
                    break;
            }
        }
    };

    /**
     * Handles requests from "a2hse2ac": 0 starts a payment, 1 confirms a WeChat payment, 3 and 5
     * share a mini program, 4 downloads a resource package.
     */
    public void handleWebRequest(int code, String content) {
        switch (code) {
            // Both rpwa and rpori are required; unparsable content or a missing field ends the
            // case without any event.
            case 0:
                int rpwa = -1;
                JSONObject jsonObject = null;
                String rpori = null;
                try {
                    jsonObject = new JSONObject(content);
                    if (jsonObject.has("rpwa")) {
                        rpwa = jsonObject.getInt("rpwa");
                    }
                    if (jsonObject.has("rpori")) {
                        rpori = jsonObject.getString("rpori");
                    }
                } catch (JSONException e) {
                    break;
                }
                if ((rpwa == -1) || StringUtils.isNullOrEmpty(rpori)) {
                    break;
                }
                // rpwa 1: the decoded order string is paid with PayTask.payV2 on a new thread,
                // because the call blocks until the payment ends.
                if (rpwa == 1) {
                    final String payload = DS.decodeBase64(rpori);
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(BridgeActivity.this);
                            Map<String, String> result = alipay.payV2(payload, true);
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                }
                // rpwa 0: rpori is decoded into JSON holding the seven fields of a WeChat PayReq;
                // any other rpwa value does nothing.
                if (rpwa == 0) {
                    IWXAPI wxApi = ICityApp.getInstance().getWxApi();
                    if (!wxApi.isWXAppInstalled()) {
                        fireWebEvent(0, null);
                        break;
                    }
                    rpori = DS.decodeBase64(rpori);
                    String tradeNo = null;
                    try {
                        if (jsonObject.has("tradeNo")) {
                            tradeNo = jsonObject.getString("tradeNo");
                        }
                    } catch (Exception e) {
                    }
                    // A WeChat payment without tradeNo is refused with event 14, because code 1
                    // relies on the stored number to confirm it.
                    if (StringUtils.isNullOrEmpty(tradeNo)) {
                        fireWebEvent(14, null);
                        break;
                    }
                    // The local tradeNo shadows the field, so the field is named through
                    // BridgeActivity.this; it is stored before sendReq so code 1 can find it.
                    BridgeActivity.this.tradeNo = tradeNo;
                    try {
                        // A missing field throws from getString and the catch turns it into event
                        // 14, so no request goes out with incomplete data.
                        JSONObject payObj = new JSONObject(rpori);
                        String appid = payObj.getString("appid");
                        String partnerid = payObj.getString("partnerid");
                        String prepayid = payObj.getString("prepayid");
                        String packageValue = payObj.getString("package");
                        String noncestr = payObj.getString("noncestr");
                        String timestamp = payObj.getString("timestamp");
                        String sign = payObj.getString("sign");
                        PayReq request = new PayReq();
                        request.appId = appid;
                        request.partnerId = partnerid;
                        request.prepayId = prepayid;
                        request.packageValue = packageValue;
                        request.nonceStr = noncestr;
                        request.timeStamp = timestamp;
                        request.sign = sign;
                        wxApi.sendReq(request);
                    } catch (Exception e) {
                        fireWebEvent(14, null);
                    }
                }
                break;
            // Codes 3 and 5 run the same mini-program share; WeChat must be installed and content
            // must be a JSON object.
            case 3:
            case 5: {
                IWXAPI wxApi = ICityApp.getInstance().getWxApi();
                if (!wxApi.isWXAppInstalled()) {
                    fireWebEvent(0, null);
                    break;
                }

                if (StringUtils.isEmpty(content)) {
                    break;
                }

                JSONObject obj = null;
                try {
                    obj = new JSONObject(content);
                } catch (JSONException e) {
                }
                if (obj == null) {
                    break;
                }

                String appId = null;
                String title = null;
                String url = null;
                String webpageUrl = null;
                String imageName = null;
                try {
                    if (obj.has("appId")) {
                        appId = obj.getString("appId");
                    }
                    if (obj.has("title")) {
                        title = obj.getString("title");
                    }
                    if (obj.has("url")) {
                        url = obj.getString("url");
                    }
                    if (obj.has("webpageUrl")) {
                        webpageUrl = obj.getString("webpageUrl");
                    }
                    if (obj.has("imageName")) {
                        imageName = obj.getString("imageName");
                    }
                } catch (JSONException e) {
                }
                // All five fields are required; if any is missing or empty the share is dropped
                // without an event.
                if (StringUtils.isNullOrEmpty(appId) || StringUtils.isNullOrEmpty(title) || StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(webpageUrl) || StringUtils.isNullOrEmpty(imageName)) {
                    break;
                }

                byte[] imageBytes = null;
                // The thumbnail comes from a file in the resources directory when present,
                // otherwise from the bundled icon_notifition drawable as PNG bytes.
                File imageFile = new File(ResourcesDownloader.getResourcesDir(), imageName);
                if (imageFile.exists()) {
                    imageBytes = AndroidUtils.readFileBytes(imageFile.getAbsolutePath());
                } else {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notifition);
                    imageBytes = AndroidUtils.bitmapToPngBytes(bitmap);
                }
                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                miniProgramObj.webpageUrl = webpageUrl;
                miniProgramObj.userName = appId;
                miniProgramObj.path = url;

                // 可选打开 开发版，体验版和正式版
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_RELEASE;

                // The title is URL-decoded before use and the description is left empty.
                WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                msg.title = StringUtils.urlDecode(title);
                msg.description = "";
                msg.thumbData = imageBytes;

                SendMessageToWX.Req sendReq = new SendMessageToWX.Req();
                sendReq.transaction = "";
                // The mini program goes to the session scene, unlike the timeline scene used for
                // text in shareTextMessage.
                sendReq.scene = SendMessageToWX.Req.WXSceneSession;
                sendReq.message = msg;
                wxApi.sendReq(sendReq);
                break;
            }
            // Requires an integer version and a non-empty url; the package is then downloaded on a
            // background thread.
            case 4: {
                if (StringUtils.isEmpty(content)) {
                    break;
                }

                JSONObject obj = null;
                try {
                    obj = new JSONObject(content);
                } catch (JSONException e) {
                }
                if (obj == null) {
                    break;
                }

                Integer version = null;
                String url = null;
                try {
                    if (obj.has("version")) {
                        version = obj.getInt("version");
                    }
                    if (obj.has("url")) {
                        url = obj.getString("url");
                    }
                } catch (JSONException e) {
                }
                if ((version == null) || StringUtils.isNullOrEmpty(url)) {
                    break;
                }

                final String version2 = version.toString();
                final String url2 = url;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            ResourcesDownloader.downloadResourcesPackage(url2);
                            // The version is stored only after downloadResourcesPackage returns
                            // normally, so a failed download leaves the previous version in place.
                            ConfigPrefs.setString(ICityApp.getInstance(), "resourcesPackageVersion", version2);
                        } catch (Exception e) {
                        }
                    }
                }.start();
                break;
            }
            // Confirms the WeChat payment started by code 0: it needs the stored tradeNo and sends
            // event 14 when none is held.
            case 1: {
                if (StringUtils.isNotEmpty(tradeNo)) {
                    Intent intent = new Intent();
                    // The "a2hnoti" broadcast comes back to this activity's receiver and fires
                    // event 10 on the page.
                    intent.setAction("a2hnoti");
                    intent.putExtra("code", 10);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    // Copied to a final local because the field is cleared right after the task is
                    // scheduled, three seconds before it runs.
                    final String tradeNoCopy = tradeNo;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = tradeNoCopy;
                            updateHandler.sendMessage(message);
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 3000);
                    // Clearing the field makes a second confirmation send event 14 instead of
                    // repeating command 143.
                    tradeNo = null;
                } else {
                    fireWebEvent(14, null);
                }
                break;
            }
        }
    }

    /**
     * Registers the bridge receiver before handling the launch intent, starts Service1 and push,
     * schedules the update prompt, and requests storage and location permissions.
     */
    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered with the application's LocalBroadcastManager, the same
        // instance onDestroy unregisters from.
        bridgeReceiver = new BridgeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("a2h");
        intentFilter.addAction("h2a");
        intentFilter.addAction("h2anr");
        intentFilter.addAction("a2hnoti");
        intentFilter.addAction("a2hse2ac");
        LocalBroadcastManager.getInstance(ICityApp.getInstance()).registerReceiver(bridgeReceiver, intentFilter);

        startService(new Intent(this, Service1.class));
        ICityApp.getInstance().initPush();

        // The launch intent is read here, and later intents in onNewIntent, so a held link waits
        // in pendingUrl until the page sends code 13.
        handleLaunchIntent(getIntent());
        scheduleUpdatePrompt();

        // Once storage permission is granted and external storage is mounted, files whose names
        // start with "icity_update_" are deleted from the storage root.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}).subscribe(new Consumer<Boolean>() {

            @Override
            public void accept(Boolean granted) {
                if (!granted) {
                    return;
                }
                String status = Environment.getExternalStorageState();
                if (!status.equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }
                File path = Environment.getExternalStorageDirectory();
                File[] files = path.listFiles();
                List<String> souce = new ArrayList<String>();
                for (File file : files) {
                    if (file.getName().startsWith("icity_update_")) {
                        souce.add(file.getAbsolutePath());
                    }
                }
                if (souce.size() > 0) {
                    for (String file : souce) {
                        new File(file).delete();
                    }
                }
            }

        });
        // D2 holds the time of the last refused location request; it is written only on refusal,
        // so while it stays 0 the request runs on every create.
        long request = ConfigPrefs.getLong(ICityApp.getInstance(), "D2", 0);
        // The elapsed time is divided down to whole days: 2.9 days gives 2 and skips the request,
        // 3 days gives 3, which is above 2, and asks again.
        if ((request == 0) || ((System.currentTimeMillis() - request) / (1 * 24 * 60 * 60 * 1000) > 2)) {
            rxPermissions.request(new String[]{"android.permission.ACCESS_FINE_LOCATION"}).subscribe(new Consumer<Boolean>() {

                @Override
                public void accept(Boolean granted) {
                    if (!granted) {
                        ConfigPrefs.setLong(ICityApp.getInstance(), "D2", System.currentTimeMillis());
                    }
                }

            });
        }
    }

    /**
     * Any other request code, a cancelled scan or empty text is handled only by the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 1 is the QR scan: its text is opened as a link.
        if ((requestCode == 1) && (resultCode == RESULT_OK) && (intent != null)
                && StringUtils.isNotEmpty(intent.getStringExtra("result"))) {
            openIcityUri(Uri.parse(intent.getStringExtra("result")));
        }
    }

    /**
     * Stops the bridge and the service when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The web view is hidden before the superclass tears it down.
        appView.getView().setVisibility(View.GONE);
        // Exceptions from the superclass are swallowed so the receiver is still unregistered and
        // CoreService still stopped.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(ICityApp.getInstance()).unregisterReceiver(bridgeReceiver);
        Intent intent = new Intent(this, CoreService.class);
        stopService(intent);
    }

    /**
     * A new intent goes through the same handling as a launch, so its code extra or icity link
     * replaces any held pendingUrl, and the update prompt is scheduled again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
        scheduleUpdatePrompt();
    }

}
