/*
 * Splash screen that decides which screen follows launch. onCreate finishes at once when the task
 * is only brought to front, ends the process when setting 7 is missing, and otherwise starts
 * service work and a timer. Timer tasks post message 1 or 2 to messageHandler, which opens
 * MainActivity or PrivacyActivity on the main thread. The privacy result returns through
 * onActivityResult, where consent is stored under "D3" and push is initialised before MainActivity
 * opens.
 */
package com.solsazo.icity.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.abaga.R;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.service.CoreService;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.ICity;
import com.solsazo.icity.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends BaseActivity {

    public static void makeBarsTransparent(Activity activity){
        // Below Lollipop nothing changes; from Lollipop on the layout extends behind the status
        // and navigation bars, and both bars are made transparent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //透明状态栏  
            activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
            //透明导航栏  
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
	    activity.getWindow().setStatusBarColor( Color.TRANSPARENT );
        }
	
    }

    /**
     * Runs delayed tasks on its own background thread; cancelled in onDestroy so pending tasks do
     * not fire after the activity is gone.
     */
    Timer timer = new Timer();


    /**
     * Prepare for the application startup.
     */
    private void startSplash() {
        // CoreService code 999 is requested only while "C3" is false or unset; this class never
        // writes "C3".
        if (!ConfigPrefs.getBoolean(this, "C3", false)) {
            Intent intent=new Intent();
            intent.setClass(this, CoreService.class);
            intent.setAction("localservice.action");
            intent.putExtra("code", 999);
            startService(intent);
        }

        this.reportUsage();

        //根据用户是否阅读协议，打开不同的页面。
        //阅读了协议，直接进入主页面。
        //没有阅读，则进入协议页面。
        if (ConfigPrefs.getBoolean(StartupActivity.this, "D3", false)) {
            //直接打开主界面
            timer.schedule(openMainTask, 2500);
        } else {
            //打开协议页面
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 2;
                    messageHandler.sendMessage(message);
                }
            }, 1000);
        }
    }


    /**
     * A TimerTask can be scheduled only once, so startSplash must not run twice on the same
     * instance or Timer.schedule throws IllegalStateException.
     */
    TimerTask openMainTask = new TimerTask() {
        @Override

        public void run() {
            Message message = new Message();
            message.what = 1;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Created during construction on the main thread, so it uses the main Looper and the screen
     * changes below run there rather than on the Timer thread. Message 1 opens MainActivity, 2
     * opens PrivacyActivity.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    openMain();
                    break;
                case 2:
                    openPrivacy();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void openMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // A launch bundle "alfn" with a non-empty "code" is forwarded with "alfnea" false;
        // otherwise MainActivity opens without extras.
        Bundle alfn = getIntent().getBundleExtra("alfn");
        if (alfn != null) {
            String code = alfn.getString("code");
            if (StringUtils.isNotEmpty(code)) {
                intent.putExtra("code", code);
                intent.putExtra("alfnea", false);
            }
        }
        startActivity(intent);
        finish();
    }

    private void openPrivacy() {
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivityForResult(intent, 1);
    }

    private void exitApp() {
        // Ends the whole process at once, without finishing activities normally.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Starts CoreService with code 154 when no time is stored under "C13"
     * or more than one day has passed since it.
     */
    public void reportUsage() {
        long lastActiveTime = ConfigPrefs.getLong(ICityApp.getInstance(), "C13", 0L);
        boolean needsReport = true;
        if (lastActiveTime != 0) {
            // Integer division keeps whole days only. Example: a time 47 hours ago gives day 1 and
            // no report, while 48 hours ago gives day 2 and a report. A stored time in the future
            // gives a negative day and also no report.
            long day = (System.currentTimeMillis() - lastActiveTime) / (1000 * 60 * 60 * 24);
            if (day <= 1) {
                needsReport = false;
            }
        }
        if (needsReport) {
            Intent intent = new Intent();
            intent.setClass(ICityApp.getInstance(), CoreService.class);
            intent.setAction("localservice.action");
            intent.putExtra("code", 154);
            intent.putExtra("content", String.valueOf(ICityApp.getInstance().getVersionCode()));
            ICityApp.getInstance().startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) {
            return;
        }
        // PrivacyActivity closing without setting a result also gives RESULT_CANCELED, so it
        // exits too. Other codes do nothing.
        switch (resultCode) {
            case 1:
                // Consent is stored before push starts and MainActivity opens, so the next launch
                // skips PrivacyActivity.
                ConfigPrefs.setBoolean(ICityApp.getInstance(), "D3", true);
                ICityApp.getInstance().initPush();
                this.openMain();
                break;
            case RESULT_CANCELED:
                this.exitApp();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flags = getIntent().getFlags();
        // A launch that only brings an existing task to front finishes this instance at once, so
        // no service start or timer runs.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // Called after super.onCreate and before setContentView, as requestWindowFeature
            // needs; this also hides the status bar.
            configureWindow(false, false);
            StartupActivity.makeBarsTransparent(this);
            setContentView(R.layout.activity_startup);
            // PrivacyActivity builds its policy address from setting 7, so a null value ends the
            // process here.
            if (ICity.getSetting(this, 7) == null) {
                this.exitApp();
            } else {
                startSplash();
            }
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
