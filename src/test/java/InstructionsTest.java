/*
 * Opens the instructions, the entry to the right of New game, and checks that 8 pages forward and
 * 2 pages back. 2 stops at page 0, and fire returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest
{
  @Test
  public void instructionsArePagedWithEightAndTwoAndLeftWithFire() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.digit(6);
    phone.digit(5);
    phone.waitForState(11);
    assertTrue("the instructions fill more than one page", Phone.intField("dialogPageCount") > 1);
    phone.digit(8);
    assertEquals(1, Phone.intField("dialogPage"));
    phone.digit(2);
    assertEquals(0, Phone.intField("dialogPage"));
    // A second press of 2 on page 0 must leave the page unchanged.
    phone.digit(2);
    assertEquals("there is no page before the first", 0, Phone.intField("dialogPage"));
    phone.digit(5);
    phone.waitForState(3);
  }
}
