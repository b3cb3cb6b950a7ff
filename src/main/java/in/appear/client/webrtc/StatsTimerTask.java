/*
 * Timer task that, on each tick, starts a new thread to call AIPeerConnection.getStats, so the
 * timer's own thread never waits on it.
 */
package in.appear.client.webrtc;

import java.util.TimerTask;

class StatsTimerTask extends TimerTask {
  final AIPeerConnection peerConnection;

  StatsTimerTask(final AIPeerConnection peerConnection) {
    super();
    this.peerConnection = peerConnection;
  }

  @Override
  public void run() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        peerConnection.getStats();
      }
    }).start();
  }
}
