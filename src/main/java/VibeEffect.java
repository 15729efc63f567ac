/*
 * Loads one vibration effect file from resources and plays or stops it on the shared VibeTonz
 * device. The constructor checks that the VibeTonz class loads, reads the whole resource, and
 * opens the device if this is the first load. It then opens the bytes as an in-memory effect. The
 * playing flag lets play and stop act only on alternate calls. Without support, both just toggle
 * the flag.
 */
import com.immersion.VibeTonz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class VibeEffect {
  /**
   * Static, so each construction overwrites it with the same class check; Bobby reads it to decide
   * whether to release the device.
   */
  public static boolean available = false;
  private int handle;
  private int effectId;
  private boolean playing = false;

  public VibeEffect(String key, String path) throws IOException {
    available = this.checkSupport();
    if (available) {
      InputStream stream = null;

      try {
        stream = this.getClass().getResourceAsStream(path);
        // The data is read until the end of the stream, however many bytes each call returns.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // A read of zero bytes also ends the loop, just like -1 at end of stream.
        for (int count; (count = stream.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, count);
        }
        byte[] data = bytes.toByteArray();
        // the device is opened once, with the key of the first effect loaded
        if (!VibeDevice.initialized) {
          VibeDevice.initialized = true;
          VibeDevice.deviceKey = key;
          VibeDevice.init();
        }

        this.handle = VibeTonz.OpenIVTMemoryFile(data);
      } catch (Exception e) {
        System.out.println("VibeTonz create err:" + e);
      } finally {
        try {
          stream.close();
        } catch (Exception e) {
        }

      }
    }

    this.playing = false;
  }

  private boolean checkSupport() {
    boolean supported;
    try {
      Class.forName("com.immersion.VibeTonz");
      System.out.println("vibtone support");
      supported = true;
    } catch (Exception e) {
      System.out.println("vibtone not support");
      supported = false;
    }

    return supported;
  }

  /**
   * mode and count are only logged; the effect always starts with the same arguments.
   */
  public final void play(int mode, int count) {
    if (!this.playing) {
      System.out.println("play vib tone:" + mode + "." + count);
      this.playing = true;
      if (available) {
        this.effectId = VibeTonz.PlayIVTEffect(VibeDevice.deviceHandle, this.handle, 0);
      }

    }
  }

  public final void stop() {
    if (this.playing) {
      if (available) {
        VibeTonz.StopPlayingEffect(VibeDevice.deviceHandle, this.effectId);
      }

      this.playing = false;
    }
  }
}
