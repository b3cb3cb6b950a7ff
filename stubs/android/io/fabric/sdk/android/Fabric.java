// Plain stand-in for the crash reporting framework's entry class: the framework is not served here
// and its reporting service is not available. with() starts the kits it is given and logs that.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Context appContext = context.getApplicationContext();
        for (Kit kit : kits) {
            Log.i("CrashReports", "starting " + kit.getClass().getSimpleName());
            kit.onStart(appContext);
        }
        return new Fabric();
    }
}
