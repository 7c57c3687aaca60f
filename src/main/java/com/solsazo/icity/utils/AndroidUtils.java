/*
 * Static helpers the app calls for Android tasks: dp conversion, downloading an update APK to
 * external storage and starting its install, permission-gated calls and SMS, posting a
 * notification built from a JSON string, and a device identifier derived from Build fields.
 * saveEntry and hasStoredJson share one preference string under key "C12". It holds a JSON object
 * keyed by integers written as strings, and it is written back through DS.encodeBase64. saveEntry
 * also sets "C11" to false whenever it rewrites "C12" or finds the stored value unusable. Most
 * methods start activities from the ICityApp instance instead of the caller, so they add
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.solsazo.icity.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;

import com.solsazo.icity.abaga.R;
import com.solsazo.icity.abaga.receiver.NotificationReceiver;
import com.solsazo.icity.context.ICityApp;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtils {

    /**
     * Multiplies dp by the display density and truncates toward zero; at density 2.0, 10.6 dp
     * becomes 21.2 and returns 21.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * 从网络上下载APK
     */
    public static File downloadApk(String path, ProgressDialog pd) throws IOException {

        //判断sd卡是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Reached only when external storage is mounted; otherwise no connection is opened and
            // the method falls through to return null.
            URL url = new URL(path);
            HttpURLConnection conn = null;
            conn = (HttpURLConnection) url.openConnection();

            // The dialog maximum comes from the Content-Length header, read before the body; if
            // the server sends no length the value is -1.
            conn.setConnectTimeout(5000);
            //获取到文件的大小
            if (pd != null) pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();

            long loctime = System.currentTimeMillis();
            // The millisecond timestamp gives every download its own file in the storage root,
            // named like icity_update_<millis>.apk, so earlier downloads are not overwritten.
            File file2 = new File(Environment.getExternalStorageDirectory(), "icity_update_" + loctime + ".apk");

            FileOutputStream fos = new FileOutputStream(file2);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;

            int total = 0;
            try {
                // Progress is the running byte total, in the same unit as the maximum set from the
                // content length, and is updated after each chunk of up to 1024 bytes.
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    //获取当前下载量
                    if (pd != null) pd.setProgress(total);
                }
            } finally {
                // The streams are closed even when a read or write throws, and that exception
                // still reaches the caller.
                fos.close();
                bis.close();
                is.close();
            }

            return file2;

        }

        // Callers must handle null here, which means external storage was not mounted.
        return null;

    }

    /**
     * Returns the text after the last '/', or the whole string when it has none; "a/b/c.apk" gives
     * "c.apk" and "a/b/" gives an empty string.
     */
    public static String getFileName(String filePath) {
        String name = filePath;
        int pos = name.lastIndexOf("/");
        if( pos != -1 ) {
            name = name.substring( pos + 1 );
        }

        return name;
    }

    /**
     * Merges one entry into the JSON object stored under "C12", using the key as a decimal string,
     * and rewrites the preference only when the key is new or its value differs, so saving an
     * identical value again writes nothing.
     */
    public static void saveEntry(int key, String value) {
        JSONObject jsonObj = null;
        String strKey = String.valueOf(key);

        String string = ConfigPrefs.getString(ICityApp.getInstance(), "C12", null);
        if (StringUtils.isNotEmpty(string)) {
            try {
                string = DS.decodeBase64(string);
                // A decoded value that is empty or has no '{' counts as unusable: "C11" is set to
                // false and the object is rebuilt from scratch holding only this entry.
                if (StringUtils.isEmpty(string) || string.indexOf("{") == -1) {
                    ConfigPrefs.setBoolean(ICityApp.getInstance(), "C11", false);
                    string = null;
                } else {
                    jsonObj = new JSONObject(string);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean changed = true;
        if(jsonObj == null) {
            jsonObj = new JSONObject();
            try {
                jsonObj.put(strKey, value);
            } catch (JSONException e) {
                ConfigPrefs.setBoolean(ICityApp.getInstance(), "C11", false);
                return;
            }
        } else {
            if(jsonObj.has(strKey)) {
                try {
                    // The existing value is compared with equals; matching text leaves changed
                    // false, so neither "C11" nor "C12" is touched.
                    String val1 = jsonObj.getString(strKey);
                    if(val1.equals(value))
                        changed = false;
                    else
                        jsonObj.put(strKey, value);
                } catch (JSONException e) {
                    ConfigPrefs.setBoolean(ICityApp.getInstance(), "C11", false);
                    return;
                }
            } else {
                try {
                    jsonObj.put(strKey, value);
                } catch (JSONException e) {
                    ConfigPrefs.setBoolean(ICityApp.getInstance(), "C11", false);
                    return;
                }
            }
        }

        // Every write first sets "C11" to false and then stores the whole serialized object
        // through DS.encodeBase64, replacing the previous value.
        if(changed) {
            ConfigPrefs.setBoolean(ICityApp.getInstance(), "C11", false);
            ConfigPrefs.setString(ICityApp.getInstance(), "C12",
                    DS.encodeBase64(jsonObj.toString()));
        }

    }

    /**
     * Requests CALL_PHONE through RxPermissions and dials only inside the callback once it is
     * granted; ACTION_CALL places the call directly, without the dialer asking first.
     */
    public static void callPhone(Activity activity, final String phoneNumber) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(new String[]{Manifest.permission.CALL_PHONE})
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean permission) {
                        if(permission) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                            // Permission is checked again against the application context before
                            // the activity starts; if it is missing, nothing happens and no error
                            // is reported.
                            int has = ContextCompat.checkSelfPermission(ICityApp.getInstance(), Manifest.permission.CALL_PHONE);
                            if(has == PackageManager.PERMISSION_GRANTED) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ICityApp.getInstance().startActivity(intent);
                            }
                        }
                    }
                });
    }

    /**
     * Requests SEND_SMS, and only when it is granted opens an SMS composer through ACTION_SENDTO
     * with an smsto: URI and the text prefilled in "sms_body"; the user sends the message there.
     * If it is denied, nothing opens.
     */
    public static void sendSms(final Activity activity, final String phoneNumber, final String body) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(new String[]{Manifest.permission.SEND_SMS})
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean permission) {
                        if(permission) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber));
                            intent.putExtra("sms_body", body);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ICityApp.getInstance().startActivity(intent);
                        }
                    }
                });
    }


    /**
     * 显示通知栏
     */
    public static void showNotification(Context context, String id) {
        // id must be a JSON object string; its optional "title" and "content" fields become the
        // notification text, and any missing field stays null.
        String title = null;
        String content = null;

        // On O and later, a channel whose id and name are both the package name is created with
        // high importance before each post, so the channel exists before the notification is
        // built.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = ICityApp.getInstance().getPackageName();
            String channelName = ICityApp.getInstance().getPackageName();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            createChannel(channelId, channelName, importance);
        }

        isAppInBackground(context);
        String packageName = context.getPackageName();

        // Tapping the notification broadcasts to NotificationReceiver with action
        // "<package>_alfnb", the whole id string as "code" and "alfnpd" set to false.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(packageName + "_alfnb");
        intent.putExtra("code", id);
        intent.putExtra("alfnpd", false);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // replace its extras, so a tap on any notification delivers the latest id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            JSONObject jsonObj = new JSONObject(id);

            if (jsonObj.has("title")) {
                title = jsonObj.getString("title");
            }
            if (jsonObj.has("content")) {
                content = jsonObj.getString("content");
            }

        } catch (JSONException e) {
            // If id is not valid JSON, nothing is posted.
            return;
        }


        String channelId = ICityApp.getInstance().getPackageName();
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id given to the constructor is replaced by setChannelId below, so the
            // notification goes to the package-name channel created above.
            Notification.Builder builder = new Notification.Builder(context, "developer-default");
            builder.setSmallIcon(R.drawable.icon_notifition)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            builder.setChannelId(channelId);
            notification = builder.build();
        } else {
            // Before O there are no channels, so sound, priority, colour and lock-screen
            // visibility are set on each notification itself.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.icon_notifition)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon))
                    .setColor(Color.parseColor("#EAA935"))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PRIVATE);

            notification = builder.build();
        }


        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id of 1 makes each call replace the previous notification instead
        // of adding another.
        nm.notify(1, notification);

    }


    /**
     * Opens the system package installer for file. On N and later the file is shared through the
     * FileProvider authority "<package>.provider" with a temporary read grant, because file: URIs
     * cannot be passed to other apps there.
     */
    public static void installApk(File file) {
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Uri apkUri = FileProvider.getUriForFile(ICityApp.getInstance(), ICityApp.getInstance().getPackageName() + ".provider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // On O and later, if the app may not install packages, the user is sent to the
            // unknown-sources settings page and this call returns without starting the install; it
            // is not retried here.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                boolean hasPermission = ICityApp.getInstance().getPackageManager().canRequestPackageInstalls();
                if(!hasPermission) {
                    AndroidUtils.openUnknownSourcesSettings(ICityApp.getInstance());
                    return;
                }
            }
        } else{
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        ICityApp.getInstance().startActivity(intent);
    }

    /**
     * Called only behind an SDK_INT >= O check, because NotificationChannel does not exist on
     * older releases.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(String channelId, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        NotificationManager notificationManager = (NotificationManager) ICityApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public static boolean isKitKatOrLater() {
        // Greater than JELLY_BEAN_MR2 (API 18) means API 19 or later, which is KitKat.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /**
     * Finds this app's process by its package name in the running list and returns true when its
     * importance is anything other than IMPORTANCE_FOREGROUND; returns false when the process is
     * not listed.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo task : tasks) {
            if (task.processName.equals(context.getPackageName())) {
                return task.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        return false;
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the whole encoded image is held
        // in memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Opens the per-app "install unknown apps" settings screen for this package;
     * FLAG_ACTIVITY_NEW_TASK is needed because installApk passes the application context, not an
     * activity.
     */
    private static void openUnknownSourcesSettings(Context context) {
        Uri packageURI = Uri.parse("package:"+context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses the same test as saveEntry: true only when "C12" is present and its decoded value is
     * non-empty and contains '{'. The JSON is not parsed, and any decoding error yields false.
     */
    public static boolean hasStoredJson() {
        boolean ret = false;
        String string = ConfigPrefs.getString(ICityApp.getInstance(), "C12", null);
        if (!StringUtils.isEmpty(string)) {
            try {
                string = DS.decodeBase64(string);
                if (!StringUtils.isEmpty(string) && string.indexOf("{") != -1) {
                    ret = true;
                }
            } catch (Exception e) {}
        }
        return ret;
    }

    /**
     * Copies the rest of the input to the output; closes neither.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until the end of the stream; an empty input writes nothing.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Returns the whole file as bytes, or null when it cannot be opened or read; such errors are
     * only logged.
     */
    public static byte[] readFileBytes(String filename) {
        byte[] bArray = null;
        InputStream in = null;
        ByteArrayOutputStream out;

        try {
            File f = new File(filename);
            in = new FileInputStream(f);
            // 1000 is only the starting capacity; the output grows as needed for larger files.
            out = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = in.read(b)) != -1) {
                out.write(b, 0, n);
            }
            out.close();
            bArray = out.toByteArray();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The input is closed on every path, and a failure while closing is ignored.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
        return bArray;
    }

    public static String getDeviceId() {
        // Builds a 15-character string: "35" followed by one digit per Build field, each being
        // that field's length modulo 10; a 7-character BOARD adds "7" and a 12-character MODEL
        // adds "2".
        String m_szLongID = "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        String m_szUniqueID = null;

        try {
            String serial_id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial_id = Build.getSerial();
            } else {
                serial_id = Build.SERIAL;
            }
            // The UUID's high 64 bits are that string's hashCode and its low 64 bits the serial's
            // hashCode, each sign-extended from int, so the result is stable for a device.
            UUID deviceUuid = new UUID(m_szLongID.hashCode(), serial_id.hashCode());
            m_szUniqueID = deviceUuid.toString();
        } catch (Exception ex) {
            // If reading the serial throws, for example a SecurityException from getSerial or a
            // null serial, the literal "serial" is hashed instead, so such devices differ only in
            // the Build-derived half.
            UUID deviceUuid = new UUID(m_szLongID.hashCode(), "serial".hashCode());
            m_szUniqueID = deviceUuid.toString();
        }
        return m_szUniqueID;
    }
}
