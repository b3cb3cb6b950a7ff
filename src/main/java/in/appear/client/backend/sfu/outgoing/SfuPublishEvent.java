/*
 * Builds the JSON for a publish message: Gson writes the fixed type "publish" and the given client
 * id under node.
 */
package in.appear.client.backend.sfu.outgoing;

import com.google.gson.Gson;

public class SfuPublishEvent {
  private final String type;
  private final String node;

  public SfuPublishEvent(String clientId) {
    this.type = "publish";
    this.node = clientId;
  }

  public String toJson(){
    return new Gson().toJson(this);
  }
}
