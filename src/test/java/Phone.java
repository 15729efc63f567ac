import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as a phone runs it: MicroEmulator without a window and with in-memory record stores
 * loads the MIDlet through its own MIDlet class loader, and the test presses keys on its canvas.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  MIDlet midlet;
  Object canvas;

  /** Starts the MIDlet and waits for the title screen; extra arguments go to the emulator. */
  static Phone start(String... arguments) throws Exception {
    List<String> all = new ArrayList<String>(Arrays.asList(arguments));
    all.add("Bobby");
    if (MIDletBridge.getMicroEmulator() != null) {
      MIDletBridge.getRecordStoreManager().deleteStores();
    }
    Headless.main(all.toArray(new String[0]));
    Phone phone = new Phone();
    phone.attach();
    return phone;
  }

  /** A folder holding one file, to put ahead of the shipped resources with --appclasspath. */
  static String folderWith(String file, String text) throws Exception {
    File folder = Files.createTempDirectory("resources").toFile();
    FileWriter writer = new FileWriter(new File(folder, file));
    writer.write(text);
    writer.close();
    return folder.getPath();
  }

  /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
  void restart() throws Exception {
    Field instance = Common.class.getDeclaredField("instance");
    instance.setAccessible(true);
    ((Common) instance.get(null)).initMIDlet(true);
    attach();
  }

  private void attach() throws Exception {
    midlet = MIDletBridge.getCurrentMIDlet();
    canvas = field(midlet, "canvas").get(midlet);
    waitFor("state", 2);
    if (Display.getDisplay(midlet).getCurrent() == canvas) {
      waitFor("startupPending", false);
      Thread.sleep(100);
    }
  }

  static Field field(Object target, String name) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  Object get(String name) throws Exception {
    return field(canvas, name).get(canvas);
  }

  int number(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  boolean flag(String name) throws Exception {
    return (Boolean) get(name);
  }

  String[] menu() throws Exception {
    return Arrays.copyOf((String[]) get("menuItems"), number("menuCount"));
  }

  /** Presses and releases a key, giving the game loop a few ticks to read it. */
  void press(int key) throws Exception {
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    Thread.sleep(120);
    canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    Thread.sleep(60);
  }

  /** Moves the menu cursor to the item and selects it. */
  void choose(String item) throws Exception {
    int index = Arrays.asList(menu()).indexOf(item);
    if (index < 0) {
      throw new AssertionError(item + " not in " + Arrays.toString(menu()));
    }
    while (number("menuSel") != index) {
      press(DOWN);
    }
    press(SOFT_LEFT);
  }

  /** From the title: a new game in the mode, up to the moment Bobby can walk. */
  void newGame(String mode) throws Exception {
    press(SOFT_LEFT);
    choose("New Game");
    choose(mode);
    waitFor("playerState", 3);
  }

  /** Saves a game at the level in the mode's slot, and loads it from the main menu. */
  void loadLevel(boolean egg, int level) throws Exception {
    RecordStore store = RecordStore.openRecordStore("BobbySaveGame1", true);
    byte[] slot = {0, 0, 0, (byte) level, 0, 0, 0, 1, 0, 0, 0, 1};
    byte[] empty = new byte[12];
    store.addRecord(null, 0, 0);
    store.addRecord(egg ? empty : slot, 0, 12);
    store.addRecord(egg ? slot : empty, 0, 12);
    store.closeRecordStore();
    press(SOFT_LEFT);
    choose("Load Game");
    waitFor("playerState", 3);
  }

  /** Plays level 1 of Carrot Harvest to its result screen. */
  void finishLevelOne() throws Exception {
    newGame("Carrot Harvest");
    for (int step = 0; step < 5; step++) {
      walk(RIGHT);
    }
    waitFor("state", 7);
  }

  /** A name as the game keeps it: nameChars, or one entry of a list's names. */
  String name(String field, int index) throws Exception {
    Object names = get(field);
    return new String(names instanceof char[] ? (char[]) names : ((char[][]) names)[index]);
  }

  /** One step with a direction key, and any conveyor push after it. */
  void walk(int key) throws Exception {
    press(key);
    do {
      waitFor("moveRemaining", 0);
      Thread.sleep(80);
    } while (number("moveRemaining") != 0);
  }

  int tile(int row, int col) throws Exception {
    return ((byte[][]) get("tileMap"))[row][col];
  }

  String cell() throws Exception {
    return number("playerRow") + "," + number("playerCol");
  }

  void waitFor(String name, Object value) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!value.equals(get(name))) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
      }
      Thread.sleep(20);
    }
  }
}
