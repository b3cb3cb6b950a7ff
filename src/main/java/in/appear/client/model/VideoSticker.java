/*
 * Sticker model that is either filled from JSON by Gson (the "url" key maps to stickerUrl, and the
 * icons go under an "android" key) or built from an incoming event by fromEvent, which accepts
 * only the "html" content type. Equality and hashing depend only on the sticker URL.
 */
package in.appear.client.model;

import com.google.gson.annotations.SerializedName;

import in.appear.client.backend.socket.incoming.IncomingVideoStickerEvent;
import in.appear.client.util.LogUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class VideoSticker {
  @SerializedName("url")
  private final URI stickerUrl;
  private String id;
  private String description;
  private String contentType;
  private Icons icons;


  public VideoSticker(URI stickerUrl) {
    // equals and hashCode dereference stickerUrl, so a null value is rejected here.
    if (stickerUrl == null) throw new IllegalArgumentException("stickerUrl cannot be null");
    this.stickerUrl = stickerUrl;
  }

  public URI getStickerUrl() {
    return stickerUrl;
  }

  public String getContentType() {
    return contentType;
  }

  public static VideoSticker fromEvent(IncomingVideoStickerEvent event) {
    // The literal is the receiver, so a null content type falls to the else branch instead of
    // throwing NullPointerException.
    if ("html".equals(event.getContentType())) {
      URI stickerUrl;

      try {
        stickerUrl = new URI(event.getStickerUrl());
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException("Invalid sticker url", e);
      }

      // NOTE notice that this method does not set icon information.
      // Thus the preview will be null for this video sticker.
      return new VideoSticker(stickerUrl);
    } else {
      throw new IllegalArgumentException(
          "content type " + event.getContentType() + "is unsupported");
    }
  }

  public String getStickerId() {
    return id;
  }

  /**
   * Returns the url for the preview icon
   *
   * @return a url to the preview image
   */
  public String getPreviewUrl() {
    String url = null;
    try {
      // The NullPointerException is caught when icons or iconSet is null, as for stickers built by
      // fromEvent; it is logged and null is returned.
      url = icons.iconSet.getUrl();
    } catch (NullPointerException ex) {
      LogUtil.error(getClass(), "Problem getting preview url. " + ex);
    }
    return url;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VideoSticker that = (VideoSticker) o;

    // Only the URL counts, so two stickers with the same URL but a different id or description are
    // equal.
    return stickerUrl.equals(that.stickerUrl);

  }

  @Override
  public int hashCode() {
    return stickerUrl.hashCode();
  }

  public class Icons {
    @SerializedName("android")
    private DimensionalImage iconSet;
  }
}
