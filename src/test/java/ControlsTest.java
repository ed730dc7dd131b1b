/*
 * Checks how keys steer the cursor and the speed in play on level 6, and which walker fire selects
 * when two stand near the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest
{
  /**
   * Measures how much game time passes in one second of real time.
   */
  private static int timeUsedInOneSecond() throws InterruptedException
  {
    int before = Phone.intField("timeLeft");
    Thread.sleep(1000);
    return before - Phone.intField("timeLeft");
  }

  @Test
  public void cursorSelectionAndDoubleSpeed() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.playSelected(new Phone.Save(6), 60, 99, 1);
    phone.digit(0);
    assertEquals(-1, Phone.intField("selectedIndex"));

    int x = Phone.intField("cursorX");
    int y = Phone.intField("cursorY");
    phone.digit(6);
    assertTrue("6 moves the cursor right", Phone.intField("cursorX") > x);
    x = Phone.intField("cursorX");
    phone.digit(8);
    assertTrue("8 moves it down", Phone.intField("cursorY") > y);
    y = Phone.intField("cursorY");
    phone.digit(7);
    Thread.sleep(300);
    assertTrue("7 moves it left and down", Phone.intField("cursorX") < x && Phone.intField("cursorY") > y);

    int normal = timeUsedInOneSecond();
    phone.press(Phone.STAR);
    int fast = timeUsedInOneSecond();
    // The factor 1.5 rather than 2 leaves room for timing jitter in the sleeps.
    assertTrue("* doubles the speed: " + normal + " then " + fast, fast > normal * 3 / 2);
    phone.press(Phone.STAR);
    // A second press of the star key brings the speed back down.
    assertTrue(timeUsedInOneSecond() < fast * 3 / 4);
    phone.saveAndQuit();

    // walkers 2 px left and 6 px right of the cursor's centre: fire takes the nearer one
    Phone.Save pair = new Phone.Save(6).walker(102, 99, 1).walker(110, 99, 1);
    // The cursor sits 13 px left of and 22 px above the point it picks, as playSelected uses, so
    // this puts that point at x 104.
    pair.cursorX = 104 - 13;
    pair.cursorY = 99 - 22;
    phone.play(pair);
    phone.press('5');
    // Both walkers face right and move at the same speed, so the one that started at x 102 still
    // has the smaller x.
    int nearer = Math.min(Phone.walkerX(28), Phone.walkerX(29));
    assertEquals("the nearer walker", nearer, Phone.walkerX(Phone.intField("selectedIndex")));
  }
}
