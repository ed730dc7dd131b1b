/*
 * Checks how the main menu moves with 4 and 6. With no save, Continue (index 0) is skipped in both
 * directions, so moving wraps between New game (1) and Exit (5).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
  @Test
  public void fourAndSixCycleTheEntriesAndSkipContinueWithoutASave() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    assertEquals("the menu opens at New game", 1, Phone.intField("menuIndex"));
    phone.digit(4);
    assertEquals("left from New game wraps to Exit, past Continue", 5, Phone.intField("menuIndex"));
    phone.digit(6);
    assertEquals("right from Exit wraps to New game, past Continue", 1, Phone.intField("menuIndex"));
    phone.digit(6);
    // Moving right from New game goes to the next entry, index 2.
    assertEquals(2, Phone.intField("menuIndex"));
  }
}
