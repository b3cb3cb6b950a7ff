/*
 * Builds the JSON for an unsubscribe message: Gson writes the fixed type "unsubscribe" and the
 * client id under node.
 */
package in.appear.client.backend.sfu.outgoing;

import com.google.gson.Gson;

public class SfuUnsubscribeEvent {
  private final String type;
  private final String node;

  public SfuUnsubscribeEvent(String clientId) {
    this.type = "unsubscribe";
    this.node = clientId;
  }

  public String toJson(){
    return new Gson().toJson(this);
  }
}
