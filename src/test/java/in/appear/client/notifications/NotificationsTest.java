/*
 * Drives the app's push code under Robolectric against a local server process and reads what it
 * posts through the shadow notification manager. Tests register the push token of a logged-in
 * user, feed push intents to the notification handler service, run the services behind mute
 * actions, and move through the in-room activity. logIn signs up with a verification code that the
 * server process recorded. registrations counts the server's successful token PUTs in the log file
 * named by the replacement.log property. shown finds a posted notification by its title, and opens
 * returns the room its tap would open.
 */
package in.appear.client.notifications;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import in.appear.client.BaseService;
import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.Wait;
import in.appear.client.backend.http.ApiClient;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void sendsTheTokenOfALoggedInUserAndAgainAfterARefresh() throws Exception {
        logIn();
        // A logged-in room entry screen is expected to start the registration service; Robolectric
        // only records that start, so runStartedRegistration runs the service by hand.
        Robolectric.buildActivity(RoomEntryActivity.class).setup();
        runStartedRegistration();
        // The instance id keeps one token per sender and scope until it is deleted, so this is the
        // same token the service sent.
        String token = token();
        // The wait needs both the server's log line and the local flag that marks the token as
        // sent.
        Wait.until("the token on the server", () -> registrations(token) > 0 && UserDefaults.isGcmTokenSentToServer());
        // Once sent, the token is not sent again.
        long sent = registrations(token);
        // The service runs again after the flag is set; the 500 ms idle gives it time to act, and
        // an unchanged count shows that no second PUT was made.
        Robolectric.buildService(GcmRegistrationService.class).create().startCommand(0, 1);
        Wait.idle(500);
        assertEquals(sent, registrations(token));

        // After the delete, the next getToken makes a new token; starting the listener service
        // then announces a refresh, which must start registration again.
        InstanceID.getInstance(app).deleteToken(app.getString(R.string.gcm_sender_id), "GCM");
        Robolectric.buildService(AIInstanceIdListenerService.class).create().startCommand(0, 1);
        runStartedRegistration();
        String refreshed = token();
        Wait.until("the new token on the server", () -> registrations(refreshed) > 0);
    }

    @Test
    public void eachPushTypeShowsItsNotificationThatOpensTheRoom() {
        // The four known push types with valid parameters. A title is the room name with a leading
        // slash and in lower case, while the tap opens the bare name: "/Chat" gives the title
        // "/chat" and opens "chat".
        push("number_of_unread_messages", "{\"roomName\":\"/Chat\",\"numberOfUnreadMessages\":3}");
        push("new_client", "{\"roomName\":\"client\",\"displayName\":\"Ann\"}");
        push("new_follower", "{\"roomName\":\"follow\",\"displayName\":\"Cy\"}");
        push("knock", "{\"roomName\":\"door\",\"knockerName\":\"Bo\"}");
        Notification unread = shown("/chat", "3 unread messages", "chat");
        shown("/client", "Ann joined /client", "client");
        shown("/follow", "Cy is now following /follow", "follow");
        shown("/door", "Bo is knocking on /door", "door");
        // The light of the unread notification is on for 3600000 ms, which is one hour, and off
        // for 1000 ms.
        assertEquals(Notification.FLAG_SHOW_LIGHTS, unread.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(3600000, unread.ledOnMS);
        assertEquals(1000, unread.ledOffMS);
        // Mute actions need a stored user.
        assertNull(unread.actions);

        // An unknown type, a missing type, an empty knocker name and a negative count each post
        // nothing, so the count stays at the four above.
        push("party", "{\"roomName\":\"party\",\"displayName\":\"Di\"}");
        push(null, "{\"roomName\":\"none\",\"displayName\":\"Di\"}");
        push("knock", "{\"roomName\":\"door2\",\"knockerName\":\"\"}");
        push("number_of_unread_messages", "{\"roomName\":\"chat2\",\"numberOfUnreadMessages\":-1}");
        assertEquals(4, notifications.size());
    }

    @Test
    public void muteActionsMuteTheRoomOnTheServerAndDismissTheNotification() throws Exception {
        logIn();
        push("number_of_unread_messages", "{\"roomName\":\"hour\",\"numberOfUnreadMessages\":1}");
        push("number_of_unread_messages", "{\"roomName\":\"eight\",\"numberOfUnreadMessages\":1}");
        // actions[0] mutes for one hour and actions[1] for eight hours; mute runs the saved intent
        // of each action through MuteHandlerService.
        mute(shown("/hour", "1 unread message", "hour").actions[0], "Mute for 1 hour");
        mute(shown("/eight", "1 unread message", "eight").actions[1], "Mute for 8 hours");
        Wait.until("notifications dismissed", () -> notifications.size() == 0);
        // 3600000 ms is one hour and 28800000 ms is eight hours.
        assertMutedFor("hour", 3600000);
        assertMutedFor("eight", 28800000);
    }

    @Test
    public void inRoomNotificationFollowsTheRoomUntilLeftOrTaskRemoved() {
        // Camera and microphone are granted so that the in-room activity can be set up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<AppearInRoomActivity> first = enter(new Intent().putExtra("roomName", "first"));
        assertEquals("/first", opens(shown("In room first")));
        // A new intent for another room, sent to the running activity, makes it start a new
        // activity; the shadow hands back that started intent so it can be set up as well.
        first.newIntent(new Intent(app, AppearInRoomActivity.class).putExtra("roomName", "second"));
        AppearInRoomActivity second = enter(shadowOf(first.get()).getNextStartedActivity()).get();
        Notification inRoom = shown("In room second");
        assertTrue(shadowOf(inRoom).isOngoing());
        assertEquals("/second", opens(inRoom));
        // One notification is left, now for the second room, so it was replaced and not added to.
        assertEquals(1, notifications.size());

        // Pressing back to leave the room removes the notification, and so does a task removal
        // reported to BaseService.
        second.onBackPressed();
        assertEquals(0, notifications.size());
        enter(new Intent().putExtra("roomName", "third"));
        assertEquals(1, notifications.size());
        Robolectric.buildService(BaseService.class).create().get().onTaskRemoved(new Intent());
        assertEquals(0, notifications.size());
    }

    private static ActivityController<AppearInRoomActivity> enter(Intent intent) {
        return Robolectric.buildActivity(AppearInRoomActivity.class, intent).setup();
    }

    /** Signs a user up with new device credentials through the app's API clients, then logs in. */
    private void logIn() {
        // nanoTime makes the address unique for each call, so every test signs up a new user on
        // the same server.
        String email = "push" + System.nanoTime() + "@example.com";
        AtomicBoolean done = new AtomicBoolean();
        // Each step runs in the callback of the one before: store the device credentials, request
        // a code, create the user with the code the server process recorded, then log in; done is
        // set only at the very end.
        new ApiClient().getDeviceCredentials(json -> {
            UserDefaults.setDeviceCredentials(new Gson().fromJson(json.toString(), DeviceCredentials.class));
            AuthenticatedApiClient api = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
            api.requestVerificationCodeForContactPoint(email, "email", sent ->
                    api.createUser("Tester", "/push", "email", email, ServerProcess.lastCode(email), created ->
                            LoggedInUser.get().login(() -> done.set(true), null), null), null);
        }, null);
        Wait.until("log-in", done::get);
    }

    private void runStartedRegistration() {
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedService hands out recorded starts in order; starts for other services are
        // skipped, and polling goes on until the registration service shows up.
        Wait.until("registration started", () -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(GcmRegistrationService.class.getName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        // The service runs with the same intent it was started with.
        Robolectric.buildService(GcmRegistrationService.class, started.get()).create().startCommand(0, 1);
    }

    private String token() throws Exception {
        return InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null);
    }

    private static long registrations(String token) throws Exception {
        // Only exact matches count; for token "abc" that is the line "REST PUT
        // /user/contact-point/gcm/abc -> 200".
        return Files.readAllLines(new File(System.getProperty("replacement.log")).toPath()).stream()
                .filter(line -> line.equals("REST PUT /user/contact-point/gcm/" + token + " -> 200")).count();
    }

    private void push(String type, String parameters) {
        // A null type is put as a null extra, which stands for a push that has no type.
        Intent push = new Intent().putExtra("type", type).putExtra("parameters", parameters)
                .putExtra(GcmListenerService.EXTRA_FROM, app.getString(R.string.gcm_sender_id));
        Robolectric.buildService(NotificationHandlerService.class, push).create().startCommand(0, 1);
    }

    private Notification shown(String title, String text, String room) {
        Notification notification = shown(title);
        // String.valueOf turns a missing text into "null", so the check fails instead of throwing.
        assertEquals(text, String.valueOf(shadowOf(notification).getContentText()));
        assertEquals(room, opens(notification));
        return notification;
    }

    private Notification shown(String title) {
        // The first notification with a matching title wins; if none matches, an AssertionError
        // names the missing title.
        for (Notification notification : notifications.getAllNotifications()) {
            if (title.equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                return notification;
            }
        }
        throw new AssertionError("no notification titled " + title);
    }

    /** The room the notification opens when tapped. */
    private static String opens(Notification notification) {
        // The saved intent of contentIntent is what a tap would start.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppearInRoomActivity.class.getName(), tapped.getComponent().getClassName());
        return tapped.getStringExtra("roomName");
    }

    private static void mute(Notification.Action action, String title) {
        assertEquals(title, action.title.toString());
        PendingIntent intent = action.actionIntent;
        // Mute actions must start a service, so the shadow's saved intent can be run through
        // MuteHandlerService directly.
        assertTrue(shadowOf(intent).isServiceIntent());
        Robolectric.buildService(MuteHandlerService.class, shadowOf(intent).getSavedIntent()).create().startCommand(0, 1);
    }

    private static void assertMutedFor(String room, long millis) {
        AtomicReference<JSONObject> state = new AtomicReference<>();
        // The mute state is read with the stored credentials of the logged-in user.
        new AuthenticatedApiClient(UserDefaults.getDeviceCredentials())
                .getMuteStateForRoomName(new RoomName(room), state::set, null);
        Wait.until("mute state", () -> state.get() != null);
        // mutedUntil is parsed as an ISO-8601 instant, and left is the number of milliseconds that
        // remain.
        long left = Instant.parse(state.get().optString("mutedUntil")).toEpochMilli() - System.currentTimeMillis();
        // One minute is allowed for the time the test has taken: for one hour, left must be above
        // 3540000 and at most 3600000.
        assertTrue(room + " muted for " + left, left <= millis && left > millis - 60000);
    }
}
