/*
 * Exercises the room entry screen against a server process started once for the class, with stored
 * defaults and the cached logged-in user cleared before each test. Tests cover device credentials
 * and the random room hint, typed rooms and how they are remembered, room background images, and
 * the logged-in layout with profile, room list sheet and logout. Others cover the FAQ fallback,
 * forged credentials and an unreachable server. Helpers open the screen and wait for credentials
 * and a hint, start a room and read its name from the started intent, and sign a user up directly
 * through the API client with this device's credentials.
 */
package in.appear.client.ui.roomentry;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import in.appear.client.R;
import in.appear.client.Wait;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.roomentry.faq.FaqFallbackActivity;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.Constants;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomEntryActivityTest {
    /**
     * Kept so tests can pause, resume or destroy the current screen; after logout, activity is set
     * to a restarted screen built without it.
     */
    private ActivityController<RoomEntryActivity> controller;
    private RoomEntryActivity activity;

    @BeforeClass
    public static void startServer() {
        ServerProcess.start();
    }

    @Before
    public void forgetEverything() {
        UserDefaults.dropAllUserDefaults();
        // LoggedInUser holds a static instance; clearing it by reflection stops one test's
        // logged-in state from reaching the next.
        ReflectionHelpers.setStaticField(LoggedInUser.class, "instance", null);
    }

    @Test
    public void getsCredentialsOnceAndTheRandomNameOnEachResume() {
        open();
        DeviceCredentials credentials = UserDefaults.getDeviceCredentials();
        Wait.until("anonymous buttons", () -> visible(R.id.room_entry__anon_user_buttons));
        String hint = input().getHint().toString();

        // A pause and resume must fetch a new random hint, so the wait ends only when the hint
        // differs from the one read before.
        controller.pause();
        controller.resume();
        Wait.until("a new hint", () -> !hint.equals(String.valueOf(input().getHint())));
        controller.pause().stop().destroy();

        // A second screen must reuse the stored credentials unchanged, and Start with nothing
        // typed opens the hinted room: a hint "abc" opens "/abc".
        open();
        assertEquals(credentials.toJsonString(), UserDefaults.getDeviceCredentials().toJsonString());
        assertEquals(roomOpened(R.id.btn_start), "/" + input().getHint());
    }

    @Test
    public void joinsTypedRoomsAndRemembersThem() {
        open();
        // With no hint and no text, Start has no room, so it shows the invalid-name error and
        // starts nothing.
        input().setHint(null);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(activity.getString(R.string.error__invalid_room_name), input().getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        input().setText("first room");
        assertEquals("/first room", roomOpened(R.id.btn_start));
        input().setText("second");
        // The keyboard's Go action starts the typed room just as Start does.
        input().onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("/second", opened());
        controller.pause().stop().destroy();

        open();
        // A new screen puts the last room joined back in the field, while the stored list keeps
        // both rooms in the order they were joined.
        assertEquals("second", input().getText().toString());
        assertEquals(java.util.Arrays.asList("first room", "second"), UserDefaults.getUserInputtedRooms());
    }

    @Test
    public void typedRoomShowsItsBackgroundImage() {
        open();
        String room = "bg" + System.nanoTime();
        signUp(room);
        // The drawable is compared by identity: the room's image swaps in another object, and an
        // unknown room must bring back this very one.
        Drawable original = background().getDrawable();

        input().setText(room);
        Wait.until("the room's image", () -> background().getDrawable() != original);
        input().setText("unknown" + System.nanoTime());
        Wait.until("the original image", () -> background().getDrawable() == original);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void loggedInUserSeesProfileAndRoomsThenLogsOut() {
        open();
        String room = "mine" + System.nanoTime();
        signUp(room);
        // Back from the room: the screen resumes logged in, its anonymous buttons still set visible.
        controller.pause().resume();
        Wait.until("profile button", () -> visible(R.id.profile_button));
        startsTheTypedRoomAboveTheCollapsedSheet();
        controller.pause().stop().destroy();

        open();
        Wait.until("profile button", () -> visible(R.id.profile_button));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.room_list_view__list);
        // The one room signed up above must appear in the list.
        Wait.until("your rooms", () -> list.getAdapter().getItemCount() == 1);
        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.room_entry__room_list_container));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        startsTheTypedRoomAboveTheCollapsedSheet();
        activity.findViewById(R.id.room_list_sheet_view__title).performClick();
        Wait.until("expanded sheet", () -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        // Back on an expanded sheet collapses it instead of finishing the screen.
        activity.onBackPressed();
        Wait.until("collapsed sheet", () -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertTrue(!activity.isFinishing());

        // Measured and laid out by hand, so the list has a child at position 0 to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        assertEquals("/" + room, opened());

        activity.findViewById(R.id.profile_button).performClick();
        // A short idle before the profile dialog is looked up by its tag.
        Wait.idle(100);
        DialogFragment profile = (DialogFragment) activity.getFragmentManager().findFragmentByTag("User Profile Dialog");
        View dialog = profile.getDialog().getWindow().getDecorView();
        assertEquals("Tester", ((android.widget.TextView) dialog.findViewById(R.id.display_name)).getText().toString());
        dialog.findViewById(R.id.log_out_button).performClick();
        // Logging out finishes this screen and starts a fresh one carrying the logout message,
        // with the user's data cleared.
        Wait.until("the restarted screen", activity::isFinishing);
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.logout_successful), restarted.getStringExtra("message"));
        assertNull(LoggedInUser.get().getUserData());
        activity = Robolectric.buildActivity(RoomEntryActivity.class, restarted).setup().get();
        Wait.until("anonymous buttons", () -> visible(R.id.room_entry__anon_user_buttons));
        assertEquals(View.GONE, activity.findViewById(R.id.profile_button).getVisibility());
    }

    @Test
    public void faqOpensInTheFallbackActivity() {
        open();
        activity.findViewById(R.id.room_entry__faq_button).performClick();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaqFallbackActivity.class.getName(), faq.getComponent().getClassName());
        FaqFallbackActivity fallback = Robolectric.buildActivity(FaqFallbackActivity.class, faq).setup().get();
        WebView webView = (WebView) fallback.findViewById(R.id.faq_fallback__webview);
        assertEquals(Constants.BACKEND_HOST + "/information/faq/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void wrongCredentialsAreRefusedAndTheAppStaysAnonymous() {
        open();
        DeviceCredentials real = UserDefaults.getDeviceCredentials();
        // Only the hmac value in the credentials' JSON is replaced, so the rest of the identity
        // stays as issued while its authentication code does not match.
        String forged = real.toJsonString().replaceAll("\"hmac\":\"[^\"]*\"", "\"hmac\":\"forged\"");
        controller.pause().stop().destroy();
        UserDefaults.setDeviceCredentials(new com.google.gson.Gson().fromJson(forged, DeviceCredentials.class));

        // Null means no answer has come yet; the error callback stores the HTTP status here.
        AtomicReference<Integer> status = new AtomicReference<>();
        // The forged credentials are sent directly, so the test can read the status the server
        // answers with.
        new AuthenticatedApiClient(UserDefaults.getDeviceCredentials()).getUserData(null,
                error -> status.set(error.networkResponse.statusCode));
        open();
        Wait.until("the refusal", () -> status.get() != null);
        assertEquals(401, (int) status.get());
        Wait.until("anonymous buttons", () -> visible(R.id.room_entry__anon_user_buttons));
        assertEquals(View.GONE, activity.findViewById(R.id.profile_button).getVisibility());
    }

    @Test
    public void failedRequestsLeaveTheScreenUsable() {
        // While the server is paused, requests from open() go unanswered; resume sits in finally
        // so a failing wait cannot leave the shared server paused for later tests.
        ServerProcess.pause();
        try {
            open();
            // Volley gives up after its timeout and one retry.
            Wait.idle(8000);
        } finally {
            ServerProcess.resume();
        }
        // No hint ever arrived, yet a typed room must still start.
        assertNull(input().getHint());
        input().setText("offline");
        assertEquals("/offline", roomOpened(R.id.btn_start));
    }

    /** The collapsed sheet shows its title and leaves the field and Start free; no anonymous button shows above it. */
    private void startsTheTypedRoomAboveTheCollapsedSheet() {
        View sheet = activity.findViewById(R.id.room_entry__room_list_container);
        View start = activity.findViewById(R.id.btn_start);
        View title = activity.findViewById(R.id.room_list_sheet_view__title);
        // A collapsed sheet's top sits exactly its peek height above the parent's bottom: a parent
        // 1000 high with peek 200 puts the top at 800.
        int height = ((View) sheet.getParent()).getHeight();
        Wait.until("sheet at its peek height", () -> sheet.getTop() == height - BottomSheetBehavior.from(sheet).getPeekHeight());
        // Positions are compared in window coordinates, since the sheet, button and title sit in
        // different parents.
        assertTrue(top(sheet) >= top(start) + start.getHeight());
        assertTrue(top(title) + title.getHeight() <= top(sheet.getParent()) + height);
        // The anonymous buttons may be hidden; if shown, they must start at or below the sheet's
        // top.
        assertTrue(!visible(R.id.room_entry__anon_user_buttons) || top(activity.findViewById(R.id.room_entry__anon_user_buttons)) >= top(sheet));
        input().setText("typed");
        assertEquals("/typed", roomOpened(R.id.btn_start));
    }

    /**
     * Takes Object so a getParent() result can be passed without a cast; returns the y coordinate
     * in the window.
     */
    private static int top(Object view) {
        int[] location = new int[2];
        ((View) view).getLocationInWindow(location);
        return location[1];
    }

    /** Signs a user up through the app's API client with this device, owning the given room. */
    private void signUp(String room) {
        // The API client needs the device credentials that the screen fetches when it starts.
        Wait.until("credentials", () -> UserDefaults.getDeviceCredentials() != null);
        AuthenticatedApiClient api = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
        // The address comes from the room, so each room gets its own e-mail and
        // ServerProcess.lastCode can find its code.
        String email = room + "@example.com";
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // Each request starts from the previous one's success callback: code request, user
        // creation with that code, then room claim. Error callbacks are null, so done turns true
        // only when the claim succeeds.
        api.requestVerificationCodeForContactPoint(email, "email", sent ->
                api.createUser("Tester", "/" + room, "email", email, ServerProcess.lastCode(email), created ->
                        api.claimRoom(new RoomName(room), claimed -> done.set(true), null), null), null);
        Wait.until("sign-up", done::get);
    }

    private void open() {
        controller = Robolectric.buildActivity(RoomEntryActivity.class).setup();
        activity = controller.get();
        // Waits for both credentials and a hint, or ends at once when the server is paused and
        // neither can come.
        Wait.until("credentials and hint", () -> UserDefaults.getDeviceCredentials() != null && input().getHint() != null
                || ServerProcess.isPaused());
    }

    private String roomOpened(int button) {
        activity.findViewById(button).performClick();
        return opened();
    }

    private String opened() {
        // getNextStartedActivity takes the intent off the list, so each call checks a new start;
        // null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(AppearInRoomActivity.class.getName(), intent.getComponent().getClassName());
        // The room name travels in the "roomName" extra with a leading slash, as the assertions
        // above expect.
        return intent.getStringExtra("roomName");
    }

    private AutoCompleteTextView input() {
        return (AutoCompleteTextView) activity.findViewById(R.id.room_input);
    }

    private ImageView background() {
        return (ImageView) activity.findViewById(R.id.bg_image);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
