// Plain stand-in for WebRTC's org.webrtc.StatsReport (the native engine cannot run here).
package org.webrtc;

/** One group of statistics: an id, a type such as "ssrc", a timestamp in ms and name/value pairs. */
public class StatsReport {

  /** One statistic. */
  public static class Value {
    public final String name;
    public final String value;

    public Value(String name, String value) {
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString() {
      return name + ": " + value;
    }
  }

  public final String id;
  public final String type;
  public final double timestamp;
  public final Value[] values;

  public StatsReport(String id, String type, double timestamp, Value[] values) {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
    this.values = values;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("id: ").append(id).append(", type: ").append(type)
        .append(", timestamp: ").append(timestamp).append(", values: ");
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append(values[i]);
    }
    return builder.toString();
  }
}
