/*
 * Finishes level 23, the last, and checks that going on from it clears save stores B and C, shows
 * the closing text (state 15) and returns to the menu on New game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest
{
  @Test
  public void completingTheLastLevelClearsTheSavesAndShowsTheClosingText() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    // A save with no walkers ends the level at once; the panel counts from 1, so it shows 24.
    phone.play(new Phone.Save(23));
    phone.waitForState(6);
    assertEquals(24, Phone.intField("levelNumber"));
    // Fills store C so that its removal can be seen.
    Phone.writeRecord("C", new byte[] { 5 });
    phone.digit(5);
    phone.waitForState(15);
    assertNull(Phone.record("B"));
    assertNull(Phone.record("C"));
    assertTrue(Phone.intField("dialogPageCount") >= 1);
    phone.digit(5);
    phone.waitForState(3);
    assertEquals("the menu starts at New game", 1, Phone.intField("menuIndex"));
  }
}
