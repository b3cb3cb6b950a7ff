// Plain stand-in for WebRTC's org.webrtc.MediaConstraints (the native engine cannot run here).
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Mandatory and optional key/value constraints for offers, answers and sources. */
public class MediaConstraints {

  /** One constraint. */
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
  public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

  /** The value of key, mandatory first, then optional; null when absent. */
  String find(String key) {
    for (KeyValuePair pair : mandatory) {
      if (pair.getKey().equals(key)) {
        return pair.getValue();
      }
    }
    for (KeyValuePair pair : optional) {
      if (pair.getKey().equals(key)) {
        return pair.getValue();
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "mandatory: " + mandatory + ", optional: " + optional;
  }
}
