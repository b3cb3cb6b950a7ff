/*
 * A video sticker's sender, content type, id and URL.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingVideoStickerEvent {

  private String senderId;
  private String contentType;
  private String stickerId;
  private String stickerUrl;

  public String getStickerId() {
    // Each getter here maps a missing field to "", so callers never receive null and can compare
    // or concatenate directly.
    return stickerId == null ? "" : stickerId;
  }

  public String getSenderId() {
    return senderId == null ? "" : senderId;
  }

  public String getStickerUrl() {
    return stickerUrl == null ? "" : stickerUrl;
  }

  public String getContentType() {
    return contentType == null ? "" : contentType;
  }
}
