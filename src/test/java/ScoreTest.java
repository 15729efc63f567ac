/*
 * Plays levels through Phone and checks what the record stores keep: best level times with names,
 * the saved next level, the Top 10 for each mode, and the end of a mode after its last level. In
 * BobbySaveGame1, record 2 holds the Carrot Harvest slot and record 3 the Easter Eggs slot, each
 * as three big-endian ints that start with the level. restart keeps the stores between runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Best level times, saved games, the Top 10 and the end of a mode (jobs 13 to 16, 20, 21). */
public class ScoreTest {

  @Test
  public void aNewBestTimeTakesANameThatTopLevelTimesShows() throws Exception {
    Phone phone = Phone.start();
    phone.finishLevelOne();
    phone.press(Phone.FIRE);
    assertEquals(1, phone.number("subState"));
    // With fresh stores, any finish is a new best time and is stored as the same packed value.
    assertEquals(phone.number("levelTimePacked"), ((int[]) phone.get("bestTimes"))[0]);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 15);
    // In name entry, FIRE adds the current letter and RIGHT moves to the next one, so FIRE, RIGHT,
    // FIRE gives AB; the right soft key deletes one letter and does nothing on an empty name.
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, phone.number("nameLength"));
    phone.press(Phone.FIRE);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    assertEquals("AB    ", phone.name("nameChars", 0).substring(0, 6));
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(1, phone.number("nameLength"));
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 4);
    assertEquals(2, phone.number("level"));

    phone.restart();
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Top level times");
    phone.choose("Carrot Harvest");
    phone.waitFor("state", 8);
    // Names are kept padded with spaces to six characters.
    assertEquals("A     ", phone.name("bestNames", 0));
    assertEquals(60, phone.number("scrollRows"));
  }

  @Test
  public void theNextLevelIsSavedAndLoadGameResumesItOrAsksForTheMode() throws Exception {
    Phone phone = Phone.start();
    phone.finishLevelOne();
    phone.restart();
    phone.press(Phone.SOFT_LEFT);
    assertEquals("Load Game", phone.menu()[0]);
    phone.choose("Load Game");
    phone.waitFor("state", 4);
    assertEquals(2, phone.number("level"));
    // Finishing level 1 saved level 2 together with its step total, so after a restart Load Game
    // heads the menu and resumes that game.
    assertEquals(1, phone.number("totalSteps"));

    RecordStore store = RecordStore.openRecordStore("BobbySaveGame1", false);
    // With a game now in both slots, Load Game asks for the mode; the egg slot is set to level 7
    // here.
    store.setRecord(3, new byte[] {0, 0, 0, 7, 0, 0, 0, 9, 0, 0, 0, 9}, 0, 12);
    store.closeRecordStore();
    phone.restart();
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Load Game");
    phone.waitFor("state", 11);
    phone.choose("Easter Eggs");
    phone.waitFor("state", 4);
    assertTrue(phone.flag("eggMode"));
    assertEquals(7, phone.number("level"));
  }

  @Test
  public void aRankingRunEntersItsNameIntoTheTop10() throws Exception {
    Phone phone = Phone.start();
    phone.finishLevelOne();
    phone.press(Phone.FIRE);
    // After the result screen goes on to level 2, quitting lands in state 9, whose FIRE leads to
    // name entry and then to the Top 10.
    phone.press(Phone.FIRE);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 4);
    phone.waitFor("playerState", 3);
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Quit Game");
    phone.waitFor("state", 9);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 15);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 10);
    // The entry records one level cleared, the run's packed total time and the name that was
    // entered.
    assertEquals(1, ((byte[]) phone.get("topLevels"))[0]);
    assertEquals(phone.number("totalTimePacked"), ((int[]) phone.get("topTimes"))[0]);
    assertEquals(phone.name("nameChars", 0).charAt(0), phone.name("topNames", 0).charAt(0));
    phone.press(Phone.DOWN);
    assertTrue(phone.number("scrollOffset") > 0);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2);
  }

  @Test
  public void scoreListsAreKeptPerModeScrollAndGoBackToTheMenu() throws Exception {
    Phone phone = Phone.start();
    phone.press(Phone.SOFT_LEFT);
    phone.choose("Top 10 Highscore");
    phone.choose("Easter Eggs");
    phone.waitFor("state", 10);
    assertTrue(phone.flag("eggMode"));
    phone.press(Phone.DOWN);
    assertTrue(phone.number("scrollOffset") > 0);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    assertEquals(0, phone.number("scrollOffset"));
    phone.press(Phone.FIRE);
    phone.waitFor("state", 3);
    phone.choose("Top level times");
    phone.choose("Easter Eggs");
    phone.waitFor("state", 8);
    assertEquals(40, phone.number("scrollRows"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3);
  }

  @Test
  public void theLastLevelClearsTheSlotAndEndsWithTheEndScreenThenTheHighScore() throws Exception {
    Phone phone = Phone.start();
    // Finishing level 20 in the egg slot zeroes record 3, and the result leads to state 12 at
    // level 21, then to state 9 and the Top 10 with 20 levels recorded.
    phone.loadLevel(true, 20);
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    phone.waitFor("state", 7);
    RecordStore store = RecordStore.openRecordStore("BobbySaveGame1", false);
    assertArrayEquals(new byte[12], store.getRecord(3));
    store.closeRecordStore();
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 12);
    assertEquals(21, phone.number("level"));
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 9);
    phone.press(Phone.SOFT_LEFT);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 10);
    assertEquals(20, ((byte[]) phone.get("topLevels"))[0]);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2);
    phone.press(Phone.SOFT_LEFT);
    // Once the slot is cleared, the main menu no longer offers Load Game.
    assertFalse(Arrays.asList(phone.menu()).contains("Load Game"));
  }
}
