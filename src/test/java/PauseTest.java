/*
 * Plays into a Carrot Harvest level through Phone and checks the pause menu, the help pages and
 * quitting mid-game. It also checks what hiding and showing the MIDlet do to the level timer, and
 * the program-error alert for resources that cannot be read. Hiding and showing call pauseApp and
 * startApp directly through MIDletBridge. The timing checks compare the game's counted
 * milliseconds with wall-clock sleeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu, hiding and showing, and the error alert (jobs 12, 23 and 24). */
public class PauseTest {

  @Test
  public void pauseMenuPausesContinuesAndRestartsTheLevel() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    phone.walk(Phone.RIGHT);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 6);
    assertArrayEquals(new String[] {"Pause", "Restart level", "Help", "Sound: on", "Quit Game"}, phone.menu());
    // FIRE on the first item pauses the game; while paused, the right soft key does nothing and
    // the first item reads Continue.
    phone.press(Phone.FIRE);
    phone.waitFor("state", 5);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(5, phone.number("state"));
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 6);
    assertEquals("Continue", phone.menu()[0]);
    phone.choose("Continue");
    phone.waitFor("state", 4);
    assertTrue(phone.flag("running"));
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Sound: on");
    assertFalse(phone.flag("soundOn"));
    // Restarting the level runs playerState 5 and then 3, as a death does, and puts Bobby back on
    // 7,1 of level 1.
    phone.choose("Restart level");
    phone.waitFor("playerState", 5);
    phone.waitFor("playerState", 3);
    assertEquals("7,1", phone.cell());
    assertEquals(1, phone.number("level"));
  }

  @Test
  public void restartingFromThePausedScreenCountsThePlayedTimeOnce() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    Thread.sleep(500);
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Pause");
    phone.waitFor("state", 5);
    // This is the time counted up to the pause; the second spent paused must not be added again
    // when the restart totals the level.
    long played = (Long) phone.get("accumulatedTime");
    Thread.sleep(1000);
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Restart level");
    phone.waitFor("playerState", 5);
    long counted = phone.number("totalTime");
    assertTrue(counted + " ms counted for " + played, counted - played < 500);
  }

  @Test
  public void helpPagesTurnAndGoBackToThePauseMenu() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Help");
    phone.waitFor("state", 14);
    // Page turning clamps: LEFT on page 0 stays there, and ten RIGHT presses stop on the last
    // page, 9, which has two rows.
    phone.press(Phone.LEFT);
    assertEquals(0, phone.number("helpPage"));
    for (int page = 1; page <= 10; page++) {
      phone.press(Phone.RIGHT);
    }
    assertEquals(9, phone.number("helpPage"));
    assertEquals(2, phone.number("helpRows"));
    phone.press(Phone.LEFT);
    assertEquals(8, phone.number("helpPage"));
    phone.press(Phone.FIRE);
    phone.waitFor("state", 6);
  }

  @Test
  public void quitGameWithoutAClearedLevelGoesThroughTheScoreCheckToTheTitle() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Quit Game");
    phone.waitFor("playerState", 5);
    phone.waitFor("state", 2);
  }

  @Test
  public void hidingAndShowingStopAndRestartTheLevelTimer() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    Thread.sleep(300);
    // pauseApp stops the level and folds the 300 ms played into accumulatedTime, and startApp sets
    // timerStart to the time of showing, so the 600 ms while hidden never counts.
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    assertFalse(Phone.field(phone.midlet, "running").getBoolean(null));
    long counted = (Long) phone.get("accumulatedTime");
    assertTrue(counted >= 300);
    Thread.sleep(600);
    long shown = System.currentTimeMillis();
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    Thread.sleep(200);
    assertTrue((Long) phone.get("timerStart") >= shown);
    for (int step = 0; step < 5; step++) {
      phone.walk(Phone.RIGHT);
    }
    phone.waitFor("state", 7);
    long took = System.currentTimeMillis() - shown + counted;
    // Seconds sit in bits 8 to 15 and hundredths in the low byte: 0x0C32 gives 12 * 1000 + 50 * 10
    // = 12500 ms, which must not exceed the shown time plus what was counted before hiding.
    int time = phone.number("levelTimePacked");
    assertTrue(((time >> 8 & 0xff) * 1000 + (time & 0xff) * 10) <= took);
  }

  @Test
  public void showingInTimerModeOneCountsOnFromWhatWasCounted() throws Exception {
    // Labels are optional; these are the same seven values with only the timer named.
    Phone phone = Phone.start("--appclasspath", Phone.folderWith("setting.txt", "|2| |25| |8| |0| timer |1| |1| |1|"));
    phone.newGame("Carrot Harvest");
    Thread.sleep(1000);
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    assertTrue((Long) phone.get("accumulatedTime") >= 3000);
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    Thread.sleep(200);
    // In timer mode 1, secondsElapsed in milliseconds may lead timerStart by at most a second
    // after showing, so the time counted before hiding is not added a second time.
    long counting = phone.number("secondsElapsed") * 1000L - (Long) phone.get("timerStart");
    assertTrue(counting + " ms counted again", counting <= 1000);
  }

  @Test
  public void aLevelOrImageThatCannotBeReadShowsTheProgramError() throws Exception {
    Phone phone = Phone.start();
    // Level 31 cannot be read, so loading it raises error Nr.4; a tileset file holding text raises
    // Nr.2 already at start.
    phone.loadLevel(false, 31);
    Alert alert = (Alert) Display.getDisplay(phone.midlet).getCurrent();
    assertEquals("Program error", alert.getTitle());
    assertTrue(alert.getString().startsWith("Nr.4\n"));

    phone = Phone.start("--appclasspath", Phone.folderWith("tileset.png", "not an image"));
    alert = (Alert) Display.getDisplay(phone.midlet).getCurrent();
    assertTrue(alert.getString().startsWith("Nr.2\n"));
  }
}
