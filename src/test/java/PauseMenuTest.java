/*
 * Checks each entry of the pause menu in level 6: Continue, Restart level, Options and Save and
 * quit. It also checks that hiding the canvas behind another screen pauses the game, and that
 * starting the app again shows the canvas.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest
{
  @Test
  public void pauseMenuContinuesRestartsOpensOptionsAndSavesAndQuits() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.play(new Phone.Save(6).walker(60, 99, 1));
    // Left soft opens the pause menu, state 4; fire on its first entry continues play.
    phone.press(Phone.LEFT_SOFT);
    phone.waitForState(4);
    phone.digit(5);
    phone.waitForState(5);

    Display display = Display.getDisplay(X.midlet);
    Displayable canvas = display.getCurrent();
    // Another screen covering the canvas makes the game pause, state 4.
    display.setCurrent(new Form("call"));
    phone.waitForState(4);
    MIDletBridge.getMIDletAccess().startApp();
    phone.waitFor("the game screen", () -> display.getCurrent() == canvas);

    // The second entry, Restart level, reloads level 6 with no walker out and 5 still to spawn.
    phone.press('6', '5');
    phone.waitForState(14);
    assertEquals("Restart level reloads the level", 0, Phone.used("spriteFixedX"));
    assertEquals(5, Phone.intField("remainingSpawns"));
    phone.digit(5);
    phone.waitForState(5);

    // Right soft also opens the pause menu; 6, 6 and fire reach Options, state 19.
    phone.press(Phone.RIGHT_SOFT, '6', '6', '5');
    phone.waitForState(19);
    phone.press(Phone.LEFT_SOFT);
    phone.waitForState(4);
    // The fourth entry, Save and quit, writes level 6 to store B and returns to the menu.
    phone.press('6', '6', '6', '5');
    phone.waitForState(3);
    assertEquals(6, Phone.record("B")[0]);
    assertEquals("the menu now offers Continue", 0, Phone.intField("menuIndex"));
  }
}
