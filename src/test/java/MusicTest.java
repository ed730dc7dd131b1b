import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
  private static Player player()
  {
    return (Player)Phone.field("player");
  }

  @Test
  public void tunesArePreparedOnlyWhileMusicIsOn() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    assertNull("no tune while music is off", player());
    phone.press('6', '6', '6', '5');
    phone.waitForState(8);
    phone.digit(6);
    Player menuTune = player();
    assertNotNull("turning music on starts the menu tune", menuTune);
    phone.press(Phone.RIGHT_SOFT, '5');
    phone.waitForState(14);
    assertNotNull(player());
    assertNotSame("the level start has its own tune", menuTune, player());
  }
}
