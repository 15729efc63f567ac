/*
 * Plays the shipped levels through Phone and checks each kind of tile: walls, carrots, egg nests,
 * keys and locks, traps, conveyors and rotary stones, plus the free-scrolling overview. Level 1
 * comes from New Game; later levels are reached through loadLevel, which writes a saved game at
 * that level and loads it. Cells read as row,column, and each walk returns only after the move and
 * any conveyor push have ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing the shipped levels (jobs 3 to 11). */
public class PlayTest {

  @Test
  public void newGameStartsLevelOneOfEachMode() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    assertEquals(4, phone.number("state"));
    assertEquals(1, phone.number("level"));
    assertFalse(phone.flag("eggMode"));
    assertTrue(phone.flag("showLevelLabel"));
    assertEquals(2, phone.number("carrotsLeft"));
    phone = Phone.start();
    phone.newGame("Easter Eggs");
    assertEquals(1, phone.number("level"));
    assertTrue(phone.flag("eggMode"));
    assertEquals(2, phone.number("carrotsLeft"));
  }

  @Test
  public void walkingMovesOneCellCountsStepsAndWallsBlock() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    assertEquals("7,1", phone.cell());
    // UP and LEFT from the start cell 7,1 are blocked by walls and count no step.
    phone.walk(Phone.UP);
    phone.walk(Phone.LEFT);
    assertEquals("7,1", phone.cell());
    assertEquals(0, phone.number("levelSteps"));
    phone.walk(Phone.RIGHT);
    assertEquals("7,2", phone.cell());
    assertEquals(24 + 16, phone.number("playerPixelX"));
    // The digit keys '6' and '4' move like RIGHT and LEFT; the step count still reads 0 after the
    // first move and then rises by one with each later move.
    phone.walk('6');
    assertEquals("7,3", phone.cell());
    assertEquals(1, phone.number("levelSteps"));
    phone.walk('4');
    assertEquals("7,2", phone.cell());
    assertEquals(2, phone.number("levelSteps"));
  }

  @Test
  public void carrotsOpenTheExitAndTheResultContinuesToLevelTwo() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    // The carrot cell 7,3 turns into tile 20 once it is taken; with no carrots left the exit
    // opens.
    assertEquals(20, phone.tile(7, 3));
    assertEquals(1, phone.number("carrotsLeft"));
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    assertEquals(0, phone.number("carrotsLeft"));
    phone.walk(Phone.RIGHT);
    phone.waitFor("state", 7);
    assertEquals(1, phone.number("levelSteps"));
    assertTrue(phone.number("levelTimePacked") > 0);
    // On the result screen FIRE switches to subState 1, and two left soft keys pass the name entry
    // of state 15 and go on to level 2.
    phone.press(Phone.FIRE);
    assertEquals(1, phone.number("subState"));
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 15);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 4);
    assertEquals(2, phone.number("level"));
  }

  @Test
  public void nestsAreFilledOnceLeftAndBlockThenTheExitOpens() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Easter Eggs");
    phone.walk(Phone.RIGHT);
    // A nest reads 45 while Bobby stands on it and 46 once he leaves; a filled nest blocks him, so
    // LEFT keeps him on 7,3.
    assertEquals(45, phone.tile(7, 2));
    phone.walk(Phone.RIGHT);
    assertEquals(46, phone.tile(7, 2));
    assertEquals(1, phone.number("carrotsLeft"));
    phone.walk(Phone.LEFT);
    assertEquals("7,3", phone.cell());
    phone.walk(Phone.RIGHT);
    assertEquals(0, phone.number("carrotsLeft"));
    phone.walk(Phone.RIGHT);
    phone.waitFor("state", 7);
  }

  @Test
  public void aKeyOpensItsLockAndALockRefusesWithoutOne() throws Exception {
    Phone phone = Phone.start();
    phone.loadLevel(false, 2);
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    // The second RIGHT is refused by the lock on 7,3; the key on 8,2 is taken, leaving tile 18,
    // and is used up when it opens that lock.
    assertEquals("7,2", phone.cell());
    phone.walk(Phone.DOWN);
    assertEquals(1, phone.number("keyCountA"));
    assertEquals(18, phone.tile(8, 2));
    phone.walk(Phone.UP);
    phone.walk(Phone.RIGHT);
    assertEquals("7,3", phone.cell());
    assertEquals(0, phone.number("keyCountA"));
    assertEquals(18, phone.tile(7, 3));
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    assertEquals("7,5", phone.cell());
    // With no B key, Bobby stops on 7,5.
    assertEquals(0, phone.number("keyCountB"));
  }

  @Test
  public void aSprungTrapKillsAndTheLevelRestarts() throws Exception {
    Phone phone = Phone.start();
    phone.loadLevel(false, 3);
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    // The trap reads 30 until Bobby walks off it and then 31. press is used rather than walk
    // because stepping back kills him, which runs playerState 5 then 3 and resets him to 7,1 and
    // the trap to 30.
    assertEquals(30, phone.tile(7, 3));
    phone.walk(Phone.RIGHT);
    assertEquals(31, phone.tile(7, 3));
    phone.press(Phone.LEFT);
    phone.waitFor("playerState", 5);
    phone.waitFor("playerState", 3);
    assertEquals("7,1", phone.cell());
    assertEquals(30, phone.tile(7, 3));
  }

  @Test
  public void conveyorsPushRefuseEntryAgainstThemAndTheSwitchReversesThem() throws Exception {
    Phone phone = Phone.start();
    phone.loadLevel(false, 4);
    // One RIGHT carries Bobby by conveyor from 7,1 to 7,3 yet counts one step, and DOWN against
    // the conveyor is refused.
    phone.walk(Phone.RIGHT);
    assertEquals("7,3", phone.cell());
    assertEquals(1, phone.number("levelSteps"));
    phone.walk(Phone.DOWN);
    assertEquals("7,3", phone.cell());
    // Stepping on the switch reverses the conveyors around it, so all four tiles checked here
    // change and the way down to 9,3 opens.
    phone.walk(Phone.RIGHT);
    assertEquals(39, phone.tile(7, 4));
    assertEquals(40, phone.tile(7, 2));
    assertEquals(43, phone.tile(8, 3));
    assertEquals(42, phone.tile(8, 5));
    assertEquals(41, phone.tile(9, 4));
    phone.walk(Phone.LEFT);
    phone.walk(Phone.DOWN);
    assertEquals("9,3", phone.cell());
  }

  @Test
  public void rotaryStonesTurnOnceLeftKeepTheirEntryRulesAndTheSwitchTurnsAll() throws Exception {
    Phone phone = Phone.start();
    phone.loadLevel(false, 5);
    phone.walk(Phone.RIGHT);
    phone.walk(Phone.RIGHT);
    // After Bobby crosses 7,2 the stone there reads 29, and both LEFT back into it and DOWN into
    // 8,3 are refused; the switch then turns the four stones checked.
    assertEquals(29, phone.tile(7, 2));
    phone.walk(Phone.LEFT);
    assertEquals("7,3", phone.cell());
    phone.walk(Phone.DOWN);
    assertEquals("7,3", phone.cell());
    phone.walk(Phone.RIGHT);
    assertEquals(28, phone.tile(7, 2));
    assertEquals(25, phone.tile(8, 3));
    assertEquals(23, phone.tile(7, 4));
    assertEquals(22, phone.tile(6, 5));
  }

  @Test
  public void fireTogglesTheOverview() throws Exception {
    Phone phone = Phone.start();
    phone.newGame("Carrot Harvest");
    // FIRE turns on free scrolling, in which arrow keys move the view and not Bobby; '5' turns it
    // off and resets viewX to 0.
    phone.press(Phone.FIRE);
    assertTrue(phone.flag("freeScroll"));
    phone.press(Phone.RIGHT);
    assertTrue(phone.number("viewX") > 0);
    assertEquals("7,1", phone.cell());
    phone.press('5');
    assertFalse(phone.flag("freeScroll"));
    assertEquals(0, phone.number("viewX"));
  }
}
