/*
 * Starts its own MIDlet and presses Start with no language chosen, so the map opens in Romanian.
 * It then checks the rules beneath station search, multi-tap entry, scrolling bounds and the
 * placing of the view by showPlace and showRoute. The tests run in name order and all of them
 * share one map.
 */
package app.weltanex;

import static app.weltanex.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules that search, entry and scrolling rest on, through a MIDlet started in Romanian. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {

  static MapCanvas map;

  @BeforeClass
  public static void openTheMapInRomanian() throws Exception {
    start();
    command(shown(), "startCommand");
    map = settle();
  }

  @Test
  public void findPlaceTakesTheFirstPrefixMatchInAnyCase() {
    // The match ignores case and needs only a prefix. A name with no match gives a Station called
    // "???" instead of null.
    assertEquals("Brasov", midlet.findPlace("BRA").getName());
    assertEquals("Cluj Napoca", midlet.findPlace("cLuJ n").getName());
    assertEquals("???", midlet.findPlace("Londra").getName());
  }

  @Test
  public void multiTapCyclesAddsDeletesAndChangesCase() throws Exception {
    command(map, "cmdSingle");
    // Five presses of 2 cycle back round to a.
    type(map, "22222");
    assertEquals("a", field(map, "inputText"));
    // A different key ends the character in progress and starts a new one.
    type(map, "3");
    assertEquals("ad", field(map, "inputText"));
    // Emptied by #, the key used last starts a new character.
    type(map, "##3");
    assertEquals("d", field(map, "inputText"));
    // Aa capitalises after a space only; a third * goes back to a, a fourth to A.
    type(map, "#**2034");
    assertEquals("A Dg", field(map, "inputText"));
    type(map, "**5");
    assertEquals("A DgJ", field(map, "inputText"));
    command(map, "cmdCancel");
  }

  @Test
  public void romanianStringsOnTheMap() throws Exception {
    assertEquals("Iesire Cauta Traseu Optiuni Ajutor", labels(map));
  }

  @Test
  public void scrollingStopsAtTheMapEdgeAlsoAfterZoomingOut() throws Exception {
    settle();
    int height = intField(map, "bufferHeight");
    // The loop presses DOWN until viewY stops changing, at most 40 times. The start value of -1
    // forces the first pass.
    for (int i = 0, y = -1; i < 40 && y != intField(map, "viewY"); i++) {
      y = intField(map, "viewY");
      press(map, map.getKeyCode(Canvas.DOWN));
    }
    // Scrolling stops where the view's lower edge reaches 1100, for example at 800 for a buffer
    // 300 high.
    assertEquals(1100 - height, intField(map, "viewY"));
    for (int i = 0; i < 5; i++) {
      press(map, Canvas.KEY_NUM3);
    }
    assertEquals(50, intField(map, "zoom"));
    // Five 3 presses bring the zoom from 100 down to 50, and the limit moves to 1100 minus twice
    // the height, so 500 in that example.
    assertEquals(1100 - 2 * height, intField(map, "viewY"));
    press(map, Canvas.KEY_POUND);
    assertEquals(0, intField(map, "viewY"));
  }

  @Test
  public void placeAndRouteAtTheTopEdgeKeepTheViewThere() throws Exception {
    int width = intField(map, "bufferWidth");
    Station halmeu = midlet.findPlace("Halmeu");
    midlet.showPlace("Halmeu", width, intField(map, "bufferHeight"));
    settle();
    assertEquals(halmeu.getPosX() - width / 2, intField(map, "viewX"));
    // Halmeu lies too near the top to be centred, so viewY is held at 0 and the cursor sits at the
    // station's own y.
    assertEquals(0, intField(map, "viewY"));
    assertEquals(width / 2, intField(map, "cursorX"));
    assertEquals(halmeu.getPosY(), intField(map, "cursorY"));

    midlet.showPlace("Londra", width, intField(map, "bufferHeight"));
    settle();
    // Asking for an unknown place leaves the view where it was.
    assertEquals(halmeu.getPosX() - width / 2, intField(map, "viewX"));

    int[] stops = {halmeu.getNumber(), midlet.findPlace("Satu Mare").getNumber()};
    midlet.showRoute(stops, width, intField(map, "bufferHeight"));
    settle();
    assertEquals(0, intField(map, "viewY"));
  }
}
