package com.solsazo.icity.abaga.kl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The plain service that BridgeActivity starts; it binds nothing.
 */
public class Service1 extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
