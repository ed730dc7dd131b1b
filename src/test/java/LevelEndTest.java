/*
 * Ends level 6 by winning it, ends level 9 by running out of time, and ends level 6 again by
 * losing its only walker through the map bottom. It checks which panel and level each ending leads
 * to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest
{
  @Test
  public void aWonLevelLeadsToTheNextAndATimeOutReplaysTheSameLevel() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    // A walker at x 40 with an armed object of kind 21 at 80, 80; that leads to the win panel,
    // state 6.
    phone.play(new Phone.Save(6).walker(40, 99, 1).object((char)21, 80, 80));
    phone.waitForState(6);
    assertEquals("the panel names the level won, counted from 1", 7, Phone.intField("levelNumber"));
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(14);
    // The next level loads fresh, with its 5 walkers to spawn.
    assertEquals(5, Phone.intField("remainingSpawns"));
    phone.digit(5);
    phone.waitForState(5);
    phone.saveAndQuit();

    Phone.Save late = new Phone.Save(9).walker(60, 99, 1);
    // 400 ms runs out almost at once, giving the time-out panel, state 16.
    late.time = 400;
    phone.play(late);
    phone.waitForState(16);
    assertEquals(9, Phone.intField("levelNumber"));
    phone.digit(5);
    phone.waitForState(14);
    assertEquals("the same level again", 9, Phone.intField("levelNumber"));
    // A replay resets the timer to the level's own 75000, not the 400 of the save.
    assertEquals("with the level's full time", 75000, Phone.intField("timeLeft"));
    phone.digit(5);
    phone.waitForState(5);
    phone.saveAndQuit();

    // a hole through the floor and the bottom: the walker falls out of the map and is gone
    phone.play(new Phone.Save(6).walker(70, 199, 1).cell(3, 10, 0).cell(3, 11, 0));
    phone.waitForState(6);
  }
}
