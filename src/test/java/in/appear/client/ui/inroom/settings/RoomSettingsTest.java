/*
 * Tests of the room settings drawer against a running server: muting notifications, listing
 * members with avatars, removing or unblocking with a delay that can be undone, and reloading
 * after another device's changes. open prepares everything each test needs. It registers the app's
 * device as the owner Mona, claims a fresh room, loads Mona's room roles, opens the activity and
 * its settings drawer, and then has each named member join, get invited and accept. Server state
 * is read through the owner's API client (names, mutedUntil) or by counting lines in the server's
 * request log (requests, deletes). Delays are driven by moving the main looper's clock with clock.
 */
package in.appear.client.ui.inroom.settings;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.RoomPeer;
import in.appear.client.Wait;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.backend.http.ApiClient;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.FollowersUpdatedEvent;
import in.appear.client.model.ListableRoom;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each member's peer is kept so that leave can disconnect them all.
     */
    private final List<RoomPeer> peers = new ArrayList<>();
    /**
     * User ids by display name, filled in by signUp and used to target API calls at a member.
     */
    private final Map<String, String> userIds = new HashMap<>();
    private String room;
    private RoomName name;
    private AuthenticatedApiClient api; // the app's device: the owner's
    private ActivityController<AppearInRoomActivity> controller;
    private AppearInRoomActivity activity;
    /**
     * The settings member list, bound in open after the drawer has opened.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        FreshApp.reset();
        ShadowToast.reset();
    }

    @After
    public void leave() throws Exception {
        FreshApp.leave(activity, peers);
    }

    @Test
    public void mutesForAnHourEightHoursOrUntilTurnedBackOnThenUnmutes() throws Exception {
        open();
        TextView state = (TextView) activity.findViewById(R.id.room_settings__notifications_subtext);
        String on = activity.getString(R.string.room_settings__notifications_enabled);
        Wait.until("not muted", () -> on.equals(state.getText().toString()));
        // The values line up with the dialog's items: index 0 mutes for 1 hour, 1 for 8 hours, and
        // 0 hours stands for muted until turned back on.
        long[] hours = {1, 8, 0};
        for (int choice = 0; choice < 3; choice++) {
            click(R.id.room_settings__notifications_container);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
            Wait.until("muted text", () -> !on.equals(state.getText().toString()));
            Instant until = Instant.parse(mutedUntil());
            // The expected text shows the server's mute end as local hours and minutes.
            String time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(until);
            assertEquals(hours[choice] == 0 ? activity.getString(R.string.room_settings__notifications_muted_forever)
                    : String.format(activity.getString(R.string.room_settings__muted_until), time), state.getText().toString());
            // Muting forever is stored as a time after the year 3001. Otherwise the end must be
            // within one minute of the chosen length, for example 8 hours gives 480 ± 1 minutes
            // from now.
            assertTrue(until.toString(), hours[choice] == 0 ? until.isAfter(Instant.parse("3001-01-01T00:00:00Z"))
                    : Math.abs(Duration.between(Instant.now(), until).toMinutes() - hours[choice] * 60) <= 1);

            click(R.id.room_settings__notifications_container);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Wait.until("unmuted text", () -> on.equals(state.getText().toString()));
            // Once unmuted, the server's mute state has no mutedUntil at all.
            assertEquals(null, mutedUntil());
        }
    }

    @Test
    public void listsMembersByNameWithAvatarsAndRemovesOneUnlessUndone() throws Exception {
        open("Zoe", "Abe");
        // Rows are sorted by name, with the owner Mona among them.
        Wait.until("members", () -> rows().equals("Abe Mona Zoe"));
        for (int position = 1; position <= 3; position++) {
            ImageView avatar = (ImageView) row(position).findViewById(R.id.room_settings__user_list__user_layout__avatar);
            Wait.until("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable); // not the vector placeholder
        }
        // The owner's own row, Mona at position 2, offers no menu.
        assertEquals(View.GONE, row(2).findViewById(R.id.room_settings__user_list__user_layout__menu_btn).getVisibility());

        choose(1, "Remove membership");
        assertEquals("Abe(undo) Mona Zoe", rows());
        // Undoing after 4 s, still inside the delay, restores Abe without any request.
        clock(4000);
        row(1).findViewById(R.id.room_settings__user_list__user_layout__undo_btn).performClick();
        clock(0);
        assertEquals("Abe Mona Zoe", rows());

        choose(3, "Remove membership");
        // At 4.9 s Zoe is still pending and no DELETE has gone out. At 5.1 s she is gone after
        // exactly one DELETE, so the delay ends between those two times.
        clock(4900);
        assertEquals("Abe Mona Zoe(undo)", rows());
        assertEquals(0, deletes("roles"));
        clock(200);
        Wait.until("removed", () -> rows().equals("Abe Mona") && deletes("roles") == 1);
        // A further 6 s brings no second DELETE, so the timer fires only once.
        clock(6000);
        Wait.idle(300);
        assertEquals(1, deletes("roles"));
        assertEquals("Abe Mona", rows());
        assertEquals("[Abe, Mona]", names("roles"));
    }

    @Test
    public void blocksAMemberFromItsMenuAndUnblocksFromTheBlockedList() throws Exception {
        open("Abe", "Zoe");
        Wait.until("members", () -> rows().equals("Abe Mona Zoe"));
        choose(1, "Block");
        // After a block, the row moves under the blocked header, shown as "|", and the member
        // leaves the server's roles.
        Wait.until("blocked", () -> rows().equals("Mona Zoe | Abe"));
        assertEquals("[Abe]", names("blocks"));
        assertEquals("[Mona, Zoe]", names("roles"));

        // The list is now Mona, Zoe, header, Abe, so position 2 is Zoe.
        choose(2, "Block");
        Wait.until("both blocked", () -> rows().equals("Mona | Abe Zoe"));

        // Marking Zoe rebinds Abe's pending row, giving it a second timer: each is unblocked once.
        choose(3, "Unblock");
        // Abe is marked at 0 s and Zoe at 1 s. Abe goes at 5.1 s and Zoe at 6.1 s, each with one
        // DELETE.
        clock(1000);
        choose(4, "Unblock");
        assertEquals("Mona | Abe(undo) Zoe(undo)", rows());
        clock(4100);
        Wait.until("Abe unblocked", () -> !rows().contains("Abe") && deletes("blocks") == 1);
        clock(1000);
        Wait.until("unblocked", () -> rows().equals("Mona") && deletes("blocks") == 2);
        clock(6000);
        Wait.idle(300);
        assertEquals(2, deletes("blocks"));
        assertEquals("[]", names("blocks"));
    }

    /** Marking Zoe rebinds Abe's pending row, giving it a second timer: each is removed once. */
    @Test
    public void removesTwoMembersMarkedTogetherOnceEach() throws Exception {
        open("Abe", "Zoe");
        Wait.until("members", () -> rows().equals("Abe Mona Zoe"));
        choose(1, "Remove membership");
        // Abe is marked at 0 s and Zoe at 1 s, so at 5.1 s only Abe's delay has passed, and one
        // more second removes Zoe.
        clock(1000);
        choose(3, "Remove membership");
        assertEquals("Abe(undo) Mona Zoe(undo)", rows());
        clock(4100);
        Wait.until("Abe removed", () -> !rows().contains("Abe") && deletes("roles") == 1);
        clock(1000);
        Wait.until("Zoe removed", () -> rows().equals("Mona") && deletes("roles") == 2);
        clock(6000);
        Wait.idle(300);
        assertEquals(2, deletes("roles"));
        assertEquals("Mona", rows());
        assertEquals("[Mona]", names("roles"));
    }

    @Test
    public void reloadsOnAnotherDevicesChangesAndTellsWhyARemoveOrUnblockFailed() throws Exception {
        open("Abe", "Zoe"); // the other device's requests: through api, as the server cannot tell them apart
        Wait.until("members", () -> rows().equals("Abe Mona Zoe"));
        choose(3, "Remove membership");
        // While Zoe's removal is pending, the other device removes her. The app's
        // followers_updated reload drops her row.
        call((ok, err) -> api.removeMembershipFromRoomForUser(name, userIds.get("Zoe"), ok, err));
        Wait.until("followers_updated", () -> rows().equals("Abe Mona"));
        // When the app's own delayed removal then fails, a toast gives the reason and the list
        // stays as the server has it.
        clock(5000);
        toast(R.string.room_settings__error_could_not_remove_member);
        assertEquals("Abe Mona", rows());

        // The other device blocks Abe; a block_added reload moves him under the blocked header
        // before the app marks him for unblocking.
        call((ok, err) -> api.blockUserInRoom(name, userIds.get("Abe"), null, ok, err));
        Wait.until("block_added", () -> rows().equals("Mona | Abe"));
        choose(3, "Unblock");
        // The block id comes from the server's blocked list, where Abe is the only entry.
        String blockId = call((ok, err) -> api.getBlockedForRoom(name, ok, err)).getJSONArray("blocks").getJSONObject(0).getString("blockId");
        call((ok, err) -> api.unblockUserForRoom(name, blockId, ok, err));
        Wait.until("block_removed", () -> rows().equals("Mona"));
        clock(5000);
        toast(R.string.room_settings__error_could_not_unblock_user);
        assertEquals("Mona", rows());

        // Once the screen is gone, its drawer no longer reloads on the bus's updates.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        controller.pause().stop().destroy();
        long loads = requests("GET", "roles");
        EventBus.get().post(new FollowersUpdatedEvent());
        Wait.idle(300);
        // No new GET of roles after the posted event shows that the destroyed screen no longer
        // listens to the bus.
        assertEquals(loads, requests("GET", "roles"));
    }

    /**
     * The app's device signs up as Mona, claims a new room and opens it with the roles the entry screen
     * fetches; the settings item opens the drawer. Then each member comes in and takes Mona's invite.
     */
    private void open(String... members) throws Exception {
        // The nanosecond suffix gives each test a room no earlier test used.
        room = "settings" + System.nanoTime();
        name = new RoomName(room);
        // Credentials are fetched with the unauthenticated client and stored as the app's own, so
        // the app acts as the owner's device.
        UserDefaults.setDeviceCredentials(credentials(call((ok, err) -> new ApiClient().getDeviceCredentials(ok, err))));
        api = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
        signUp(api, "Mona");
        call((ok, err) -> api.claimRoom(name, ok, err));
        // These are the roles the entry screen would have put on the logged-in user before the
        // room opens.
        JSONArray roles = call((ok, err) -> api.getRoomRolesForLoggedInUser(ok, err)).getJSONArray("roles");
        LoggedInUser.get().setRoomRoles(new Gson().fromJson(roles.toString(), new TypeToken<List<ListableRoom>>() {}.getType()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(AppearInRoomActivity.class, new Intent().putExtra("roomName", room)).setup();
        activity = controller.get();
        // The settings item shows only once the app knows Mona's role in the room.
        Wait.until("settings item", () -> shadowOf(activity).getOptionsMenu().findItem(R.id.room_activity__action_room_settings).isVisible()
                && activity.findViewById(R.id.room_settings__members_list) != null);
        shadowOf(activity).clickMenuItem(R.id.room_activity__action_room_settings);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.room__drawer_layout);
        Wait.until("drawer", () -> {
            drawer.computeScroll(); // as each drawn frame does; robolectric draws none
            return drawer.isDrawerOpen(GravityCompat.END);
        });
        list = (RecyclerView) activity.findViewById(R.id.room_settings__members_list);
        for (String member : members) {
            RoomPeer peer = new RoomPeer();
            peers.add(peer);
            AuthenticatedApiClient its = new AuthenticatedApiClient(
                    credentials(peer.received("device_identified").get(0).getJSONObject("deviceCredentials")));
            signUp(its, member);
            peer.join(room);
            // The peer holding the app's stream shows the two clients are connected before the
            // invite.
            Wait.until("peer connected", () -> peer.remoteStreams.containsKey(UserDefaults.getSelfId()));
            AppearInBackend.getSignallingServerConnection().inviteClientAsMember(peer.id);
            // The invite key from the app's member_invite lets the member's own client accept
            // membership.
            JSONObject key = peer.waitFor("member_invite").getJSONObject("inviteMemberKey");
            call((ok, err) -> its.acceptMembership(name, userIds.get(member), key, ok, err));
            // The peer leaves once it has joined, so only the app stays in the room and the list
            // shows members rather than clients.
            peer.leave();
        }
    }

    private static DeviceCredentials credentials(JSONObject json) {
        return new Gson().fromJson(json.toString(), DeviceCredentials.class);
    }

    private void signUp(AuthenticatedApiClient client, String user) throws Exception {
        // The nanosecond suffix keeps each email unique across tests.
        String email = user.toLowerCase() + System.nanoTime() + "@example.com";
        call((ok, err) -> client.requestVerificationCodeForContactPoint(email, "email", ok, err));
        userIds.put(user, call((ok, err) -> client.createUser(user, "/" + room, "email", email,
                ServerProcess.lastCode(email), ok, err)).getString("userId"));
    }

    /** Sends a request through the app's client; returns its answer, which must be a success. */
    private static JSONObject call(BiConsumer<Response.Listener<JSONObject>, Response.ErrorListener> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Both listeners store into the same reference, so success and failure each end the wait.
        request.accept(answer::set, answer::set);
        Wait.until("answer", () -> answer.get() != null);
        // An error answer is not a JSONObject, and it becomes the assertion's message.
        if (!(answer.get() instanceof JSONObject)) {
            throw new AssertionError(answer.get());
        }
        return (JSONObject) answer.get();
    }

    private String mutedUntil() {
        // Without a mutedUntil field this returns null, which marks the room as not muted.
        return call((ok, err) -> api.getMuteStateForRoomName(name, ok, err)).optString("mutedUntil", null);
    }

    /** The names in the server's roles or blocks of the room, sorted. */
    private String names(String kind) throws Exception {
        JSONArray entries = call((ok, err) -> {
            if (kind.equals("roles")) {
                api.getRolesForRoom(name, ok, err);
            } else {
                api.getBlockedForRoom(name, ok, err);
            }
        }).getJSONArray(kind);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            names.add(entries.getJSONObject(i).getJSONObject("user").getString("displayName"));
        }
        // Natural order makes the result independent of the server's order.
        names.sort(null);
        return names.toString();
    }

    /** The rows after the members header: names, "(undo)" while pending, "|" for the blocked header. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        // Position 0, the members header, is skipped. A position with no bound view shows as "?".
        for (int position = 1; position < list.getAdapter().getItemCount(); position++) {
            View row = row(position);
            if (row == null) {
                rows.append(" ?");
            } else if (row.findViewById(R.id.room_settings__user_list__blocked_header).isShown()) {
                rows.append(" |");
            } else {
                rows.append(' ').append(((TextView) row.findViewById(R.id.room_settings__user_list__user_layout__display_name)).getText())
                        .append(row.findViewById(R.id.room_settings__user_list__user_layout__undo_btn).isShown() ? "(undo)" : "");
            }
        }
        // Each entry adds a leading space, and trimming removes the first one.
        return rows.toString().trim();
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Picks an item of the row's menu. */
    private void choose(int position, String item) {
        clock(0); // butterknife's debouncing listener takes clicks again once the looper has run
        row(position).findViewById(R.id.room_settings__user_list__user_layout__menu_btn).performClick();
        // The row's menu opens as a popup whose content is a ListView of menu items, matched by
        // title.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, 0);
                // Running the looper lets the chosen action take effect before the caller checks
                // rows.
                clock(0);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the menu");
    }

    private void toast(int text) {
        Wait.until("toast", () -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void click(int id) {
        // Clicks only register once the looper has run, and the second run applies the click's
        // effects.
        clock(0);
        activity.findViewById(id).performClick();
        clock(0);
    }

    /** Moves the main looper's clock on, running what falls due. */
    private static void clock(long millis) {
        // Delayed work, such as the undo timers, runs only when the clock passes its due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The server's DELETE requests for this room's roles or blocks. */
    private long deletes(String kind) throws Exception {
        // The trailing slash counts only deletes of single entries under roles or blocks.
        return requests("DELETE", kind + "/");
    }

    /** The server's requests of that method for this room's roles or blocks. */
    private long requests(String method, String kind) throws Exception {
        // Each line of the server's log file, named by the replacement.log property, is matched by
        // a prefix of the form "REST <method> /room/<room>/<kind>".
        return Files.readAllLines(Paths.get(System.getProperty("replacement.log"))).stream()
                .filter(line -> line.startsWith("REST " + method + " /room/" + room + "/" + kind)).count();
    }
}
