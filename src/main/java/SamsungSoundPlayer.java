/*
 * Wraps the vendor AudioClip API with six clips, taking the extension from the type code: .mfm for
 * type 4, .mmf otherwise. play stops the current clip, then starts the chosen one with a first
 * argument of 0 when looping and 1 otherwise. stop clears current and requests garbage collection.
 * All clips load in one try, so a failure leaves the later slots null, and playing those is caught
 * and logged.
 */
import com.samsung.util.AudioClip;

public final class SamsungSoundPlayer {
  private AudioClip[] clips;
  private AudioClip current;

  public SamsungSoundPlayer(int type) {
    this.clips = new AudioClip[6];
    String ext;
    if (type == 1) {
      ext = ".mmf";
    } else if (type == 4) {
      ext = ".mfm";
    } else {
      ext = ".mmf";
    }

    try {
      this.clips[0] = new AudioClip(type, "/death" + ext);
      this.clips[1] = new AudioClip(type, "/cleared" + ext);
      this.clips[2] = new AudioClip(type, "/end" + ext);
      this.clips[3] = new AudioClip(type, "/title" + ext);
      this.clips[4] = new AudioClip(type, "/carrot" + ext);
      this.clips[5] = new AudioClip(type, "/lock" + ext);
    } catch (Exception e) {
      System.out.println("samsung sound make err");
    }
  }

  public final void play(int index, boolean loop) {
    System.out.println("play sb:" + index);
    if (this.current != null) {
      this.stop();
    }

    try {
      this.current = this.clips[index];
      if (loop) {
        this.current.play(0, 3);
      } else {
        this.current.play(1, 3);
      }

      System.out.println("sound play:" + index);
    } catch (Exception e) {
      System.out.println("sound play err:" + index);
    }

  }

  public final void stop() {
    if (this.current != null) {
      this.current.stop();
    }

    this.current = null;
    System.gc();
  }
}
