// Plain stand-in for the device services library's connection result: the library is not served
// here. Only the code the callers compare against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
