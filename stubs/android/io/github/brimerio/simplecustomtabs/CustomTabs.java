// Plain stand-in for the small custom-tabs helper library: the library is not served here. It hands
// on to the served support customtabs library: a browser that offers custom tabs opens the URL in a
// tab styled by Style; where no browser offers them (as under Robolectric) the fallback activity is
// started with the URL as its intent data.
package io.github.brimerio.simplecustomtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.content.ContextCompat;

public class CustomTabs {
    /** The connection that keeps a warmed-up browser bound, shared by every instance. */
    private static CustomTabsServiceConnection warmConnection;

    private final Context context;
    private Style style;
    private Class<? extends Activity> fallBackActivity;

    private CustomTabs(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CustomTabs with(Context context) {
        return new CustomTabs(context);
    }

    /**
     * Binds the custom tabs browser once and asks it to warm up, so a later tab opens faster.
     * Does nothing where no browser offers custom tabs.
     */
    public CustomTabs warm() {
        synchronized (CustomTabs.class) {
            if (warmConnection != null) {
                return this;
            }
            String packageName = CustomTabsClient.getPackageName(context, null);
            if (packageName == null) {
                return this;
            }
            CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    client.warmup(0);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    synchronized (CustomTabs.class) {
                        warmConnection = null;
                    }
                }
            };
            if (CustomTabsClient.bindCustomTabsService(context, packageName, connection)) {
                warmConnection = connection;
            }
        }
        return this;
    }

    public CustomTabs setStyle(Style style) {
        this.style = style;
        return this;
    }

    public CustomTabs setFallBackActivity(Class<? extends Activity> fallBackActivity) {
        this.fallBackActivity = fallBackActivity;
        return this;
    }

    public void openUrl(String url, Activity activity) {
        Uri uri = Uri.parse(url);
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            if (style != null) {
                style.applyTo(builder, activity);
            }
            CustomTabsIntent tabsIntent = builder.build();
            tabsIntent.intent.setPackage(packageName);
            tabsIntent.launchUrl(activity, uri);
        } else if (fallBackActivity != null) {
            activity.startActivity(new Intent(activity, fallBackActivity).setData(uri));
            if (style != null && style.startEnter != 0) {
                activity.overridePendingTransition(style.startEnter, style.startExit);
            }
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * How the tab looks. Colours are colour resource ids, animations anim resource ids.
     */
    public static class Style {
        private final Context context;
        private Integer toolbarColor;
        private int startEnter;
        private int startExit;
        private int exitEnter;
        private int exitExit;

        public Style(Context context) {
            this.context = context;
        }

        public Style setToolbarColor(int colorResId) {
            toolbarColor = ContextCompat.getColor(context, colorResId);
            return this;
        }

        public Style setStartAnimation(int enterResId, int exitResId) {
            startEnter = enterResId;
            startExit = exitResId;
            return this;
        }

        public Style setExitAnimation(int enterResId, int exitResId) {
            exitEnter = enterResId;
            exitExit = exitResId;
            return this;
        }

        void applyTo(CustomTabsIntent.Builder builder, Activity activity) {
            if (toolbarColor != null) {
                builder.setToolbarColor(toolbarColor);
            }
            if (startEnter != 0) {
                builder.setStartAnimations(activity, startEnter, startExit);
            }
            if (exitEnter != 0) {
                builder.setExitAnimations(activity, exitEnter, exitExit);
            }
        }
    }
}
