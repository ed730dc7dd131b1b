/*
 * Checks that the app returns to the same menu canvas after another screen has been shown over it
 * and startApp runs again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResumeTest
{
  @Test
  public void startingTheAppAgainShowsTheSameCanvas() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    Display display = Display.getDisplay(X.midlet);
    Displayable canvas = display.getCurrent();
    Form other = new Form("call");
    // Waits for the game thread to finish painting, so that switching screens does not wait on
    // serviceRepaints.
    phone.settle();
    display.setCurrent(other);
    phone.waitFor("the other screen", () -> display.getCurrent() == other);
    MIDletBridge.getMIDletAccess().startApp();
    phone.waitFor("the game screen", () -> display.getCurrent() == canvas);
    assertSame(canvas, display.getCurrent());
    // The menu, state 3, is still what the canvas shows.
    assertEquals(3, NightmareGameCanvas.state);
  }
}
