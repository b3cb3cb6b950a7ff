/*
 * Wraps an ACTION_SEND intent carrying share text for the app. The constructor builds the text
 * once and post opens the system chooser with it. Without a room the text is just the title; with
 * one it adds a subtitle and a link made from the backend host and the room name.
 */
package in.appear.client.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import in.appear.client.R;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.Constants;

public class ShareIntent {

    private final Intent intent = new Intent(Intent.ACTION_SEND);

    public ShareIntent(RoomName roomName) {
        intent.setType("text/plain");

        Resources res = ApplicationContext.get().getResources();

        StringBuilder intentText = new StringBuilder(res.getString(R.string.share_intent__title));

        // With a null room nothing is appended, so the shared text is only the title string.
        if (roomName != null) {
            intentText.append(" ");
            intentText.append(res.getString(R.string.share_intent__subtitle));
            // The room is appended without its leading slash because a "/" is added here; "myroom"
            // on host H becomes "H/myroom".
            intentText.append(" " + Constants.BACKEND_HOST + "/");
            intentText.append(roomName.toStringWithoutSlashPrefix());
        }

        intent.putExtra(Intent.EXTRA_TEXT, intentText.toString());
    }

    public void post(Context context) {
        // A null context makes post do nothing at all, without logging.
        if (context == null) {
            return;
        }

        context.startActivity(Intent.createChooser(this.intent, ApplicationContext.get().getResources().getString
                (R.string.share_intent__action)));
    }
}
