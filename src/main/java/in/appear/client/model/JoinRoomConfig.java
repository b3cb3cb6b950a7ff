/*
 * Bundles the room to join with audio and video settings taken, at construction time, from the
 * user's saved microphone and camera switches. The room can be swapped later, but the client
 * settings stay as captured.
 */
package in.appear.client.model;

import in.appear.client.ui.util.RoomName;
import in.appear.client.util.UserDefaults;

public class JoinRoomConfig {
    private final ClientConfig clientConfig;
    private Room room;

    public JoinRoomConfig(RoomName roomName, String roomKey) {
        this(new Room(roomName, roomKey));
    }

    public JoinRoomConfig(Room room) {
        if (room == null) {
            throw new IllegalArgumentException("Room can not be null");
        }
        this.room = room;

        // Each device is enabled unless the user switched it off earlier; later changes to those
        // defaults do not affect this config.
        boolean microphoneEnabled = !UserDefaults.hasUserSwitchedOffMicrophone();
        boolean isCameraEnabled = !UserDefaults.hasUserSwitchedOffCamera();

        clientConfig = new ClientConfig(microphoneEnabled, isCameraEnabled);
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public String getSelfId() {
        return "";
    }

    public boolean isRoomSfuEnabled() {
        return room != null && room.getSfuServerAddress() != null;
    }
}
