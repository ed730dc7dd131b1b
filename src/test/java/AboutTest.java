/*
 * Opens About from the main menu with 6, 6 and fire, checks its six credit lines fit one dialog
 * page, and leaves with left soft back to the menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class AboutTest
{
  @Test
  public void aboutShowsTheCreditLinesAndLeftSoftReturnsToTheMenu() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.press('6', '6', '5');
    phone.waitForState(12);
    assertEquals(6, ((Vector)Phone.field("lines")).size());
    assertEquals(1, Phone.intField("dialogPageCount"));
    phone.press(Phone.LEFT_SOFT);
    phone.waitForState(3);
  }
}
