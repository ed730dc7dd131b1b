/*
 * Tests each of the six commands on a walker that playSelected puts under the cursor and selects.
 * Every run starts from a fresh save of level 6, gives one command key and then leaves with
 * saveAndQuit. The game must then show the effect of that command, either in the objects or in the
 * grid cells, or by where the walker is.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandsTest
{
  /**
   * The slot playSelected's walker ends in: the save holds it as its only walker, and walkers take
   * the last of 30 slots.
   */
  private static final int WALKER = 29;

  private static int inventory(int slot)
  {
    return ((int[])Phone.field("inventory"))[slot];
  }

  private static boolean hasObject(char kind)
  {
    int[] x = (int[])Phone.field("objectX");
    char[] kinds = (char[])Phone.field("objectKind");
    for (int i = 0; i < x.length; i++) {
      // -1979 marks a free slot, so only objects in use count.
      if (x[i] != -1979 && kinds[i] == kind) {
        return true;
      }
    }
    return false;
  }

  /** Selects, gives the command key and checks that one item of its kind was spent. */
  private static void command(Phone phone, int key, int x, int y, int facing) throws Exception
  {
    phone.playSelected(new Phone.Save(6), x, y, facing);
    phone.digit(key);
    // Key k spends from inventory[k - 1]; a Save starts every count at 2, so one use leaves 1.
    assertEquals("command " + key + " spends one item", 1, inventory(key - 1));
    // Carrying out a command also drops the selection.
    assertEquals(-1, Phone.intField("selectedIndex"));
  }

  @Test
  public void eachCommandSpendsItsItemAndIsCarriedOut() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    Phone.Save empty = new Phone.Save(6);
    empty.inventory = new int[] { 0, 0, 0, 0, 0, 0 };
    phone.playSelected(empty, 60, 99, 1);
    phone.digit(3);
    // With every count at 0, key 3 leaves the count at 0 and the walker stays selected.
    assertEquals("a count of 0 refuses the command", 0, inventory(2));
    assertEquals(WALKER, Phone.intField("selectedIndex"));
    phone.digit(0);
    assertEquals("0 drops the selection", -1, Phone.intField("selectedIndex"));
    phone.saveAndQuit();

    command(phone, 1, 150, 99, 1);
    phone.waitFor("a rope down from the ledge", () -> hasObject('#'), 5000);
    phone.saveAndQuit();

    command(phone, 2, 150, 99, 1);
    phone.waitFor("a bridge over the gap", () -> Phone.cell(9, 5) == 4 && Phone.cell(10, 5) == 4, 5000);
    phone.saveAndQuit();

    command(phone, 3, 60, 99, 1);
    phone.waitFor("a blocker", () -> hasObject('$'), 5000);
    phone.saveAndQuit();

    command(phone, 4, 60, 199, 1);
    phone.waitFor("the walker to climb over the wall", () -> Phone.walkerX(WALKER) > 125, 8000);
    phone.saveAndQuit();

    command(phone, 5, 60, 99, 1);
    phone.waitFor("the walker to dig through the platform", () -> Phone.walkerY(WALKER) > 150, 8000);
    int holes = 0;
    // Counts the emptied cells in row 5 from column 1 to 8: the dig must take away exactly one.
    for (int col = 1; col <= 8; col++) {
      holes += Phone.cell(col, 5) == 0 ? 1 : 0;
    }
    assertEquals("one cell of the platform dug away", 1, holes);
    phone.saveAndQuit();

    command(phone, 6, 60, 199, 1);
    phone.waitFor("the walker to dig through the wall", () -> Phone.cell(5, 9) == 0, 12000);
  }
}
