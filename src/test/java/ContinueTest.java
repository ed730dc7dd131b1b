import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ContinueTest
{
  private static int[] walkers()
  {
    int[] x = ((int[])Phone.field("spriteFixedX")).clone();
    Arrays.sort(x);
    return x;
  }

  @Test
  public void continueBringsBackWhatSaveAndQuitSaved() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    Phone.Save save = new Phone.Save(6).walker(60, 99, 1).walker(140, 99, 0).cell(9, 5, 4);
    save.inventory = new int[] { 1, 2, 3, 4, 5, 0 };
    phone.play(save);
    Thread.sleep(500);
    phone.saveAndQuit();
    int time = Phone.intField("timeLeft");
    int[] walkers = walkers();

    phone.digit(5);
    phone.waitForState(14);
    assertEquals(6, Phone.intField("levelNumber"));
    assertEquals(time, Phone.intField("timeLeft"));
    assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0 }, (int[])Phone.field("inventory"));
    assertEquals(2, Phone.used("spriteFixedX"));
    assertArrayEquals(walkers, walkers());
    assertEquals("a changed grid cell comes back", 4, Phone.cell(9, 5));
  }
}
