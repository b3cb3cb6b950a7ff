// Plain stand-in for the instance id library's listener service: the library is not served here
// and the push service that would announce new tokens is not available. Starting the subclass (with
// any Intent) announces a token refresh: onTokenRefresh runs on the main thread.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class InstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Push", "token refresh");
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
