// Stand-in for the support library's permission check (kept under its obfuscated name): hands on
// to ContextCompat of the support library 28.0.0.
package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
