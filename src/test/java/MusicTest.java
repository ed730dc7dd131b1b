/*
 * Checks that the game holds a media player only while music is on. Turning music on in Options
 * starts the menu tune. Starting level 0 from New game replaces it with the level start tune and
 * closes the menu tune, which can be seen because it leaves the emulator's list of open players.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
  private static Player player()
  {
    return (Player)Phone.field("player");
  }

  /** The emulator's list of media players that are not closed. */
  private static Vector media() throws Exception
  {
    // Manager keeps its open players in the static field vMedia.
    Field open = Manager.class.getDeclaredField("vMedia");
    open.setAccessible(true);
    return (Vector)open.get(null);
  }

  @Test
  public void tunesArePreparedOnlyWhileMusicIsOn() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    assertNull("no tune while music is off", player());
    // 6, 6, 6 and fire reach Options, state 8.
    phone.press('6', '6', '6', '5');
    phone.waitForState(8);
    // In Options, 6 turns music on.
    phone.digit(6);
    Player menuTune = player();
    assertNotNull("turning music on starts the menu tune", menuTune);
    // Right soft keeps the setting and returns to the menu; fire then starts New game.
    phone.press(Phone.RIGHT_SOFT, '5');
    phone.waitForState(14);
    assertNotNull(player());
    assertNotSame("the level start has its own tune", menuTune, player());
    assertFalse("the menu tune it replaced is closed", media().contains(menuTune));
  }
}
