/*
 * Drives one headless MIDlet through a user's session, from the splash screen to exit, and checks
 * the commands on screen and the private fields of the map after each step. The tests run in name
 * order and each one starts from the state the one before it left: job3 stores the map that later
 * jobs use, so renaming or reordering a job breaks the chain. Commands are fired by field name
 * through Host, and keys are typed as multi-tap key codes. settle waits for the map to redraw
 * before any field is read.
 */
package app.weltanex;

import static app.weltanex.Host.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Walks the jobs in order through one MIDlet, in English, as a user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

  static SplashCanvas splash;
  static MapCanvas map;

  @BeforeClass
  public static void startMidlet() throws Exception {
    start();
    // The cast holds only if startApp shows a SplashCanvas first.
    splash = (SplashCanvas) shown();
  }

  @Test
  public void job1StartLoadsTheStationsAndShowsTheSplash() throws Exception {
    assertEquals("Brasov", midlet.findPlace("brasov").getName());
    // The bracket marks the language in use, which is Romanian before any choice is made.
    assertEquals("Start [RO] / EN", labels(splash));
  }

  @Test
  public void job2LanguageChoiceSwapsTheCommand() throws Exception {
    command(splash, "toEnglishCommand");
    assertTrue((Boolean) field(splash, "langMenuOpen"));
    // With the language menu open, RIGHT moves from RO to EN and FIRE picks it, so the bracket
    // moves to EN.
    splash.keyPressed(splash.getKeyCode(Canvas.RIGHT));
    splash.keyPressed(splash.getKeyCode(Canvas.FIRE));
    assertEquals("Start RO / [EN]", labels(splash));
  }

  @Test
  public void job3OpenTheMapInEnglish() throws Exception {
    splash.keyPressed(splash.getKeyCode(Canvas.FIRE));
    map = settle();
    assertEquals("Exit Find Route Options Help", labels(map));
    assertEquals(100, intField(map, "zoom"));
  }

  @Test
  public void job4MoveAndZoom() throws Exception {
    int x = intField(map, "viewX");
    press(map, map.getKeyCode(Canvas.LEFT));
    // One LEFT press moves the view exactly 30 units, so for example a viewX of 500 becomes 470.
    assertEquals(x - 30, intField(map, "viewX"));
    press(map, Canvas.KEY_NUM3);
    // Each 3 press takes 10 off the zoom, from 100 to 90, and the * press gives the 10 back.
    assertEquals(90, intField(map, "zoom"));
    press(map, Canvas.KEY_STAR);
    assertEquals(100, intField(map, "zoom"));
  }

  @Test
  public void job5FindCentresTheMapOnTheStation() throws Exception {
    command(map, "cmdSingle");
    // In multi-tap, three presses of 2 give c and three of 5 give l, so the box holds "cl", which
    // selects Cluj Napoca.
    type(map, "222555");
    command(map, "cmdSelect");
    command(map, "cmdOk");
    settle();
    Station cluj = midlet.findPlace("Cluj Napoca");
    // Centring puts the station half a screen in from the view's corner on each axis.
    assertEquals(cluj.getPosX() - map.getWidth() / 2, intField(map, "viewX"));
    assertEquals(cluj.getPosY() - map.getHeight() / 2, intField(map, "viewY"));
    assertTrue((Boolean) field(map, "showCursor"));
  }

  @Test
  public void job6RouteThroughThreeStations() throws Exception {
    // A route box that is cancelled leaves no station and no text behind.
    command(map, "cmdMulti");
    type(map, "4");
    command(map, "cmdSelect");
    command(map, "cmdCancel");
    settle();
    command(map, "cmdMulti");
    // Typing gives "br" for the first stop. The six # presses match the six letters of "Brasov",
    // and the five later ones match the five letters of "Sibiu", before "sib" and "alb" are typed.
    type(map, "22777");
    command(map, "cmdSelect");
    type(map, "######777744422");
    command(map, "cmdSelect");
    type(map, "#####255522");
    command(map, "cmdSelect");
    assertEquals(3, ((Vector) field(map, "selections")).size());
    command(map, "cmdOk");
    settle();
    String[] stops = {"Alba Iulia", "Vintu de Jos", "Sibiu", "Podu Olt", "Brasov"};
    // The route is listed from the last station chosen, Alba Iulia, back to the first, Brasov,
    // with the stations in between that the search finds. Each cost falls to 0 at Brasov.
    Point[] items = midlet.getRouteItems();
    assertEquals(stops.length, items.length);
    for (int i = 0; i < stops.length; i++) {
      assertEquals(midlet.findPlace(stops[i]).getPosition().toString(), items[i].toString());
    }
    assertArrayEquals(new int[] {240, 228, 148, 130, 0}, midlet.getRouteCosts());
  }

  @Test
  public void job7OptionsKeptByOkAndUndoneByCancel() throws Exception {
    command(map, "cmdOptions");
    map.keyPressed(map.getKeyCode(Canvas.DOWN));
    map.keyPressed(map.getKeyCode(Canvas.RIGHT));
    command(map, "cmdOk");
    settle();
    assertEquals(1, intField(map, "rotationIndex"));
    // Turned by 90 degrees, the LEFT key moves the map down.
    int y = intField(map, "viewY");
    press(map, map.getKeyCode(Canvas.LEFT));
    assertEquals(y + 30, intField(map, "viewY"));

    command(map, "cmdOptions");
    map.keyPressed(map.getKeyCode(Canvas.RIGHT));
    map.keyPressed(map.getKeyCode(Canvas.DOWN));
    map.keyPressed(map.getKeyCode(Canvas.RIGHT));
    // In the second round optionIndices[1] changes to 1, and Cancel restores the values the first
    // Ok kept, with 1 at index 0.
    assertEquals(1, ((int[]) field(map, "optionIndices"))[1]);
    command(map, "cmdCancel");
    assertArrayEquals(new int[] {1, 0, 0}, (int[]) field(map, "optionIndices"));
  }

  @Test
  public void job8HelpRunsAndOkGoesBack() throws Exception {
    settle();
    command(map, "cmdHelp");
    // The help text appears over time, so after 700 ms the test accepts any non-empty prefix of
    // the first line.
    Thread.sleep(700);
    String shown = (String) field(map, "helpShown");
    assertTrue(shown.length() > 0 && "Arrows: move".startsWith(shown));
    command(map, "cmdOk");
    // Ok on the help screen sets mode back to 0 and brings back the map's five commands.
    assertEquals(0, intField(map, "mode"));
    assertEquals("Exit Find Route Options Help", labels(map));
  }

  @Test
  public void job9ExitDestroysTheMidlet() throws Exception {
    command(map, "cmdExit");
    // Once the MIDlet exits, MIDletBridge no longer holds a context for it.
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }
}
