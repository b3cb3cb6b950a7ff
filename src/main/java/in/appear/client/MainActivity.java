/*
 * Hosts one WebView that loads the entry-point URL on resume when nothing is loaded yet, and keeps
 * its page history across back presses and saved state. A caller passes a URL to
 * requestPermissionsThenLoad, which stores it in pendingUrl and asks for the missing camera and
 * audio permissions under request code 4237. The result callback loads that URL if no permission
 * was denied, or shows an informational dialog otherwise, and clears pendingUrl in both cases.
 */
package in.appear.client;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import in.appear.client.R;
import in.appear.client.webview.AppWebChromeClient;
import in.appear.client.webview.AppWebViewClient;
import in.appear.client.webview.WebViewSetup;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Set only by requestPermissionsThenLoad and read once by the 4237 result.
     */
    private String pendingUrl;
    private String[] permissions = new String[]{
        "android.permission.CAMERA",
        "android.permission.MODIFY_AUDIO_SETTINGS",
        "android.permission.RECORD_AUDIO"
    };
    private WebView webView;

    /**
     * Returns true at the first denied entry; an empty array returns false.
     */
    private boolean hasDeniedPermission(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    private String[] getMissingPermissions() {
        List missingPermissions = new ArrayList();
        for (String permission : this.permissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(permission);
            }
        }
        // Keeps the order of the permissions field, so if only RECORD_AUDIO is denied this returns
        // a one-element array.
        return (String[]) missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    private void showPermissionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_permissions_pending_title);
        builder.setMessage(R.string.dialog_permissions_pending_text);
        // The OK handler is empty, so dismissing the dialog does not retry the pending load.
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    public void clearHistory() {
        this.webView.clearHistory();
    }

    public boolean hasMissingPermissions() {
        return getMissingPermissions().length > 0;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history, and leaves the activity only when there is
        // none.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.webView = (WebView) findViewById(R.id.mainWebView);
        WebViewSetup.init();
        WebViewSetup.configure(this.webView, this);
        this.webView.setWebViewClient(new AppWebViewClient(this));
        this.webView.setWebChromeClient(new AppWebChromeClient(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only the code sent by requestPermissionsThenLoad is handled here; any other code goes to
        // the superclass.
        if (requestCode != 4237) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (hasDeniedPermission(grantResults)) {
            showPermissionsDialog();
        } else {
            this.webView.loadUrl(this.pendingUrl);
        }
        // Cleared on both branches, so a denied request drops its URL.
        this.pendingUrl = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Android calls this before onResume, so a restored page makes getUrl non-null and stops
        // the entry point from reloading over it.
        this.webView.restoreState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null URL means no page is loaded, as on a first launch.
        if (this.webView.getUrl() == null) {
            this.webView.loadUrl(getString(R.string.url_entry_point));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.webView.saveState(bundle);
    }

    public void requestPermissionsThenLoad(String url) {
        this.pendingUrl = url;
        requestPermissions(getMissingPermissions(), 4237);
    }
}
