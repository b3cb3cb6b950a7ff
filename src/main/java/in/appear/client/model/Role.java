/*
 * Participant roles, each mapped by Gson to its lowercase JSON name, such as "owner" to OWNER.
 */
package in.appear.client.model;

import com.google.gson.annotations.SerializedName;

public enum Role {
    @SerializedName("owner")
    OWNER,
    @SerializedName("member")
    MEMBER,
    @SerializedName("follower")
    FOLLOWER,
    @SerializedName("visitor")
    VISITOR
}
