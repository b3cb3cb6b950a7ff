/*
 * Plays short enter, leave and chat sounds through one lazily created SoundPool, allowing at most
 * four streams. The constructor reads ApplicationContext, so init must have run before the first
 * get. It loads each raw resource and stores the returned sound id under its SOUND_ constant in a
 * SparseArray. playSound looks up that id.
 */
package in.appear.client.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import in.appear.client.R;

public class SoundManager {

  private static SoundManager instance;

  public static SoundManager get() {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }

  private final SoundPool soundPool;
  private final SparseArray<Integer> soundPoolMap;
  private final AudioManager audioManager;

  public static final int SOUND_ENTER = 0;
  public static final int SOUND_LEAVE = 1;
  public static final int SOUND_CHAT = 2;

  public @interface Sound {
  }

  public static final int maxSounds = 4;

  private SoundManager() {
    Context context = ApplicationContext.get();

    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    soundPool = buildSoundPool();
    soundPoolMap = new SparseArray<>();
    // The map keys are the SOUND_ constants, and the values are the ids that SoundPool returns
    // from load. playSound needs those ids, not the constants.
    soundPoolMap.put(SOUND_ENTER, soundPool.load(context, R.raw.enter, 1));
    soundPoolMap.put(SOUND_LEAVE, soundPool.load(context, R.raw.leave, 1));
    soundPoolMap.put(SOUND_CHAT, soundPool.load(context, R.raw.chat, 1));
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private SoundPool buildSoundPool() {
    SoundPool pool;
    // On Lollipop and later, the pool is built with audio attributes. Older versions use the
    // deprecated constructor on the music stream with the same stream limit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();

      pool = new SoundPool.Builder()
              .setMaxStreams(maxSounds)
              .setAudioAttributes(audioAttributes)
              .build();
    } else {
      //noinspection deprecation
      pool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
    }
    return pool;
  }

  public void playSound(@Sound int index) {
    int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Any index other than the three constants has no entry, so get returns null, and unboxing it
    // throws NullPointerException. Both channels use the music stream's current volume, at
    // priority 1, with no loop and normal rate.
    soundPool.play(soundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
  }

}
