import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrapsTest
{
  /**
   * Each trap kind stands in the way of one walker and catches it, which ends the level. Trap 20
   * lets a walker facing left pass and catches it once it has turned.
   */
  @Test
  public void everyArmedTrapKindCatchesAWalker() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.play(new Phone.Save(6).walker(130, 99, 0).object((char)20, 80, 80));
    phone.waitFor("the walker to pass trap 20", () -> Phone.walkerX(29) < 70, 5000);
    assertEquals(1, Phone.used("spriteFixedX"));
    for (char kind = 20; kind <= 27; kind++)
    {
      if (kind > 20)
      {
        // 23 and 27 catch only feet in their top two thirds, so they sit sunk in the platform
        int y = kind == 23 || kind == 27 ? 90 : 80;
        phone.play(new Phone.Save(6).walker(40, 99, 1).object(kind, 80, y));
      }
      phone.waitFor("trap " + (int)kind + " to catch the walker", () -> NightmareGameCanvas.state == 6, 8000);
      phone.press('5');
      phone.waitForState(14);
      phone.press('5');
      phone.waitForState(5);
      phone.saveAndQuit();
    }
  }
}
