/*
 * Loads four MIDI resources into realized players at construction, then plays one at a time by
 * index through static methods. play stops the current player first, so only the last requested
 * tune sounds. A loop count of -1 repeats endlessly, and 1 plays once. A resource that fails to
 * load leaves a null slot, and playing that slot is caught and logged.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
  public static Player[] players;
  private static Player current;

  public MidiPlayer() {
    // The array is static and replaced on each construction; before any construction, play only
    // logs an error.
    players = new Player[4];
    System.out.println("mid sound make");
    players[0] = loadPlayer("/death.mid");
    players[1] = loadPlayer("/cleared.mid");
    players[2] = loadPlayer("/end.mid");
    players[3] = loadPlayer("/title.mid");
  }

  public final static void play(int idx, boolean loop) {
    if (current != null) stop();

    try {
      current = players[idx];
      current.setLoopCount(loop ? -1 : 1);
      current.start();
      System.out.println("sound play:" + idx);
    } catch (Exception ex) {
      System.out.println("sound play err:" + idx);
    }
  }

  public final static void stop() {
    try {
      if (current != null) current.stop();
    } catch (Exception ex) {
    }
  }

  private static Player loadPlayer(String resource) {
    Player player = null;
    try {
      // The leading slash makes each path absolute from the classpath root, whichever class is
      // used for the lookup.
      InputStream open = new String("temp").getClass().getResourceAsStream(resource);
      if (open != null) {
        player = Manager.createPlayer(open, "audio/midi");
        player.realize();
      }
      try {
        open.close();
      } catch (Exception ex) {
      }
    } catch (Exception ex) {
      System.out.println(resource + "..." + ex);
    }
    return player;
  }
}
