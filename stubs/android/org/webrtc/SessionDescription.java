// Plain stand-in for WebRTC's org.webrtc.SessionDescription (the native engine cannot run here).
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An SDP offer or answer: its type and its text. Also holds the small SDP reader the stand-in
 * PeerConnection uses to take remote descriptions apart (package-private).
 */
public class SessionDescription {

  /** Kind of description, written in JSON as its canonical form ("offer", "pranswer", "answer"). */
  public enum Type {
    OFFER,
    PRANSWER,
    ANSWER;

    public String canonicalForm() {
      return name().toLowerCase(Locale.US);
    }

    public static Type fromCanonicalForm(String canonical) {
      return Type.valueOf(canonical.toUpperCase(Locale.US));
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }

  @Override
  public String toString() {
    return type.canonicalForm() + ":\n" + description;
  }

  // ---------------------------------------------------------------------------------------------
  // SDP reader (stand-in internals).

  /** One m= section of a parsed description. */
  static final class Media {
    String kind;
    int port;
    String proto;
    final List<String> formats = new ArrayList<String>();
    String mid;
    /** Direction as written by the description's author; sendrecv when absent. */
    String direction = "sendrecv";
    /** Payload type to "name/clock[/channels]". */
    final Map<String, String> rtpmaps = new LinkedHashMap<String, String>();
    /** Payload type to fmtp parameters. */
    final Map<String, String> fmtps = new LinkedHashMap<String, String>();
    /** Track id to stream label, in order of appearance. */
    final Map<String, String> trackToStream = new LinkedHashMap<String, String>();
    /** Track id to its first ssrc. */
    final Map<String, Long> trackToSsrc = new LinkedHashMap<String, Long>();
    final List<String> candidates = new ArrayList<String>();
    String iceUfrag;
    String icePwd;

    boolean rejected() {
      return port == 0;
    }

    /** True when the author of the description sends media in this section. */
    boolean authorSends() {
      return !rejected() && ("sendrecv".equals(direction) || "sendonly".equals(direction));
    }

    /** True when the author of the description receives media in this section. */
    boolean authorReceives() {
      return !rejected() && ("sendrecv".equals(direction) || "recvonly".equals(direction));
    }
  }

  /** A description taken apart. */
  static final class Parsed {
    final List<Media> media = new ArrayList<Media>();
    final List<String> bundleMids = new ArrayList<String>();
    String iceUfrag;
    String icePwd;

    String ufragFor(Media m) {
      return m.iceUfrag != null ? m.iceUfrag : iceUfrag;
    }
  }

