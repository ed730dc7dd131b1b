/*
 * Turns music on in Options and keeps it with right soft, which writes 1 to store A. It then turns
 * music off and drops that change with left soft, which reads the setting back from A.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
  @Test
  public void rightSoftKeepsTheMusicSettingAndLeftSoftDropsAChange() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.press('6', '6', '6', '5');
    phone.waitForState(8);
    phone.digit(6);
    assertTrue(Phone.flag("musicOn"));
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(3);
    assertEquals("music on is kept in store A", 1, Phone.record("A")[0]);

    phone.press('6', '6', '6', '5');
    phone.waitForState(8);
    // In Options, 5 turns music off.
    phone.digit(5);
    assertFalse(Phone.flag("musicOn"));
    phone.press(Phone.LEFT_SOFT);
    phone.waitForState(3);
    assertTrue("the kept setting is read back from store A", Phone.flag("musicOn"));
    // Store A still holds the kept setting.
    assertEquals(1, Phone.record("A")[0]);
  }
}
