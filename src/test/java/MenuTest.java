/*
 * Drives the game through Phone, which runs it in a headless MicroEmulator, presses keys on its
 * canvas and reads the canvas's private fields. It checks start-up, the main menu, the text
 * screens, the sound option, quitting and the settings file. Each Phone.start wipes the record
 * stores of an emulator that is already running, so only restart carries saved options over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Start, the main menu and what it opens (jobs 1, 2, 17, 18, 19 and 22). */
public class MenuTest {

  @Test
  public void startShowsTheTitleWithMusicAndCreatesTheOptions() throws Exception {
    Phone phone = Phone.start();
    assertEquals(100, phone.number("loadStep"));
    assertTrue(phone.flag("soundOn"));
    assertTrue(phone.flag("soundStarted"));
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("BobbyOptions1"));
  }

  @Test
  public void mainMenuWrapsSelectsAndGoesBack() throws Exception {
    Phone phone = Phone.start();
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 3);
    assertArrayEquals(new String[] {"New Game", "Top 10 Highscore", "Top level times", "Sound: on", "Manual", "Credits", "Quit Game"}, phone.menu());
    // Selection wraps: UP from index 0 goes to 6, the last of the seven items, and DOWN from there
    // returns to 0.
    phone.press(Phone.UP);
    assertEquals(6, phone.number("menuSel"));
    phone.press(Phone.DOWN);
    assertEquals(0, phone.number("menuSel"));
    phone.press(Phone.FIRE);
    phone.waitFor("state", 11);
    assertArrayEquals(new String[] {"Carrot Harvest", "Easter Eggs"}, phone.menu());
    // The right soft key backs out one screen at a time: from the mode chooser to the main menu,
    // then to the title state that start waits for.
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2);
  }

  @Test
  public void manualAndCreditsAreWrappedScrollAndGoBack() throws Exception {
    Phone phone = Phone.start();
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Manual");
    phone.waitFor("state", 13);
    assertTrue(phone.number("textLineCount") > phone.number("visibleRows"));
    phone.press(Phone.DOWN);
    assertEquals(1, phone.number("textScroll"));
    phone.press(Phone.UP);
    assertEquals(0, phone.number("textScroll"));
    phone.press(Phone.FIRE);
    phone.waitFor("state", 3);
    phone.choose("Credits");
    phone.waitFor("state", 13);
    // The credits are shown through the help text field.
    assertEquals(phone.get("creditsText"), phone.get("helpText"));
    assertTrue(phone.number("textLineCount") > 3);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3);
  }

  @Test
  public void soundSettingIsKeptForTheNextStart() throws Exception {
    Phone phone = Phone.start();
    phone.press(Phone.SOFT_LEFT);
    // choose ends with the left soft key, which toggles sound in place, so the menu stays open and
    // item 3 is relabelled.
    phone.choose("Sound: on");
    assertFalse(phone.flag("soundOn"));
    assertEquals("Sound: off", phone.menu()[3]);
    phone.choose("Quit Game");
    // restart keeps the record stores, so the saved option keeps sound off and the music never
    // starts.
    phone.restart();
    assertFalse(phone.flag("soundOn"));
    assertFalse(phone.flag("soundStarted"));
  }

  @Test
  public void quitGameEndsTheMidlet() throws Exception {
    Phone phone = Phone.start();
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Quit Game");
    // The pause gives the emulator time to drop the destroyed MIDlet as its current one.
    Thread.sleep(200);
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void settingsFileSetsEverySwitchAndPicksThePlayer() throws Exception {
    Phone phone = Phone.start();
    assertEquals(2, phone.number("audioMode"));
    assertNull(phone.get("soundPlayer"));
    // MidiPlayer must come from the MIDlet's class loader, because Phone loads the game through
    // its own.
    Class<?> midi = phone.midlet.getClass().getClassLoader().loadClass("MidiPlayer");
    assertEquals(4, ((Object[]) midi.getField("players").get(null)).length);

    // The file holds one value between bars for each switch, in the order audio, tick, size,
    // style, timer, sound, hide, and its folder goes ahead of the shipped resources.
    phone = Phone.start("--appclasspath", Phone.folderWith("setting.txt", "audio |4| tick |30| size |16| style |1| timer |1| sound |0| hide |0|"));
    assertEquals("SamsungSoundPlayer", phone.get("soundPlayer").getClass().getName());
    // tickInterval is static, so it is read with a null target.
    assertEquals(30, Phone.field(phone.midlet, "tickInterval").getInt(null));
    assertEquals(16, phone.number("fontSize"));
    assertEquals(1, phone.number("fontStyle"));
    assertEquals(1, phone.number("timerMode"));
    assertEquals(0, phone.number("soundMode"));
    assertEquals(0, phone.number("pauseOnHide"));
  }
}
