/*
 * Drives the login screen end to end against the server process. Each successful login first
 * creates a user owning a fresh room through the sign-up screens. It then opens login from room
 * entry on a new anonymous device, asks for a code by phone, e-mail or owned room, and types the
 * code that ServerProcess.lastCode reports. Finally it checks that room entry returns logged in
 * and owning the room. Rooms, e-mails and numbers carry System.nanoTime() suffixes so users from
 * other tests or runs do not collide.
 */
package in.appear.client.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.Wait;
import in.appear.client.ui.registration.SignUpActivity;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static org.junit.Assert.assertEquals;
import static in.appear.client.Forms.awaitError;
import static in.appear.client.Forms.click;
import static in.appear.client.Forms.type;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        FreshApp.reset();
    }

    @Test
    public void logsInByPhoneWithTheHintedCountryCode() {
        String room = "phone room " + System.nanoTime();
        // Makes a nine-digit, zero-padded number from the clock: a remainder of 12345 becomes
        // 1000012345, and dropping its leading 1 gives 000012345.
        String number = String.valueOf(System.nanoTime() % 1000000000L + 1000000000L).substring(1);
        signUp(room, number);
        ActivityController<? extends Activity> screen = open(R.id.btn_login, LoginActivity.class);
        type(screen.get(), R.id.login__phone_number_input, number);
        click(screen.get(), R.id.login__next_btn, R.id.verify_code_input);
        // Turning the device keeps the code step.
        screen.recreate();
        // Recreation replaces the activity, so the one to type into is fetched again from the
        // controller.
        Activity login = screen.get();
        // Only the bare number was typed, but the code is filed under the number with the hinted
        // "+1" in front.
        verify(login, ServerProcess.lastCode("+1" + number));
        assertBackLoggedInOwning(login, room);
    }

    @Test
    public void logsInByEmailAfterRefusingAnEmptyAndAWrongCode() {
        String room = "email room " + System.nanoTime();
        String email = "eve" + System.nanoTime() + "@example.com";
        signUp(room, email);
        Activity login = open(R.id.btn_login, LoginActivity.class).get();
        type(login, R.id.login__email_input, email);
        click(login, R.id.login__next_btn, R.id.verify_code_input);
        // Verifying with nothing typed must keep the code step and show the empty-code error; 0 is
        // passed because no new view is awaited.
        click(login, R.id.verify_code_verify_btn, 0);
        awaitError(login, R.id.verify_code_input, R.string.error__code_field_is_empty);
        type(login, R.id.verify_code_input, "wrong");
        click(login, R.id.verify_code_verify_btn, 0);
        awaitError(login, R.id.verify_code_input, R.string.error__verify_code_invalid_parameters);
        verify(login, ServerProcess.lastCode(email));
        assertBackLoggedInOwning(login, room);
    }

    @Test
    public void logsInByARoomTheUserOwns() {
        String room = "owned room " + System.nanoTime();
        signUp(room, "fay" + System.nanoTime() + "@example.com");
        Activity login = open(R.id.btn_login, LoginActivity.class).get();
        click(login, R.id.login__switch_to_alternative_login_flow, 0);
        type(login, R.id.login__room_input, room);
        click(login, R.id.login__next_btn, R.id.verify_code_input);
        // A room login files its code under the room path with spaces turned into plus signs, so
        // "owned room 42" is looked up as "/owned+room+42".
        verify(login, ServerProcess.lastCode("/" + room.replace(' ', '+')));
        assertBackLoggedInOwning(login, room);
    }

    @Test
    public void reportsAnUnknownUserUntilTheServerThrottles() {
        Activity login = open(R.id.btn_login, LoginActivity.class).get();
        type(login, R.id.login__email_input, "nobody" + System.nanoTime() + "@example.com");
        // Five requests in a row each report the unknown user; the sixth, below, must get the
        // throttling error instead.
        for (int attempt = 0; attempt < 5; attempt++) {
            click(login, R.id.login__next_btn, 0);
            awaitError(login, R.id.login__email_input, R.string.error__user_not_found);
        }
        click(login, R.id.login__next_btn, 0);
        awaitError(login, R.id.login__email_input, R.string.error__server_is_throttling);
    }

    /** Makes a user owning the room through the sign-up screens, by e-mail or (digits) by phone. */
    private static void signUp(String room, String contact) {
        // Any contact holding an @ is treated as an e-mail; anything else is typed as a phone
        // number, whose code is filed under "+1" and the number.
        boolean byEmail = contact.contains("@");
        Activity signUp = open(R.id.btn_sign_up, SignUpActivity.class).get();
        type(signUp, R.id.signup__display_name_input, "Ann");
        type(signUp, R.id.signup__room_input, room);
        // The phone field comes first after the name and room step, so e-mail sign-up switches to
        // the e-mail field before typing.
        click(signUp, R.id.signup__next_btn, R.id.signup__phone_number_input);
        if (byEmail) {
            click(signUp, R.id.signup_switch_to_email, R.id.signup__email_input);
        }
        type(signUp, byEmail ? R.id.signup__email_input : R.id.signup__phone_number_input, contact);
        click(signUp, R.id.signup__next_btn, R.id.signup__verification_code_input);
        type(signUp, R.id.signup__verification_code_input, ServerProcess.lastCode(byEmail ? contact : "+1" + contact));
        click(signUp, R.id.signup__verify_btn, R.id.signup__go_to_room_btn);
    }

    /** On a new anonymous device: room entry, one of its buttons, and the screen it starts. */
    private static ActivityController<? extends Activity> open(int button, Class<? extends Activity> screen) {
        // Dropping all stored defaults before every open keeps one sign-up or login from carrying
        // over into the next screen.
        UserDefaults.dropAllUserDefaults();
        RoomEntryActivity entry = Robolectric.buildActivity(RoomEntryActivity.class).setup().get();
        View anonymous = entry.findViewById(R.id.room_entry__anon_user_buttons);
        // The click waits until room entry has made its anonymous buttons visible.
        Wait.until("the anonymous buttons", () -> anonymous.getVisibility() == View.VISIBLE);
        click(entry, button, 0);
        // The intent that room entry started is replayed to build the chosen screen, as the button
        // launched it.
        return Robolectric.buildActivity(screen, shadowOf(entry).getNextStartedActivity()).setup();
    }

    private static void verify(Activity login, String code) {
        type(login, R.id.verify_code_input, code);
        click(login, R.id.verify_code_verify_btn, 0);
        // Peek leaves the started intent in place, so assertBackLoggedInOwning can still take it
        // with getNextStartedActivity.
        Wait.until("room entry", () -> shadowOf(login).peekNextStartedActivity() != null);
    }

    private static void assertBackLoggedInOwning(Activity login, String room) {
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(RoomEntryActivity.class.getName(), back.getComponent().getClassName());
        // Room entry is rebuilt from the intent that login started, so the snackbar and visibility
        // checks below apply to the returning screen.
        RoomEntryActivity entry = Robolectric.buildActivity(RoomEntryActivity.class, back).setup().get();
        String message = login.getString(R.string.login_successful);
        Wait.until(message, () -> entry.findViewById(R.id.snackbar_text) != null
                && message.equals(((TextView) entry.findViewById(R.id.snackbar_text)).getText().toString()));
        // Ownership is polled rather than asserted once, since it may only become true after the
        // screen has settled.
        Wait.until("the room in your rooms", () -> LoggedInUser.get().userIsOwnerOf(new RoomName(room)));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.profile_button).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.room_entry__anon_user_buttons).getVisibility());
    }
}
