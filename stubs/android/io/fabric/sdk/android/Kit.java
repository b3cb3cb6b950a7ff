// Plain stand-in for the crash reporting framework's kit base class: the framework is not served
// here and its reporting service is not available. A kit is started by Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected void onStart(Context context) {
    }
}
