/*
 * Checks that New game deletes save stores B and C and starts level 0. Starting play saves the
 * level to B and shows the tutorial, which fire closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
  @Test
  public void newGameClearsTheSavesAndStartsLevelZeroWithItsTutorial() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    // Stores filled beforehand so that their removal can be seen.
    Phone.writeRecord("B", new byte[] { 5 });
    Phone.writeRecord("C", new byte[] { 5 });
    phone.digit(5);
    phone.waitForState(14);
    assertNull(Phone.record("B"));
    assertNull(Phone.record("C"));
    assertEquals(0, Phone.intField("levelNumber"));
    phone.digit(5);
    phone.waitForState(5);
    // The first byte of store B is the level number.
    assertEquals("fire saves level 0 to store B", 0, Phone.record("B")[0]);
    assertTrue("the tutorial page /0.d is shown", Phone.flag("tutorialActive"));
    assertTrue(Phone.intField("dialogPageCount") >= 1);
    phone.digit(5);
    assertFalse(Phone.flag("tutorialActive"));
  }
}
