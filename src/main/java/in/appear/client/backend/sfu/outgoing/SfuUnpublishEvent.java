/*
 * Builds the JSON for an unpublish message: Gson writes the fixed type "unpublish" and the client
 * id under node.
 */
package in.appear.client.backend.sfu.outgoing;

import com.google.gson.Gson;

public class SfuUnpublishEvent {
  private final String type;
  private final String node;

  public SfuUnpublishEvent(String clientId) {
    this.type = "unpublish";
    this.node = clientId;
  }

  public String toJson(){
    return new Gson().toJson(this);
  }
}
