package in.appear.client.debug.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import in.appear.client.util.AverageSample;

import java.util.Locale;

import org.webrtc.StatsReport;

/**
 * Debug overlay for a stream: the video encoder figures from the peer connection's stats reports.
 * The encoder bitrate is shown as a running average over the last reports; frame size and frame
 * rate as last reported.
 */
public class PeerStatsView extends TextView {

  private static final String REPORT_TYPE_BANDWIDTH = "VideoBwe";
  private static final String REPORT_TYPE_SSRC = "ssrc";
  private static final String VALUE_ACTUAL_ENCODER_BITRATE = "googActualEncBitrate";
  private static final String VALUE_FRAME_WIDTH_SENT = "googFrameWidthSent";
  private static final String VALUE_FRAME_HEIGHT_SENT = "googFrameHeightSent";
  private static final String VALUE_FRAME_RATE_SENT = "googFrameRateSent";

  private static final int NUMBER_OF_BITRATE_SAMPLES = 5;

  private final AverageSample averageBitrate = new AverageSample(NUMBER_OF_BITRATE_SAMPLES);
  private boolean hasBitrate;
  private String frameWidth;
  private String frameHeight;
  private String frameRate;

  public PeerStatsView(Context context) {
    super(context);
    init();
  }

  public PeerStatsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    // Light text on a dark see-through background, readable over any video.
    setTextColor(Color.WHITE);
    setBackgroundColor(Color.argb(128, 0, 0, 0));
  }

  /**
   * Reads the bandwidth report for the bitrate and the ssrc report of the sent video (the one
   * carrying a sent frame width) for frame size and rate. Figures missing from the reports keep
   * their last value. Must run on the UI thread.
   */
  public void updateEncoderStatistics(StatsReport[] reports) {
    for (StatsReport report : reports) {
      if (REPORT_TYPE_BANDWIDTH.equals(report.type)) {
        String bitrate = getValue(report, VALUE_ACTUAL_ENCODER_BITRATE);
        if (bitrate != null) {
          averageBitrate.update(Integer.parseInt(bitrate));
          hasBitrate = true;
        }
      } else if (REPORT_TYPE_SSRC.equals(report.type)
          && getValue(report, VALUE_FRAME_WIDTH_SENT) != null) {
        frameWidth = getValue(report, VALUE_FRAME_WIDTH_SENT);
        frameHeight = getValue(report, VALUE_FRAME_HEIGHT_SENT);
        frameRate = getValue(report, VALUE_FRAME_RATE_SENT);
      }
    }
    showStatistics();
  }

  private String getValue(StatsReport report, String name) {
    for (StatsReport.Value value : report.values) {
      if (name.equals(value.name)) {
        return value.value;
      }
    }
    return null;
  }

  /**
   * For example "Bitrate: 512 kbps", "Frame: 640x480", "Frame rate: 30 fps"; a figure not yet
   * reported shows as "-".
   */
  private void showStatistics() {
    String bitrate = hasBitrate ? String.valueOf(averageBitrate.get() / 1000) : "-";
    setText(String.format(Locale.US, "Bitrate: %s kbps\nFrame: %sx%s\nFrame rate: %s fps",
        bitrate, orDash(frameWidth), orDash(frameHeight), orDash(frameRate)));
  }

  private String orDash(String figure) {
    return figure == null ? "-" : figure;
  }
}
