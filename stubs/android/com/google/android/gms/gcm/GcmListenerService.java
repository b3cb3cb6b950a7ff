// Plain stand-in for the push messaging library's listener service: the library is not served
// here and the push service is not available on these machines. A push is delivered by starting
// the subclass with an Intent whose extras are the message data plus the sender under "from":
//
//     Intent push = new Intent(context, MyListenerService.class);
//     push.putExtras(data);
//     push.putExtra(GcmListenerService.EXTRA_FROM, senderId);
//     context.startService(push);
//
// onMessageReceived then runs on the thread that delivers onStartCommand (the main thread).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {
    public static final String EXTRA_FROM = "from";

    private static final String TAG = "Push";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            Log.i(TAG, "message from " + from + ": " + data);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
