/*
 * Robolectric tests of how MainActivity drives its WebView: it loads the entry point or a saved
 * page, asks for media permissions before a room loads, grants a page's media, sends other hosts
 * outside the app and lets Back leave only from the entry page. The helpers act for the WebView
 * and the system, which Robolectric does not: commit pushes the last loaded URL into the history,
 * and answer returns permission results through the activity result. Each test sets activity, and
 * every helper reads it.
 */
package in.appear.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import in.appear.client.util.Constants;
import replacement.ServerProcess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity asks for these permissions in this order, and answer reports its results
     * against the same names, index by index.
     */
    private static final String[] MEDIA = {"android.permission.CAMERA",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO"};
    /** A room page of the entry page's site (R.string.url_entry_point). */
    private static final String ROOM = "https://meetingroom.example/myroom";
    private MainActivity activity;

    /** The host setting points at the replacement server, as in ./start and the other tests. */
    @Before
    public void pointHostsElsewhere() {
        ServerProcess.start();
        // The room site must differ from the backend host, or room URLs could be mistaken for
        // backend addresses.
        assertNotEquals("meetingroom.example", Uri.parse(Constants.BACKEND_HOST).getHost());
    }

    @Test
    public void opensEntryPointUnlessStateIsRestored() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(activity.getString(R.string.url_entry_point), web().getLastLoadedUrl());

        // With permissions held, the room loads at once; committing before and after puts the
        // entry page and then the room into the history that is saved.
        grantMedia();
        commit();
        follow(ROOM);
        commit();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The rebuilt activity gets the saved state, so the room shows instead of the entry point.
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(ROOM, webView().getUrl());
        assertEquals(ROOM, web().getLastLoadedUrl());
    }

    @Test
    public void roomLinkAsksForMissingPermissionsThenLoadsOrWarns() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String entry = web().getLastLoadedUrl();

        // The link counts as handled even though nothing loads until the permissions are answered.
        assertTrue(follow(ROOM));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4237, asked.requestCode);
        assertArrayEquals(MEDIA, asked.requestedPermissions);
        assertEquals(entry, web().getLastLoadedUrl());
        // Zero is PERMISSION_GRANTED for each of the three, so the waiting room loads.
        answer(0, 0, 0);
        assertEquals(ROOM, web().getLastLoadedUrl());

        follow("https://meetingroom.example/otherroom");
        // A single -1 (PERMISSION_DENIED), here for MODIFY_AUDIO_SETTINGS, keeps otherroom from
        // loading and brings up the pending-permissions dialog instead.
        answer(0, -1, 0);
        assertEquals(ROOM, web().getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_permissions_pending_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void heldPermissionsLoadRoomAtOnceAndGrantPageMedia() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Request request = new Request();
        webView().getWebChromeClient().onPermissionRequest(request);
        assertNull(request.granted);
        // Without the app's permissions, the whole request is denied, including camera and
        // microphone.
        assertTrue(request.denied);

        grantMedia();
        assertTrue(follow(ROOM));
        assertEquals(ROOM, web().getLastLoadedUrl());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        request = new Request();
        webView().getWebChromeClient().onPermissionRequest(request);
        // Only camera and microphone are granted; the protected media resource is dropped.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);

        assertTrue(follow("https://elsewhere.example/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());
        assertEquals(ROOM, web().getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenLeavesFromEntryPage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String entry = activity.getString(R.string.url_entry_point);
        grantMedia();
        commit();
        follow(ROOM);
        commit();
        // Finishing a room page keeps the history, so Back returns to the entry page.
        web().getWebViewClient().onPageFinished(webView(), ROOM);
        activity.onBackPressed();
        assertEquals(entry, webView().getUrl());
        assertFalse(activity.isFinishing());

        follow(ROOM);
        commit();
        web().pushEntryToHistory(entry);
        // Finishing the entry page clears the history, so the next Back finishes the activity.
        web().getWebViewClient().onPageFinished(webView(), entry);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private WebView webView() {
        return (WebView) activity.findViewById(R.id.mainWebView);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    /**
     * AppWebViewClient overrides the deprecated String overload, so the test calls that one.
     */
    @SuppressWarnings("deprecation")
    private boolean follow(String url) {
        return web().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    /** Plays the WebView's part: the page it was told to load enters its history. */
    private void commit() {
        web().pushEntryToHistory(web().getLastLoadedUrl());
    }

    /** Answers the permission request as the system does, through the activity result. */
    private void answer(int... results) {
        // The shadow records a permission request as an activity started for a result, and this
        // call takes it from the queue. Each answer therefore needs a new request before it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", MEDIA)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private void grantMedia() {
        shadowOf(activity.getApplication()).grantPermissions(MEDIA);
    }

    /** A page's request for the camera, the microphone and one other resource. */
    private static class Request extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse(ROOM); }
        @Override public String[] getResources() {
            // The third resource is one the client has to filter out.
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
