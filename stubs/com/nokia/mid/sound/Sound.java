package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound (Nokia UI API), which no registry serves: the
 * phone's tone player is a device, so this one makes no noise and does not
 * decode the tone, but keeps the state a player goes through.
 */
public class Sound {

  public static final int FORMAT_TONE = 1;

  public static final int SOUND_PLAYING = 0;

  private static final int SOUND_STOPPED = 1;

  private static final int SOUND_RELEASED = 2;

  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
    if (state != SOUND_RELEASED) state = SOUND_PLAYING;
  }

  public void stop() {
    if (state != SOUND_RELEASED) state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }

  public void release() {
    state = SOUND_RELEASED;
  }
}
