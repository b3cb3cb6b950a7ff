package in.appear.client.webview;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import in.appear.client.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the page's requests for the camera and microphone.
 */
public class AppWebChromeClient extends WebChromeClient {

    private final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Grants the camera and microphone the page asks for, and only those, when the app holds its
     * permissions. Without them, or when the page asks for nothing of the two, it is denied.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        String[] mediaResources = getMediaResources(request.getResources());
        if (activity.hasMissingPermissions() || mediaResources.length == 0) {
            request.deny();
        } else {
            request.grant(mediaResources);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String[] getMediaResources(String[] resources) {
        List<String> mediaResources = new ArrayList<>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                mediaResources.add(resource);
            }
        }
        return mediaResources.toArray(new String[mediaResources.size()]);
    }
}
