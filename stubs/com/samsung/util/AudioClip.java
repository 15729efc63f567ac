package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the handset's sound chip, which no desktop has. It holds the members that
 * SamsungSoundPlayer calls: the clip is read from the MIDlet's resources, and playing or stopping
 * it only prints what the chip would do.
 */
public class AudioClip {
  private final String name;
  private final byte[] data;

  public AudioClip(int type, String name) throws IOException {
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null) {
      throw new IOException("no clip " + name);
    }
    byte[] buffer = new byte[in.available()];
    in.read(buffer);
    in.close();
    this.name = name;
    this.data = buffer;
  }

  public void play(int loop, int volume) {
    System.out.println("AudioClip play " + name + " (" + data.length + " bytes) loop " + loop + " volume " + volume);
  }

  public void stop() {
    System.out.println("AudioClip stop " + name);
  }
}
