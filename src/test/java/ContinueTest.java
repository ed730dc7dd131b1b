/*
 * Plays level 6 from a save that has one walker, counts from 1 to 5 and a bridge cell, and then
 * uses Save and quit. It records the time and the walker slots. It then chooses Continue and
 * checks that the time, the counts, the two walkers with their slots, the selection and the
 * changed cell all come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
  @Test
  public void continueBringsBackWhatSaveAndQuitSaved() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    Phone.Save save = new Phone.Save(6).walker(60, 99, 1).cell(9, 5, 4);
    save.inventory = new int[] { 1, 2, 3, 4, 5, 0 };
    phone.playSelected(save, 140, 99, 0);
    // Lets the timer run, so timeLeft differs from the save's 60000.
    Thread.sleep(500);
    phone.saveAndQuit();
    int time = Phone.intField("timeLeft");
    int[] walkers = ((int[])Phone.field("spriteFixedX")).clone();

    // After Save and quit the menu sits on Continue, so fire picks it.
    phone.digit(5);
    phone.waitForState(14);
    assertEquals(6, Phone.intField("levelNumber"));
    assertEquals(time, Phone.intField("timeLeft"));
    assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0 }, (int[])Phone.field("inventory"));
    // Two walkers: the one in the save and the one playSelected added.
    assertEquals(2, Phone.used("spriteFixedX"));
    assertArrayEquals("every walker back in its own slot", walkers, (int[])Phone.field("spriteFixedX"));
    assertEquals("the selection on the same walker", 29, Phone.intField("selectedIndex"));
    assertEquals(1, ((byte[])Phone.field("spriteSelected"))[29]);
    assertEquals("a changed grid cell comes back", 4, Phone.cell(9, 5));
  }
}
