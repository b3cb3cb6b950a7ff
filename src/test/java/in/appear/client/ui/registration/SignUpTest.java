/*
 * Drives sign-up end to end against a server process started once for the class. A user enters a
 * display name and room, picks phone or e-mail, types the code that ServerProcess.lastCode
 * reports, and reaches the claimed room. Each test then opens sign-up again as a new anonymous
 * device. That second pass checks that a reused room, e-mail or phone number is refused, and that
 * empty fields and wrong codes show their errors without moving on. Rooms, e-mails and numbers
 * carry System.nanoTime() suffixes so repeated runs against the same server stay distinct.
 */
package in.appear.client.ui.registration;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.appear.client.R;
import in.appear.client.Wait;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static in.appear.client.Forms.awaitError;
import static in.appear.client.Forms.click;
import static in.appear.client.Forms.type;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @BeforeClass
    public static void startServer() {
        ServerProcess.start();
    }

    @Test
    public void signsUpByEmailClaimsTheRoomAndGoesToIt() {
        String room = "my room " + System.nanoTime();
        String email = "ann" + System.nanoTime() + "@example.com";
        SignUpActivity signUp = open().get();
        type(signUp, R.id.signup__display_name_input, "Ann");
        type(signUp, R.id.signup__room_input, room);
        // After the name and room step the phone field shows first, so the e-mail switch is
        // clicked before typing an address.
        click(signUp, R.id.signup__next_btn, R.id.signup_switch_to_email);
        click(signUp, R.id.signup_switch_to_email, R.id.signup__email_input);
        type(signUp, R.id.signup__email_input, email);
        click(signUp, R.id.signup__next_btn, R.id.signup__verification_code_input);
        type(signUp, R.id.signup__verification_code_input, ServerProcess.lastCode(email));
        click(signUp, R.id.signup__verify_btn, R.id.signup__go_to_room_btn);
        // The claimed room is shown as an address: the host prefix, then the room exactly as
        // typed, spaces included.
        assertEquals("meetingroom.example/" + room,
                ((TextView) signUp.findViewById(R.id.signup_roomname_text)).getText().toString());

        signUp.findViewById(R.id.signup__go_to_room_btn).performClick();
        Intent goToRoom = shadowOf(signUp).getNextStartedActivity();
        // Camera and microphone are granted before the room screen is built from the started
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppearInRoomActivity inRoom = Robolectric.buildActivity(AppearInRoomActivity.class, goToRoom).setup().get();
        assertEquals("meetingroom.example/" + room, inRoom.getTitle().toString());
        assertFalse(inRoom.isFinishing());
        // Joined: the room's device_identified has stored its credentials, so the next new device starts clean.
        View controls = ((AppearInRoomView) inRoom.findViewById(R.id.room__room_view)).getRoomControls();
        // The room controls turning visible is taken as the sign that the join has finished.
        Wait.until("joined", () -> controls.getVisibility() == View.VISIBLE);

        SignUpActivity again = open().get();
        type(again, R.id.signup__display_name_input, "Bob");
        type(again, R.id.signup__room_input, room);
        // The room just claimed must be refused at the name step; 0 is passed because the screen
        // stays put and the error is awaited instead.
        click(again, R.id.signup__next_btn, 0);
        awaitError(again, R.id.signup__room_input, R.string.error__room_claimed);
        type(again, R.id.signup__room_input, "free " + System.nanoTime());
        click(again, R.id.signup__next_btn, R.id.signup_switch_to_email);
        click(again, R.id.signup_switch_to_email, R.id.signup__email_input);
        // The e-mail field is shown but empty, so Next must report an empty e-mail.
        click(again, R.id.signup__next_btn, 0);
        awaitError(again, R.id.signup__email_input, R.string.error__empty_email);
        // The first user's address, offered again with a free room, must be refused as already in
        // use.
        type(again, R.id.signup__email_input, email);
        click(again, R.id.signup__next_btn, 0);
        awaitError(again, R.id.signup__email_input, R.string.error__email_is_in_use);
    }

    @Test
    public void signsUpByPhoneWithTheHintedCountryCodeAfterRefusingEmptyFieldsAndWrongCode() {
        // Nine clock digits, zero-padded: a remainder of 7 gives 1000000007, which loses its
        // leading 1 to become 000000007.
        String number = String.valueOf(System.nanoTime() % 1000000000L + 1000000000L).substring(1);
        ActivityController<SignUpActivity> screen = open();
        SignUpActivity signUp = screen.get();
        // Next on an empty form must stop at the display name error.
        click(signUp, R.id.signup__next_btn, 0);
        awaitError(signUp, R.id.signup__display_name_input, R.string.error__display_name_cannot_be_empty);
        type(signUp, R.id.signup__display_name_input, "Cid");
        type(signUp, R.id.signup__room_input, "cid room " + System.nanoTime());
        click(signUp, R.id.signup__next_btn, R.id.signup__phone_number_input);
        click(signUp, R.id.signup__next_btn, 0);
        awaitError(signUp, R.id.signup__phone_number_input, R.string.error__empty_phone_number);
        type(signUp, R.id.signup__phone_number_input, number);
        click(signUp, R.id.signup__next_btn, R.id.signup__verification_code_input);
        // Turning the device keeps what the first steps collected.
        screen.recreate();
        signUp = screen.get();
        // Verify on the recreated screen, with no code typed, must show the empty-code error.
        click(signUp, R.id.signup__verify_btn, 0);
        awaitError(signUp, R.id.signup__verification_code_input, R.string.error__verification_code_cannot_be_empty);
        type(signUp, R.id.signup__verification_code_input, "wrong");
        click(signUp, R.id.signup__verify_btn, 0);
        awaitError(signUp, R.id.signup__verification_code_input, R.string.error__invalid__verification_code);
        // The number was typed bare, but its code is filed under the hinted "+1" in front of it.
        type(signUp, R.id.signup__verification_code_input, ServerProcess.lastCode("+1" + number));
        click(signUp, R.id.signup__verify_btn, R.id.signup__go_to_room_btn);

        SignUpActivity again = open().get();
        type(again, R.id.signup__display_name_input, "Dan");
        type(again, R.id.signup__room_input, "dan room " + System.nanoTime());
        click(again, R.id.signup__next_btn, R.id.signup_switch_to_email);
        // The second user goes to e-mail and back to phone, then types the country code 1 by hand,
        // so the number equals the first user's "+1" number and must be refused as in use.
        click(again, R.id.signup_switch_to_email, R.id.signup_switch_to_phone);
        click(again, R.id.signup_switch_to_phone, R.id.signup__phone_number_input);
        type(again, R.id.signup__phone_country_code_input, "1");
        type(again, R.id.signup__phone_number_input, number);
        click(again, R.id.signup__next_btn, 0);
        awaitError(again, R.id.signup__phone_number_input, R.string.error__phone_number_is_in_use);
    }

    /** The sign-up screen as room entry's sign-up button starts it on a new anonymous device. */
    private static ActivityController<SignUpActivity> open() {
        // Dropping all stored defaults before every open keeps the previous user from carrying
        // over into the next sign-up.
        UserDefaults.dropAllUserDefaults();
        RoomEntryActivity entry = Robolectric.buildActivity(RoomEntryActivity.class).setup().get();
        View anonymous = entry.findViewById(R.id.room_entry__anon_user_buttons);
        Wait.until("the anonymous buttons", () -> anonymous.getVisibility() == View.VISIBLE);
        click(entry, R.id.btn_sign_up, 0);
        // Sign-up is built from the intent that room entry started, as the button launched it.
        return Robolectric.buildActivity(SignUpActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
    }
}
