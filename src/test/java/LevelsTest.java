/*
 * Walks through all 24 levels and checks each start panel: solid borders and traps of the level's
 * kind. It also checks that there are items, nonzero command counts, a time limit and walkers to
 * spawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest
{
  /** What every level needs, read off the level start panel the game opens for it. */
  private static void check(int level)
  {
    String name = "level " + level + ": ";
    byte[][] grid = (byte[][])Phone.field("tileGrid");
    int columns = grid.length;
    int rows = grid[0].length;
    for (int col = 0; col < columns; col++) {
      // Value 2 is solid ground; every border cell must be solid.
      assertTrue(name + "closed at top and bottom", grid[col][0] == 2 && grid[col][rows - 1] == 2);
    }
    for (int row = 0; row < rows; row++) {
      assertTrue(name + "closed at both sides", grid[0][row] == 2 && grid[columns - 1][row] == 2);
    }
    int[] objectX = (int[])Phone.field("objectX");
    char[] kinds = (char[])Phone.field("objectKind");
    int traps = 0;
    for (int i = 0; i < objectX.length; i++) {
      if (objectX[i] != -1979)
      {
        // The trap kind follows the level: for level 9 that is 20 + 9 % 8 = 21.
        assertEquals(name + "trap kind", 20 + level % 8, kinds[i]);
        traps++;
      }
    }
    assertTrue(name + "a trap", traps > 0);
    assertTrue(name + "items", Phone.used("itemX") > 0);
    for (int count : (int[])Phone.field("inventory")) {
      assertTrue(name + "a starting count for every command", count > 0);
    }
    int time = Phone.intField("timeLeft");
    assertTrue(name + "about a minute", time >= 30000 && time <= 120000);
    assertTrue(name + "walkers", Phone.intField("remainingSpawns") > 0);
  }

  @Test
  public void allTwentyFourLevelsLoadWithWhatTheyNeed() throws Exception
  {
    Phone phone = Phone.atMenu(false);
    phone.digit(5);
    phone.waitForState(14);
    // Each turn checks the level shown, starts it, and then replaces it with a save that has no
    // walker. That save ends the level won, and fire moves on to the next start panel.
    for (int level = 0; level < 24; level++)
    {
      check(level);
      // Level 23 is last; winning it leads to the closing text, not to another level.
      if (level == 23) {
        break;
      }
      phone.digit(5);
      phone.waitForState(5);
      // Levels below 6 open a tutorial page that fire closes.
      if (level < 6) {
        phone.digit(5);
      }
      // Save and quit is needed to get back to the menu, where play can load the save.
      phone.saveAndQuit();
      // a save of the level with no walker left
      phone.play(new Phone.Save(level));
      if (level < 6) {
        phone.digit(5);
      }
      phone.waitForState(6);
      phone.digit(5);
      phone.waitForState(14);
    }
  }
}
