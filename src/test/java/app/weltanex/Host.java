package app.weltanex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless as the host does, and reads what the screens show. */
final class Host {

  static WeltanexMidlet midlet;

  /** Creates the MIDlet through MicroEmulator and waits until startApp has shown its first screen. */
  static void start() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "app.weltanex.WeltanexMidlet"});
    for (int i = 0; i < 100 && (midlet == null || shown() == null); i++) {
      Thread.sleep(100);
      midlet = (WeltanexMidlet) MIDletBridge.getCurrentMIDlet();
    }
  }

  static Displayable shown() {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Waits for the map screen, gives it time to start its drawing thread, then until the drawing ends. */
  static MapCanvas settle() throws Exception {
    for (int i = 0; i < 100 && !(shown() instanceof MapCanvas); i++) {
      Thread.sleep(100);
    }
    MapCanvas map = (MapCanvas) shown();
    Thread.sleep(300);
    for (int i = 0; i < 100 && (Boolean) field(map, "busy"); i++) {
      Thread.sleep(100);
    }
    return map;
  }

  static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static int intField(Object owner, String name) throws Exception {
    return ((Integer) field(owner, name)).intValue();
  }

  static void command(Displayable screen, String name) throws Exception {
    ((CommandListener) screen).commandAction((Command) field(screen, name), screen);
  }

  /** The labels of the commands that the screen shows. */
  static String labels(Displayable screen) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    StringBuffer labels = new StringBuffer();
    Vector shown = (Vector) commands.invoke(screen);
    for (int i = 0; i < shown.size(); i++) {
      labels.append(((Command) shown.elementAt(i)).getLabel()).append(' ');
    }
    return labels.toString().trim();
  }

  /** Presses a key on the map and waits until the map is drawn again. */
  static void press(MapCanvas map, int keyCode) throws Exception {
    map.keyPressed(keyCode);
    settle();
  }

  /** Types keys as multi-tap does: each character is a key code pressed and released. */
  static void type(MapCanvas map, String keys) {
    for (int i = 0; i < keys.length(); i++) {
      map.keyReleased(keys.charAt(i));
    }
  }
}
