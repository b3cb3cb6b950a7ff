/*
 * Describes a room as read from JSON: its key, slash-prefixed name, flags, background image,
 * clients, knockers, ICE servers and an optional SFU server. The client and knocker getters return
 * empty collections instead of null. The SFU address is null when no server is set.
 */
package in.appear.client.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import in.appear.client.ui.util.RoomName;
import in.appear.client.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class Room {

    private final String key;
    private final String name;
    private boolean isClaimed;
    private boolean isLocked;
    private boolean isFollowEnabled;
    private String backgroundImageUrl;
    private ArrayList<Client> clients;
    private String[] watchers;
    private Knocker[] knockers;
    private String[] owners;
    @SerializedName("iceServers")
    private IceServerConfigCollection iceServerConfigCollection;
    private SfuServer sfuServer;

    public Room(RoomName name) {
        this(name, "");
    }

    /**
     * Null inputs become empty strings, so getName and getKey never return null for rooms built by
     * this constructor.
     */
    public Room(RoomName name, String key) {
        this.key = key == null ? "" : key;
        this.name = name == null ? "" : name.toStringWithSlashPrefix();
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public Uri getBackgroundImageUrl() {
        Uri uri;
        // Uri.parse throws on a null string; that case is caught, logged and turned into a null
        // Uri.
        try {
            uri = Uri.parse(backgroundImageUrl);
        } catch (NullPointerException e) {
            LogUtil.error(getClass(), "Background Image Url is null");
            uri = null;
        }
        return uri;
    }

    public String getSfuServerAddress() {
        return sfuServer == null ? null : sfuServer.getUrl();
    }

    public List<IceServerConfig> getIceServerConfigs() {
        // An absent collection yields a new empty list; a collection that is present but has no
        // list returns null.
        return iceServerConfigCollection == null ? new ArrayList<IceServerConfig>()
                                                 : iceServerConfigCollection.getIceServerConfigs();
    }

    private boolean isSelfMember() {
        return false;
    }

    public boolean isClaimed() {
        return isClaimed;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isFollowEnabled() {
        return isFollowEnabled;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public ArrayList<Client> getClients() {
        // The new empty list is not stored, so anything added to it is lost.
        return clients == null ? new ArrayList<Client>() : clients;
    }

    public boolean hasKnockers() {
        return (getKnockers().length > 0);
    }

    public Knocker[] getKnockers() {
        return knockers == null ? new Knocker[0] : knockers;
    }

}
