/*
 * Digs down and then sideways on level 6 next to solid ground (value 2), and then digs down
 * through a bottom row made diggable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiggingTest
{
  private static int action()
  {
    // Action byte of slot 29: 5 while digging down, 6 while digging sideways, 0 once it walks
    // again.
    return ((byte[])Phone.field("spriteAction"))[29];
  }

  /** Solid ground (2) is never dug: digging down stops on it, digging sideways steps back from it. */
  @Test
  public void solidGroundStopsDigging() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.playSelected(new Phone.Save(6), 60, 199, 0);
    phone.digit(5);
    phone.waitFor("digging down", () -> action() == 5);
    phone.waitFor("the dig to end", () -> action() == 0, 10000);
    // Cells are 20 px wide, so x divided by 20 gives the column.
    int col = Phone.walkerX(29) / 20;
    assertEquals("the floor of 1 is dug", 0, Phone.cell(col, 10));
    assertEquals("the solid ground under it is not", 2, Phone.cell(col, 11));
    Thread.sleep(300);
    // Row 10 spans y 200 to 219, so the feet stay in the dug cell.
    assertTrue("the walker stands in the pit", Phone.walkerY(29) >= 200 && Phone.walkerY(29) < 220);
    phone.saveAndQuit();

    phone.playSelected(new Phone.Save(6), 30, 99, 0);
    phone.digit(6);
    phone.waitFor("digging sideways", () -> action() == 6);
    phone.waitFor("the dig to end", () -> action() == 0, 5000);
    // The walker started at x 30 facing left, toward column 0, and must end right of x 40.
    assertTrue("the walker steps back from the border", Phone.walkerX(29) > 40);
    assertEquals(2, Phone.cell(0, 4));
    phone.saveAndQuit();

    // a diggable bottom row: the walker digs out of the map and is gone
    Phone.Save bottom = new Phone.Save(6).cell(2, 11, 1).cell(3, 11, 1).cell(4, 11, 1).cell(5, 11, 1);
    phone.playSelected(bottom, 70, 199, 1);
    phone.digit(5);
    phone.waitFor("the walker to dig out of the map", () -> Phone.used("spriteFixedX") == 0, 10000);
    // With no walker left, the level ends on the win panel, state 6.
    phone.waitForState(6);
  }
}
