/*
 * Reads a token from an acknowledgement array.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingTokenEvent {
  public IncomingTokenEvent(JSONArray acknowledgement) {
    try {
      // Expects the token object at index 1, e.g. [status, {"token": t}] yields t. On
      // JSONException it logs and token stays null.
      final JSONObject jsonObject = (JSONObject) acknowledgement.get(1);
      token = jsonObject.getString("token");
    } catch (JSONException e) {
      LogUtil.error(getClass(), "Unable to parse token event. " + e);
    }
  }

  private String token;

  public String getToken() {
    return token;
  }
}
