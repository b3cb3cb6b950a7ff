/*
 * Builds one outgoing stream from the microphone and the front camera through the given factory,
 * and keeps the capturer, both sources and both tracks so the room can mute audio, turn the camera
 * off and on, or switch cameras later. Camera failures at construction, on a switch and on a
 * restart all go through postIfCameraLocked. dispose releases the stream and the two sources.
 */
package in.appear.client.stream;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.CameraLockedEvent;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The local camera and microphone as one media stream, shown in the given renderer. A camera that
 * cannot be opened is reported with a CameraLockedEvent; the video track exists all the same.
 */
public class LocalMediaStream {
  private static final String STREAM_LABEL = "ARDAMS";

  private final MediaStream mediaStream;
  private final VideoCapturer videoCapturer;
  private final VideoSource videoSource;
  private final VideoTrack videoTrack;
  private final AudioSource audioSource;
  private final AudioTrack audioTrack;

  public LocalMediaStream(VideoRenderer renderer, PeerConnectionFactory factory) {
    mediaStream = factory.createLocalMediaStream(STREAM_LABEL);
    audioSource = factory.createAudioSource(new MediaConstraints());
    // Track ids are the stream label plus a suffix, giving "ARDAMSa0" for audio and "ARDAMSv0" for
    // video.
    audioTrack = factory.createAudioTrack(STREAM_LABEL + "a0", audioSource);
    mediaStream.addTrack(audioTrack);

    videoCapturer = VideoCapturer.create(VideoCapturer.FRONT_CAMERA);
    videoSource = factory.createVideoSource(videoCapturer, new MediaConstraints());
    videoTrack = factory.createVideoTrack(STREAM_LABEL + "v0", videoSource);
    videoTrack.addRenderer(renderer);
    mediaStream.addTrack(videoTrack);
    postIfCameraLocked();
  }

  public void switchCamera() {
    // The lock is checked only when the switch reports failure.
    if (!videoCapturer.switchCamera()) {
      postIfCameraLocked();
    }
  }

  public boolean isCameraLocked() {
    return videoCapturer.isCameraLocked();
  }

  public MediaStream asNativeMediaStream() {
    return mediaStream;
  }

  public void setAudioEnabled(boolean enabled) {
    audioTrack.setEnabled(enabled);
  }

  public void setCameraEnabled(boolean enabled) {
    videoTrack.setEnabled(enabled);
    // Disabling also stops the source, so the camera is not kept capturing while hidden; enabling
    // restarts it and checks a failed restart for a lock.
    if (!enabled) {
      videoSource.stop();
    } else if (!videoSource.restart()) {
      postIfCameraLocked();
    }
  }

  public void dispose() {
    mediaStream.dispose();
    videoSource.dispose();
    audioSource.dispose();
  }

  private void postIfCameraLocked() {
    // Other capture failures post nothing.
    if (videoCapturer.isCameraLocked()) {
      EventBus.postOnUiThread(new CameraLockedEvent(true));
    }
  }
}
