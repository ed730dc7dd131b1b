import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: MicroEmulator 2.0.1 without a window, running the real MIDlet X in the test JVM.
 * Keys go in as a phone sends them, and paints never overlap a key handler, as on a phone.
 */
final class Phone implements EmulatorContext, DisplayComponent
{
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

  private final J2SEInputMethod input = new J2SEInputMethod();
  private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
  private final J2SEFontManager fonts = new J2SEFontManager();
  private J2SEMutableImage screen;
  private final Object lock = new Object();
  private boolean painting;
  private Thread sender;

  /** Boots the emulator and starts X; it shows the sound prompt. */
  static Phone start() throws Exception
  {
    Phone phone = new Phone();
    Common common = new Common(phone);
    List params = new ArrayList(Arrays.asList("--rms", "memory"));
    Common.initParams(params);
    common.initDevice(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false));
    common.startMidlet(X.class, null);
    phone.waitFor("the sound prompt", () -> NightmareGameCanvas.state == 20);
    return phone;
  }

  /** Answers the sound prompt and waits for the main menu. */
  static Phone atMenu(boolean music) throws Exception
  {
    Phone phone = start();
    phone.press(music ? LEFT_SOFT : RIGHT_SOFT);
    phone.waitForState(3);
    return phone;
  }

  void press(int code) throws InterruptedException
  {
    send(code, true);
    Thread.sleep(120);
    send(code, false);
    Thread.sleep(60);
  }

  void press(int... codes) throws InterruptedException
  {
    for (int code : codes) {
      press(code);
    }
  }

  /** Presses a digit key, 0 to 9. */
  void digit(int n) throws InterruptedException
  {
    press('0' + n);
  }

  /**
   * Waits while the game thread paints in serviceRepaints. The emulator wakes only one thread
   * waiting there: while the game thread paints (showMenu sets state 3 before its last paints), a
   * key handler's fade or a showNotify could wait forever.
   */
  void settle() throws InterruptedException
  {
    DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
    Thread game = access.getCurrent() instanceof NightmareGameCanvas ? (Thread)field("gameThread") : null;
    while (game != null && Arrays.stream(game.getStackTrace()).anyMatch(
        frame -> frame.getMethodName().matches("showMenu|serviceRepaints"))) {
      Thread.sleep(5);
    }
  }

  private void send(int code, boolean pressed) throws InterruptedException
  {
    settle();
    DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
    synchronized (lock)
    {
      while (painting) {
        lock.wait();
      }
      sender = Thread.currentThread();
    }
    try
    {
      if (pressed) {
        access.keyPressed(code);
      } else {
        access.keyReleased(code);
      }
    }
    finally
    {
      synchronized (lock)
      {
        sender = null;
        lock.notifyAll();
      }
    }
  }

  public void repaintRequest(int x, int y, int width, int height)
  {
    synchronized (lock)
    {
      // A paint may run while the key handler waits inside serviceRepaints, not while it runs.
      while (sender != null && sender.getState() == Thread.State.RUNNABLE) {
        try
        {
          lock.wait(1);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
      painting = true;
    }
    try
    {
      BufferedImage image = (BufferedImage)((J2SEMutableImage)getDisplayImage()).getImage();
      display.paintDisplayable(image.getGraphics(), x, y, width, height);
    }
    finally
    {
      synchronized (lock)
      {
        painting = false;
        lock.notifyAll();
      }
    }
  }

  /** The last painted screen. */
  BufferedImage screen()
  {
    return (BufferedImage)((J2SEMutableImage)getDisplayImage()).getImage();
  }

  void waitForState(int state) throws InterruptedException
  {
    waitFor("state " + state + " (now " + NightmareGameCanvas.state + ")", () -> NightmareGameCanvas.state == state);
  }

  void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    waitFor(what, condition, 20000);
  }

  void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** A field of the game canvas, read by reflection: static, or off the current canvas. */
  static Object field(String name)
  {
    try
    {
      Field f = NightmareGameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(Display.getDisplay(X.midlet).getCurrent());
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static int intField(String name)
  {
    return ((Integer)field(name)).intValue();
  }

  static boolean flag(String name)
  {
    return ((Boolean)field(name)).booleanValue();
  }

  /** The first record of a store, or null when the store does not exist. */
  static byte[] record(String storeName) throws Exception
  {
    if (!Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains(storeName)) {
      return null;
    }
    RecordStore store = RecordStore.openRecordStore(storeName, false);
    try
    {
      return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    }
    finally
    {
      store.closeRecordStore();
    }
  }

  /** Replaces the store with one record. */
  static void writeRecord(String storeName, byte[] data) throws Exception
  {
    try
    {
      RecordStore.deleteRecordStore(storeName);
    }
    catch (Exception absent) {}
    RecordStore store = RecordStore.openRecordStore(storeName, true);
    store.addRecord(data, 0, data.length);
    store.closeRecordStore();
  }

  /** From the main menu: writes the save to store B, chooses Continue and starts play. */
  void play(Save save) throws Exception
  {
    writeRecord("B", save.bytes());
    if (intField("menuIndex") != 0)
    {
      // the menu looks for a save each time it opens: open About and come back
      press('6', '6', '5', '5');
      waitForState(3);
    }
    press('5');
    waitForState(14);
    press('5');
    waitFor("play", () -> NightmareGameCanvas.state != 14);
  }

  /** Plays the save with one more walker, under the cursor, and selects it with fire. */
  void playSelected(Save save, int x, int y, int facing) throws Exception
  {
    save.cursorX = x - 13;
    save.cursorY = y - 22;
    play(save.walker(x, y, facing));
    press('5');
    if (intField("selectedIndex") != 29) {
      throw new AssertionError("fire did not select the walker under the cursor");
    }
  }

  /** From play: the pause menu's Save and quit. */
  void saveAndQuit() throws Exception
  {
    press(RIGHT_SOFT);
    waitForState(4);
    press('6', '6', '6', '5');
    waitForState(3);
  }

  /** Used slots of one of the game's slot arrays (-1979 marks a free slot). */
  static int used(String name)
  {
    int count = 0;
    for (int value : (int[])field(name)) {
      if (value != -1979) {
        count++;
      }
    }
    return count;
  }

  static int walkerX(int slot)
  {
    return ((int[])field("spriteX"))[slot];
  }

  /** The walker's feet. */
  static int walkerY(int slot)
  {
    return ((int[])field("spriteY"))[slot];
  }

  static int cell(int col, int row)
  {
    return ((byte[][])field("tileGrid"))[col][row];
  }

  /** A save in the record format of saveGame: walkers, armed objects and grid cells. */
  static final class Save
  {
    final int level;
    int time = 60000;
    int cursorX = 20;
    int cursorY = 60;
    int[] inventory = { 2, 2, 2, 2, 2, 2 };
    private final ByteArrayOutputStream walkers = new ByteArrayOutputStream();
    private int walkerCount;
    private final ByteArrayOutputStream objects = new ByteArrayOutputStream();
    private int objectCount;
    private final ByteArrayOutputStream cells = new ByteArrayOutputStream();
    private int cellCount;

    Save(int level)
    {
      this.level = level;
    }

    /** A walking walker with its feet at x, y; facing 1 is right. */
    Save walker(int x, int y, int facing) throws IOException
    {
      DataOutputStream out = new DataOutputStream(walkers);
      out.writeInt(x << 3);
      out.writeInt(y << 3);
      out.write(new byte[] { (byte)(facing == 1 ? 8 : -8), 0, 0, 0, (byte)facing });
      out.writeInt(0);
      out.write(new byte[] { 0, 0 });
      walkerCount++;
      return this;
    }

    Save object(char kind, int x, int y) throws IOException
    {
      DataOutputStream out = new DataOutputStream(objects);
      for (int value : new int[] { x, y, x, y, 0, 0 }) {
        out.writeInt(value);
      }
      out.writeByte(1);
      out.writeChar(kind);
      out.write(new byte[] { 0, 0, 1 });
      objectCount++;
      return this;
    }

    Save cell(int col, int row, int value) throws IOException
    {
      DataOutputStream out = new DataOutputStream(cells);
      out.writeInt(row * 16 + col);
      out.writeByte(value);
      cellCount++;
      return this;
    }

    byte[] bytes() throws IOException
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(level);
      // no selection and no walker left to spawn
      for (int value : new int[] { time, cursorX, cursorY, 0, 0, 0, 0, 0, -1, 0, 0 }) {
        out.writeInt(value);
      }
      for (int count : inventory) {
        out.writeInt(count);
      }
      out.writeInt(walkerCount);
      // free slots first: the walkers take the last slots, the first walker added slot 30 - count
      for (int i = walkerCount; i < 30; i++)
      {
        out.writeInt(-1979);
        out.write(new byte[15]);
      }
      walkers.writeTo(out);
      out.writeInt(objectCount);
      objects.writeTo(out);
      out.writeInt(0);
      out.writeInt(cellCount);
      cells.writeTo(out);
      return bytes.toByteArray();
    }
  }

  public DisplayComponent getDisplayComponent()
  {
    return this;
  }

  public InputMethod getDeviceInputMethod()
  {
    return input;
  }

  public DeviceDisplay getDeviceDisplay()
  {
    return display;
  }

  public FontManager getDeviceFontManager()
  {
    return fonts;
  }

  public synchronized MutableImage getDisplayImage()
  {
    if (screen == null) {
      screen = new J2SEMutableImage(display.getFullWidth(), display.getFullHeight());
    }
    return screen;
  }

  public void addDisplayRepaintListener(DisplayRepaintListener listener)
  {
  }

  public void removeDisplayRepaintListener(DisplayRepaintListener listener)
  {
  }
}
