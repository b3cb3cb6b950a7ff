// Plain stand-in for WebRTC's org.webrtc.MediaStream (the native engine cannot run here).
package org.webrtc;

import java.util.LinkedList;

/** A labelled group of audio and video tracks. */
public class MediaStream {
  public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
  public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
  private final String label;

  MediaStream(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }

  public synchronized boolean addTrack(AudioTrack track) {
    if (track == null || audioTracks.contains(track)) {
      return false;
    }
    return audioTracks.add(track);
  }

  public synchronized boolean addTrack(VideoTrack track) {
    if (track == null || videoTracks.contains(track)) {
      return false;
    }
    return videoTracks.add(track);
  }

  public synchronized boolean removeTrack(AudioTrack track) {
    return audioTracks.remove(track);
  }

  public synchronized boolean removeTrack(VideoTrack track) {
    return videoTracks.remove(track);
  }

  /** Disposes and removes every track. */
  public void dispose() {
    LinkedList<MediaStreamTrack> tracks = new LinkedList<MediaStreamTrack>();
    synchronized (this) {
      tracks.addAll(audioTracks);
      tracks.addAll(videoTracks);
      audioTracks.clear();
      videoTracks.clear();
    }
    for (MediaStreamTrack track : tracks) {
      track.dispose();
    }
  }

  @Override
  public String toString() {
    return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
