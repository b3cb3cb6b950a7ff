/*
 * Holds one participant's state as received: identity, metadata, role, membership and remote audio
 * and video flags. It also keeps a local audio switch and a placeholder tint, both set on the
 * client side. The nested role object is mapped to the Role enum on each getRole call.
 */
package in.appear.client.model;

import android.support.annotation.Nullable;

public class Client {

    private String id;
    private ClientMetadata metadata;
    private RoomRole role;
    private boolean isMember;
    private boolean isOwner;
    private boolean isAudioEnabled;
    private boolean isVideoEnabled;
    /**
     * transient, so the local audio choice is never serialized. It is stored negated so that the
     * default false means audio is enabled.
     */
    private transient boolean isLocalAudioDisabled;
    /**
     * Zero until setPlaceholderTint is called.
     */
    private int placeholderTint;

    public String getId() {
        return id;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public boolean isMember() {
        return isMember;
    }

    @Nullable
    public Role getRole() {
        Role role;
        // A missing role object yields null, while an unrecognized role name falls back to
        // VISITOR.
        if (this.role == null) {
            role = null;
        } else {
            // A string switch on a null role name throws a NullPointerException.
            switch (this.role.roleName) {
                case "owner":
                    role = Role.OWNER;
                    break;
                case "member":
                    role = Role.MEMBER;
                    break;
                case "follower":
                    role = Role.FOLLOWER;
                    break;
                case "visitor":
                    role = Role.VISITOR;
                    break;
                default:
                    role = Role.VISITOR;
                    break;
            }
        }
        return role;
    }

    public boolean isAudioEnabled() {
        return isAudioEnabled;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public boolean isLocalAudioEnabled() {
        return !isLocalAudioDisabled;
    }

    public void setLocalAudioEnabled(boolean isEnabled) {
        isLocalAudioDisabled = !isEnabled;
    }

    public int getPlaceholderTint() {
        return placeholderTint;
    }

    public void setPlaceholderTint(int placeholderTint) {
        this.placeholderTint = placeholderTint;
    }

    public ClientMetadata getMetadata(){
        return metadata;
    }

    public void setMetadata(ClientMetadata metadata){
        this.metadata = metadata;
    }

    private class RoomRole {

        private String roleName;

    }

}
