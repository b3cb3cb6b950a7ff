/*
 * Holds a room name in one canonical form: lowercased with the US locale, trimmed and starting
 * with a slash. It hands the name out with or without the slash or URL-encoded, and travels in a
 * Parcel as that single string.
 */
package in.appear.client.ui.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import in.appear.client.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class RoomName implements Parcelable {

  public static final Parcelable.Creator<RoomName> CREATOR = new Parcelable.Creator<RoomName>() {
    public RoomName createFromParcel(Parcel in) {
      return new RoomName(in);
    }

    public RoomName[] newArray(int size) {
      return new RoomName[size];
    }
  };
  private final String normalizedRoomName;

  public RoomName(@NonNull String roomName) {
    if (TextUtils.isEmpty(roomName)) {
      throw new IllegalArgumentException("roomName cannot be null or empty");
    }
    this.normalizedRoomName = normalize(roomName);
  }

  /**
   * Reads back the already normalized string written by writeToParcel, so normalization is not
   * repeated.
   */
  private RoomName(Parcel in) {
    normalizedRoomName = in.readString();
  }

  /**
   * For example, " Lobby " becomes "/lobby" and "/Lobby" also becomes "/lobby".
   */
  private String normalize(String roomName) {
    StringBuilder normalizedRoomName = new StringBuilder();
    if (!roomName.startsWith("/")) {
      normalizedRoomName.append("/");
    }
    normalizedRoomName.append(roomName.trim().toLowerCase(Locale.US));
    return normalizedRoomName.toString();
  }

  public String toStringWithSlashPrefix() {
    return normalizedRoomName;
  }

  public String toStringWithoutSlashPrefix() {
    return normalizedRoomName.substring(1);
  }

  public String toUrlEncodedStringWithSlashPrefix() {
    String encodedRoomName;
    try {
      // Only the part after the slash is encoded, so "/my room" becomes "/my+room" and the leading
      // slash itself stays unescaped.
      encodedRoomName = "/" + URLEncoder.encode(toStringWithoutSlashPrefix(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      LogUtil.error(getClass(), "Unable to urlencode " + toStringWithoutSlashPrefix());
      encodedRoomName = toStringWithSlashPrefix();
    }
    return encodedRoomName;
  }

  @Override
  public String toString() {
    return normalizedRoomName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(normalizedRoomName);
  }

  @Override
  public boolean equals(Object other) {
    if (other == null || !(other instanceof RoomName)) {
      return false;
    } else {
      // Comparison ignores the slash and letter case.
      return ((RoomName) other).toStringWithoutSlashPrefix().toLowerCase().equals(toStringWithoutSlashPrefix().toLowerCase());
    }
  }

  @Override
  public int hashCode() {
    // Hashes the same slashless text that equals compares.
    return toStringWithoutSlashPrefix().hashCode();
  }

}
