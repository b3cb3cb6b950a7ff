/*
 * Builds subscribe JSON with type "subscribe" and the client id as node, and optionally a token.
 */
package in.appear.client.backend.sfu.outgoing;

import com.google.gson.Gson;

public class SfuSubscribeEvent {
  private final String type;
  private final String node;
  /**
   * Not final because only the two-argument constructor sets it. With the one-argument form it
   * stays null, and Gson's default output leaves null fields out, so no token key is sent.
   */
  private String token;

  public SfuSubscribeEvent(String clientId) {
    this.type = "subscribe";
    this.node = clientId;
  }

  public SfuSubscribeEvent(String clientId, String token){
    this.type = "subscribe";
    this.node = clientId;
    this.token = token;
  }

  public String toJson(){
    return new Gson().toJson(this);
  }
}
