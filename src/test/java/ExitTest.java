/*
 * Picks Exit from the main menu and checks that the emulator has a different MIDlet current
 * afterwards and that the canvas state is back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    // Keeps the running MIDlet so its replacement can be told apart from it.
    X game = X.midlet;
    // 4 wraps from New game to Exit, and fire chooses it.
    phone.press('4', '5');
    phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    assertEquals(0, NightmareGameCanvas.state);
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }
}
