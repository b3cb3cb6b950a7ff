/*
 * A client id and the VideoSticker it should play, set reflectively.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.VideoSticker;

public class IncomingPlayClientStickerEvent {

  private String clientId;
  private VideoSticker sticker;

  public String getClientId() {
    return clientId;
  }

  public VideoSticker getSticker() {
    return sticker;
  }
}
