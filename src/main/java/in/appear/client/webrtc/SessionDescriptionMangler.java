/*
 * Rewrites an SDP so the remote side is asked for smaller video. For VP8, VP9 and H264 in turn, it
 * finds the codec's payload type from its rtpmap line and adds a frame-rate cap of 10 and a
 * frame-size cap of 600 to that payload's fmtp line, creating the line when none exists. Codecs
 * absent from the SDP are skipped, and a new SessionDescription of the same type is returned.
 */
package in.appear.client.webrtc;

import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.SessionDescription;

public class SessionDescriptionMangler {
  private final SessionDescription sdp;
  private final String maxFrameRate = "10";
  private final String maxFrameSize = "600";
  private final String maxFramerateProperty = "max-fr";
  private final String maxFramesizeProperty = "max-fs";

  public SessionDescriptionMangler(@NonNull SessionDescription sdp) {
    if (sdp == null) {
      throw new NullPointerException("I live to mangle SDPs but you didn't pass one into the constructor.");
    }
    this.sdp = sdp;

  }

  public SessionDescription requestSmallerVideoStream() {
    String newDesc = sdp.description;
    newDesc = limitVideoBitrate("VP8", newDesc);
    newDesc = limitVideoBitrate("VP9", newDesc);
    newDesc = limitVideoBitrate("H264", newDesc);

    return new SessionDescription(sdp.type, newDesc);
  }

  private String limitVideoBitrate(String codec, String sdpDescription) {
    String newDesc = sdpDescription;

    // Lines are split on CRLF and each is rejoined with CRLF, so the result always ends in CRLF.
    // The patterns still accept a stray trailing carriage return.
    String[] lines = newDesc.split("\r\n");

    SdpCodec sdpCodec = findCodecInSdpDescription(codec, lines);

    if (sdpCodec != null) {
      boolean sdpFormatUpdated = false;
      // Matches an fmtp line for this payload whose first parameter has the form name=number. Only
      // the first such line is updated.
      String regex = "^a=fmtp:" + sdpCodec.codecId + " [\\w-]+=\\d+.*[\r]?$";
      Pattern pattern = Pattern.compile(regex);
      for (int i = 0; i < lines.length; i++) {
        Matcher matcher = pattern.matcher(lines[i]);
        if (matcher.matches()) {
          lines[i] = updateFoundFmtpLine(lines[i]);
          sdpFormatUpdated = true;
          break;
        }
      }

      StringBuilder newSdpDescription = new StringBuilder();
      for (int i = 0; i < lines.length; i++) {
        newSdpDescription.append(lines[i]).append("\r\n");
        // With no matching fmtp line, a new one in the same form, for example "a=fmtp:100
        // max-fr=10; max-fs=600", is inserted directly after the codec's rtpmap line.
        if (!sdpFormatUpdated && i == sdpCodec.sdpLineIndex) {
          String bitrateSet = ("a=fmtp:" + sdpCodec.codecId + " " +
              maxFramerateProperty + "=" + this.maxFrameRate + "; " +
              maxFramesizeProperty + "=" + this.maxFrameSize);
          newSdpDescription.append(bitrateSet).append("\r\n");
        }
      }
      newDesc = newSdpDescription.toString();
    }
    return newDesc;
  }

  /**
   * A property already named anywhere on the line is left alone. For example, "a=fmtp:100 foo=1"
   * becomes "a=fmtp:100 foo=1; max-fr=10; max-fs=600", while a line that already holds max-fr
   * gains only max-fs.
   */
  private String updateFoundFmtpLine(String foundFmtpLine) {
    String newFmtpLine = foundFmtpLine;
    if (!foundFmtpLine.contains(maxFramerateProperty)) {
      newFmtpLine += "; " + maxFramerateProperty + "=" + this.maxFrameRate;
    }
    if (!foundFmtpLine.contains(maxFramesizeProperty)) {
      newFmtpLine += "; " + maxFramesizeProperty + "=" + this.maxFrameSize;
    }
    return newFmtpLine;
  }

  private SdpCodec findCodecInSdpDescription(String codec, String[] sdpDescription) {
    // Only the first rtpmap line for the codec counts. For example, "a=rtpmap:96 VP8/90000" yields
    // payload 96 along with that line's index.
    String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    Pattern pattern = Pattern.compile(regex);
    for (int i = 0; i < sdpDescription.length; i++) {
      Matcher matcher = pattern.matcher(sdpDescription[i]);
      if (matcher.matches()) {
        return new SdpCodec(i, matcher.group(1));
      }
    }
    return null;
  }

  /**
   * Holds a codec's payload type and the index of its rtpmap line; the index is where a new fmtp
   * line is inserted after.
   */
  private class SdpCodec {
    private final int sdpLineIndex;
    private final String codecId;

    private SdpCodec(int sdpLineIndex, String codecId) {
      this.sdpLineIndex = sdpLineIndex;
      this.codecId = codecId;
    }
  }
}