  /** Reads SDP text. Throws IllegalArgumentException for text that is not SDP. */
  static Parsed parse(String sdp) {
    if (sdp == null || sdp.trim().isEmpty()) {
      throw new IllegalArgumentException("empty SDP");
    }
    String[] lines = sdp.split("\r?\n");
    if (!lines[0].trim().startsWith("v=")) {
      throw new IllegalArgumentException("SDP does not start with v=");
    }
    Parsed parsed = new Parsed();
    Media current = null;
    // ssrc -> stream label / track id, for the older mslabel/label attribute pairs
    Map<String, String> ssrcLabels = new LinkedHashMap<String, String>();
    Map<String, String> ssrcTracks = new LinkedHashMap<String, String>();
    for (String rawLine : lines) {
      String line = rawLine.trim();
      if (line.isEmpty()) {
        continue;
      }
      if (line.length() < 2 || line.charAt(1) != '=') {
        throw new IllegalArgumentException("malformed SDP line: " + line);
      }
      if (line.startsWith("m=")) {
        if (current != null) {
          finishLegacyMsid(current, ssrcLabels, ssrcTracks);
        }
        current = parseMediaLine(line);
        parsed.media.add(current);
        continue;
      }
      if (!line.startsWith("a=")) {
        continue;
      }
      String attribute = line.substring(2);
      String name = attribute;
      String value = "";
      int colon = attribute.indexOf(':');
      if (colon >= 0) {
        name = attribute.substring(0, colon);
        value = attribute.substring(colon + 1).trim();
      }
      if (name.equals("group") && value.startsWith("BUNDLE")) {
        for (String mid : value.substring("BUNDLE".length()).trim().split("\\s+")) {
          if (!mid.isEmpty()) {
            parsed.bundleMids.add(mid);
          }
        }
      } else if (name.equals("ice-ufrag")) {
        if (current == null) {
          parsed.iceUfrag = value;
        } else {
          current.iceUfrag = value;
        }
      } else if (name.equals("ice-pwd")) {
        if (current == null) {
          parsed.icePwd = value;
        } else {
          current.icePwd = value;
        }
      } else if (current == null) {
        continue;
      } else if (name.equals("mid")) {
        current.mid = value;
      } else if (name.equals("sendrecv") || name.equals("sendonly") || name.equals("recvonly")
          || name.equals("inactive")) {
        current.direction = name;
      } else if (name.equals("rtpmap")) {
        String[] parts = value.split("\\s+", 2);
        if (parts.length == 2) {
          current.rtpmaps.put(parts[0], parts[1]);
        }
      } else if (name.equals("fmtp")) {
        String[] parts = value.split("\\s+", 2);
        current.fmtps.put(parts[0], parts.length == 2 ? parts[1] : "");
      } else if (name.equals("candidate")) {
        current.candidates.add("candidate:" + value);
      } else if (name.equals("msid")) {
        String[] parts = value.split("\\s+");
        if (parts.length >= 2) {
          current.trackToStream.put(parts[1], parts[0]);
        } else if (parts.length == 1 && !parts[0].isEmpty()) {
          current.trackToStream.put(parts[0] + "-" + current.kind, parts[0]);
        }
      } else if (name.equals("ssrc")) {
        String[] parts = value.split("\\s+", 2);
        if (parts.length < 2) {
          continue;
        }
        String ssrc = parts[0];
        String ssrcAttribute = parts[1];
        if (ssrcAttribute.startsWith("msid:")) {
          String[] ids = ssrcAttribute.substring("msid:".length()).trim().split("\\s+");
          if (ids.length >= 2) {
            current.trackToStream.put(ids[1], ids[0]);
            putSsrc(current, ids[1], ssrc);
          }
        } else if (ssrcAttribute.startsWith("mslabel:")) {
          ssrcLabels.put(ssrc, ssrcAttribute.substring("mslabel:".length()).trim());
        } else if (ssrcAttribute.startsWith("label:")) {
          ssrcTracks.put(ssrc, ssrcAttribute.substring("label:".length()).trim());
        }
      }
    }
    if (current != null) {
      finishLegacyMsid(current, ssrcLabels, ssrcTracks);
    }
    return parsed;
  }

  private static Media parseMediaLine(String line) {
    String[] parts = line.substring(2).trim().split("\\s+");
    if (parts.length < 3) {
      throw new IllegalArgumentException("malformed m= line: " + line);
    }
    Media media = new Media();
    media.kind = parts[0];
    try {
      String port = parts[1];
      int slash = port.indexOf('/');
      media.port = Integer.parseInt(slash >= 0 ? port.substring(0, slash) : port);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("malformed port in m= line: " + line);
    }
    media.proto = parts[2];
    for (int i = 3; i < parts.length; i++) {
      media.formats.add(parts[i]);
    }
    return media;
  }

  private static void finishLegacyMsid(Media media, Map<String, String> ssrcLabels,
      Map<String, String> ssrcTracks) {
    for (Map.Entry<String, String> entry : ssrcLabels.entrySet()) {
      String track = ssrcTracks.get(entry.getKey());
      if (track != null && !media.trackToStream.containsKey(track)) {
        media.trackToStream.put(track, entry.getValue());
      }
      if (track != null) {
        putSsrc(media, track, entry.getKey());
      }
    }
    ssrcLabels.clear();
    ssrcTracks.clear();
  }

  private static void putSsrc(Media media, String track, String ssrc) {
    if (!media.trackToSsrc.containsKey(track)) {
      try {
        media.trackToSsrc.put(track, Long.parseLong(ssrc));
      } catch (NumberFormatException ignored) {
        // an unreadable ssrc is left out; stats then number the track themselves
      }
    }
  }
}
