// Plain stand-in for the instance id library: the library is not served here and the push service
// that hands out registration tokens is not available. A token is made once per sender and scope
// and kept in the SharedPreferences file "instance_id" (key "<sender>|<scope>"), so it stays the
// same across calls and runs until deleteToken removes it; the next getToken then makes a new one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    public static final String PREFERENCES_NAME = "instance_id";

    private static final String TAG = "Push";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options)
            throws IOException {
        String key = key(authorizedEntity, scope);
        synchronized (InstanceID.class) {
            String token = preferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (!preferences.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token for " + key);
                }
                Log.i(TAG, "new token for " + key);
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        String key = key(authorizedEntity, scope);
        synchronized (InstanceID.class) {
            if (!preferences.edit().remove(key).commit()) {
                throw new IOException("could not delete the token for " + key);
            }
        }
        Log.i(TAG, "deleted token for " + key);
    }

    private static String key(String authorizedEntity, String scope) {
        return authorizedEntity + "|" + scope;
    }
}
