/**
 * Loads six vibration effects by fixed resource name, all with the same key, and plays one at a
 * time by index. play stops the current effect, then passes mode 0 when looping and 1 otherwise,
 * which VibeEffect only logs. stop clears current and requests garbage collection. A failed load
 * leaves the later slots null, and playing those is caught and logged.
 */
public final class VibrationPlayer {
  private VibeEffect current;
  private VibeEffect[] effects;
  private String deviceKey = "YOUR_VIBETONZ_LICENSE_KEY";

  public VibrationPlayer() {
    loadEffects();
  }

  private void loadEffects() {
    effects = new VibeEffect[6];
    try {
      effects[0] = new VibeEffect(deviceKey, "/death.mmv");
      effects[1] = new VibeEffect(deviceKey, "/cleared.mmv");
      effects[2] = new VibeEffect(deviceKey, "/end.mmv");
      effects[3] = new VibeEffect(deviceKey, "/title.mmv");
      effects[4] = new VibeEffect(deviceKey, "/carrot.mmv");
      effects[5] = new VibeEffect(deviceKey, "/lock.mmv");
    } catch (Exception e) {
      System.out.println("vib tone make err:" + e);
    }
  }

  public final void play(int index, boolean loop) {
    if (current != null) {
      stop();
    }
    try {
      System.out.println("vib play start:" + index);
      current = effects[index];
      if (loop) {
        current.play(0, 3);
      } else {
        current.play(1, 3);
      }
    } catch (Exception e) {
      System.out.println("vib play start err:" + index);
    }
  }

  public final void stop() {
    if (current != null) {
      current.stop();
    }
    current = null;
    System.gc();
  }
}
