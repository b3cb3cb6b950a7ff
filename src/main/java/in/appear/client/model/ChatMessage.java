/*
 * Models one chat message, which may be a tombstone. A base64 JPEG avatar is decoded lazily and
 * cached in a transient field. The message counts as the user's own when either the sender id or
 * the user id matches the stored defaults. markAsRead reports whether the call changed the read
 * state.
 */
package in.appear.client.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.StringDef;
import android.util.Base64;

import in.appear.client.util.TextUtil;
import in.appear.client.util.UserDefaults;

public class ChatMessage {

    private static final String MESSAGE_TYPE__MESSAGE = "message";
    private static final String MESSAGE_TYPE__TOMBSTONE = "tombstone";

    @MessageType
    private String messageType;

    private String userId;
    private String senderId;
    private String text;
    private String timestamp;
    private String avatar;
    private String roomName;
    private boolean isRead;

    /**
     * transient keeps the decoded bitmap out of serialization; it is filled on the first
     * successful getAvatar call.
     */
    private transient Bitmap decodedAvatar;
    /**
     * Defaults to true until setIsHistoricMessage clears it.
     */
    private boolean isHistoricMessage = true;

    public String getText() {
        return text == null ? "" : text;
    }

    public Bitmap getAvatar() {
        Bitmap decodedAvatar;
        if (this.decodedAvatar != null) {
            decodedAvatar = this.decodedAvatar;
        } else if (avatar == null) {
            decodedAvatar = null;
        } else {
            // Only the JPEG data-URI prefix is stripped before decoding; any other prefix stays in
            // the string. A null decode result is not cached, so the next call decodes again.
            byte[] decodedString = Base64.decode(avatar.replace("data:image/jpeg;base64,", ""),
                                                 Base64.NO_WRAP);
            this.decodedAvatar = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            decodedAvatar = this.decodedAvatar;
        }

        return decodedAvatar;
    }

    public String getShortenedText() {
        return TextUtil.ellipsize(getText(), 50);
    }

    public void setIsHistoricMessage(boolean isHistoricMessage) {
        this.isHistoricMessage = isHistoricMessage;
    }

    public boolean isHistoricMessage() {
        return isHistoricMessage;
    }

    public boolean sentByCurrentUser() {
        String selfId = UserDefaults.getSelfId();
        String userId = UserDefaults.getUserId();
        boolean isSentByLocalDevice = selfId != null && selfId.equals(this.senderId);
        boolean isUserIdMatch = userId != null && userId.equals(this.userId);
        return isSentByLocalDevice || isUserIdMatch;
    }

    public boolean hasBeenRead() {
        return isRead;
    }

    public boolean markAsRead() {
        // Returns true only on the call that flips the message from unread to read; later calls
        // return false.
        boolean wasUnread = !isRead;
        isRead = true;
        return wasUnread;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public boolean isTombstone() {
        return messageType != null && messageType.equals(MESSAGE_TYPE__TOMBSTONE);
    }

    @StringDef({MESSAGE_TYPE__MESSAGE, MESSAGE_TYPE__TOMBSTONE})
    private @interface MessageType {}
}
