/*
 * Routes call audio between the speakerphone and a headset. Creation forces the speaker path, and
 * each received broadcast decides the route again. A plugged wired headset or active Bluetooth
 * A2DP selects MODE_IN_CALL with the speaker off; otherwise MODE_IN_COMMUNICATION with the speaker
 * on.
 */
package in.appear.client.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

public class HeadsetPlugReceiver extends BroadcastReceiver {

  public HeadsetPlugReceiver() {
    forceAudioToSpeakerphone();
  }

  private void forceAudioToSpeakerphone() {
    routeAudio(false);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context != null && intent != null) {
      if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        // The plug intent's "state" extra is 1 when plugged; a missing extra defaults to 0 and is
        // treated as unplugged.
        routeAudio(intent.getIntExtra("state", 0) == 1);
      } else {
        routeAudio(false);
      }
    }
  }

  private void routeAudio(boolean isHeadphoneConnected) {
    try {
      AudioManager audioManager = (AudioManager) ApplicationContext.get()
                                                        .getSystemService(Context.AUDIO_SERVICE);
      // Bluetooth A2DP counts as a headset even when the argument is false, so the constructor's
      // forced routing still keeps the speaker off while A2DP is on.
      boolean isHeadsetOrBluetooth = isHeadphoneConnected || audioManager.isBluetoothA2dpOn();
      audioManager.setMode(isHeadsetOrBluetooth ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
      audioManager.setSpeakerphoneOn(!isHeadsetOrBluetooth);
    } catch (SecurityException e) {
      LogUtil.error(getClass(), "Didn't have permission to change audio settings.");
    }
  }
}
