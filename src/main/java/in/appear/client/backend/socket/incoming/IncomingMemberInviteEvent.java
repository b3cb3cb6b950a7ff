/*
 * Parsed eagerly from a JSONObject at construction.
 */
package in.appear.client.backend.socket.incoming;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingMemberInviteEvent {

  private final JSONObject inviteMemberKey;
  private final String inviterUserId;

  public IncomingMemberInviteEvent(JSONObject argument) throws JSONException {
    // Both lookups throw JSONException if inviteMemberKey, inviter or inviter.userId is missing,
    // so no half-built instance exists. The key object is kept by reference, not copied.
    inviteMemberKey = argument.getJSONObject("inviteMemberKey");
    inviterUserId = argument.getJSONObject("inviter").getString("userId");
  }


  public String getInviterUserId() {
    return inviterUserId;
  }

  public JSONObject getInviteMemberKey() {
    return inviteMemberKey;
  }
}
