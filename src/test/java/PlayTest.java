/*
 * Plays level 0 as shipped, from New game. The first walker must appear 13 px right of the spawn
 * point, fall onto the platform and walk right. It must then pick up the item, raising command 1's
 * count to 3, and in the end every walker must be caught, which opens the win panel, state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
  /** Level 0 as the game ships it: walkers spawn, fall, walk over an item and into the trap. */
  @Test
  public void walkersSpawnWalkPickUpTheItemAndAllEndInTheTrap() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    // Fire starts New game and then play; the tutorial page that opens is closed by the next fire.
    phone.press('5', '5');
    phone.waitForState(5);
    phone.digit(5);
    phone.waitFor("the first walker", () -> Phone.used("spriteFixedX") > 0);
    int spawnPointX = Phone.intField("spawnPointX");
    // A 3 px slack allows for movement between the spawn and the read.
    assertTrue("it appears 13 px right of the spawn point", Math.abs(Phone.walkerX(29) - (spawnPointX + 13)) <= 3);
    int spawnY = Phone.walkerY(29);
    // 97 is the y where the walker stands on the platform.
    phone.waitFor("it to fall onto the platform", () -> Phone.walkerY(29) >= 97);
    assertTrue(Phone.walkerY(29) > spawnY);
    phone.waitFor("it to walk right", () -> Phone.walkerX(29) > spawnPointX + 20);
    phone.waitFor("the item under way to be picked up", () -> ((int[])Phone.field("inventory"))[0] == 3);
    assertEquals(0, Phone.used("itemX"));
    phone.waitFor("every walker caught", () -> NightmareGameCanvas.state == 6, 30000);
  }
}
