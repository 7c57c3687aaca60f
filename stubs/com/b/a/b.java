// Stand-in for the permission-request library (kept under its obfuscated name): b(permissions)
// .a(callback) answers whether all the asked permissions are granted. It shows no dialog.
package com.b.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import a.a.c.d;

public class b {
    private final Activity activity;

    public b(Activity activity) {
        this.activity = activity;
    }

    public Request b(String[] permissions) {
        return new Request(permissions);
    }

    public class Request {
        private final String[] permissions;

        Request(String[] permissions) {
            this.permissions = permissions;
        }

        public void a(d<Boolean> callback) {
            boolean granted = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            callback.a(granted);
        }
    }
}
