/*
 * Starts the game on a first run and answers the sound prompt with music off, then checks that
 * store A changed from its defaults and that the menu is painted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartUpTest
{
  @Test
  public void answeringTheSoundPromptWithMusicOffReachesTheMenuAndSavesTheChoice() throws Exception
  {
    Phone phone = Phone.start();
    assertArrayEquals("a first start stores the defaults: music on, volume 40", new byte[] { 1, 40 }, Phone.record("A"));
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(3);
    byte[] settings = Phone.record("A");
    assertNotNull(settings);
    assertEquals("music off is saved first in store A", 0, settings[0]);
    // the menu lies over the loading picture /s.png, once showMenu has painted it
    phone.settle();
    // Masking with 0xffffff drops the alpha byte, so only the pixel's RGB colour is compared.
    assertEquals(0x14283c, phone.screen().getRGB(5, 5) & 0xffffff);
  }
}
