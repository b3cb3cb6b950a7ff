/*
 * Turns an incoming push message into a visible notification. onMessageReceived reads the "type"
 * extra and picks a branch. Each branch parses the "parameters" extra, a JSON string, with Gson
 * into a parameter class, then wraps the room name in a RoomName. It hands the values to the
 * NotificationsManager singleton, which checks them before showing anything. A missing type is
 * logged as an error and an unknown type is only logged, so neither produces a notification.
 */
package in.appear.client.notifications;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import in.appear.client.model.notifications.KnockNotificationParameters;
import in.appear.client.model.notifications.NewClientNotificationParameters;
import in.appear.client.model.notifications.NumberOfUnreadMessagesNotificationParameters;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.LogUtil;

/**
 * Each constant must equal the "type" value the server sends; the switch compares them exactly,
 * including case.
 */
public class NotificationHandlerService extends GcmListenerService {
    public static final String TYPE_NEW_CLIENT = "new_client";
    public static final String TYPE_NUMBER_OF_UNREAD_MESSAGES = "number_of_unread_messages";
    public static final String TYPE_KNOCK = "knock";
    public static final String TYPE_NEW_FOLLOWER = "new_follower";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A fresh Gson is created per message; it holds no state between branches.
        Gson gson = new Gson();
        LogUtil.print(NotificationHandlerService.class, "Got notification: " + data);

        String type = data.getString("type");
        // Bundle.getString returns null when the key is absent, and switching on a null String
        // would throw, so this check must come before the switch.
        if (type == null) {
            LogUtil.error(NotificationHandlerService.class, "Notification type was null");
            return;
        }

        switch (type) {
        case TYPE_NUMBER_OF_UNREAD_MESSAGES:
            // The count read here reaches the manager unchanged, which rejects negative values;
            // zero still passes that check.
            NumberOfUnreadMessagesNotificationParameters numberOfUnreadMessagesNotificationParameters = gson
                    .fromJson(data.getString("parameters"), NumberOfUnreadMessagesNotificationParameters.class);
            RoomName numberOfUnreadMessagesRoomName = new RoomName(numberOfUnreadMessagesNotificationParameters.getRoomName());
            int numberOfUnreadMessages = numberOfUnreadMessagesNotificationParameters.getNumberOfUnreadMessages();
            NotificationsManager.getInstance().showNumberOfUnreadMessagesNotification(numberOfUnreadMessagesRoomName,
                    numberOfUnreadMessages);
            break;
        case TYPE_NEW_CLIENT:
            NewClientNotificationParameters newClientNotificationParameters = gson.fromJson(data.getString("parameters"),
                    NewClientNotificationParameters.class);
            RoomName newClientRoomName = new RoomName(newClientNotificationParameters.getRoomName());
            String newClientDisplayName = newClientNotificationParameters.getDisplayName();
            NotificationsManager.getInstance().showNewClientNotification(newClientRoomName, newClientDisplayName);
            break;
        // A new_follower payload is parsed with the same parameter class as new_client, so it must
        // carry the same room name and display name fields.
        case TYPE_NEW_FOLLOWER:
            NewClientNotificationParameters newFollowerNotificationParameters = gson.fromJson(data.getString("parameters"),
                    NewClientNotificationParameters.class);
            RoomName newFollowerRoomName = new RoomName(newFollowerNotificationParameters.getRoomName());
            String newFollowerDisplayName = newFollowerNotificationParameters.getDisplayName();

            NotificationsManager.getInstance().showNewFollowerNotification(newFollowerRoomName, newFollowerDisplayName);
            break;
        case TYPE_KNOCK:
            KnockNotificationParameters knockNotificationParameters = gson.fromJson(data.getString("parameters"),
                    KnockNotificationParameters.class);
            RoomName knockedRoomName = new RoomName(knockNotificationParameters.getRoomName());
            // The knocker's name is passed where the other branches pass a display name, so it
            // goes through the same non-empty check.
            String knockerDisplayName = knockNotificationParameters.getKnockerName();
            NotificationsManager.getInstance().showKnockNotification(knockedRoomName, knockerDisplayName);
            break;
        default:
            LogUtil.print(NotificationHandlerService.class, "Unrecognized notification type: " + type);
            break;
        }
    }
}
