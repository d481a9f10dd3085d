/*
 * Loads a fixed table of stations from a bundled text resource, shows a splash screen on start,
 * and switches to a map detail screen for station search and route display. showPlace and
 * showRoute work out a scroll origin from a station's map position and pass it to the shared
 * MapCanvas. showRoute also fills routeIndices and routeCosts through ShortestPath, and the canvas
 * reads them back through getRouteItems and getRouteCosts. The exit command ends the MIDlet only
 * when it reaches commandAction.
 */
package app.weltanex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WeltanexMidlet
    extends MIDlet
    implements CommandListener {

  private LineReader textFile;
  private Display display;
  private SplashCanvas splashCanvas;
  /**
   * Created lazily by showDetail, so it stays null until the first showDetail call.
   */
  private MapCanvas detailCanvas;

  /** Itinerar összes állomásának tömbje: az állomások indexeit tárolja. */
  int[] routeIndices = new int[0];

  /** Itinerar állomásainak költsége.*/
  int[] routeCosts = new int[0];

  /** Az ország állomásainak adatait tartalmazó tömb deklarációja. */
  private Station[] places;

  private Command exitCommand;

  // 1. Az alkalmazás előkészítése.
  public WeltanexMidlet() {
    loadPlaces();
    createCommands();
  }

  // 2. Állomások tömbjének előkészítése a szöveges állományból.
  private void loadPlaces() {
    textFile = new LineReader();
    textFile.open("/txt/find.txt");
    // Exactly 452 lines are read, one Station per line, so the resource must hold at least that
    // many lines and findPlace searches only these entries.
    places = new Station[452];
    for (int i = 0; i < places.length; i++) {
      places[i] = new Station(textFile.readLine(0));
    }
    textFile.close();
    // The splash canvas is built only after every station has been loaded.
    splashCanvas = new SplashCanvas(this);
  }

  // 3. Alkalmazás parancsai.
  private void createCommands() {
    exitCommand = new Command("EXIT", Command.EXIT, 1);
  }

  // 4. Az elindulás.
  public void startApp() {
    // The Display is obtained only here, so showDetail must not run before startApp.
    display = Display.getDisplay(this);
    display.setCurrent(splashCanvas);
    splashCanvas.repaint();
  }

  public void destroyApp(boolean optional) {
  }

  public void pauseApp() {
  }

  // 5. A kilépés parancs kezelése.
  public void commandAction(Command command, Displayable object) {
    if (command == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }
  }

  // 6. Megjelenítjük a térkép részletet, ha még eddig nem volt, létrehozzuk.
  public final void showDetail(boolean redraw) {
    if (detailCanvas == null) {
      detailCanvas = new MapCanvas(this);
    }
    display.setCurrent(detailCanvas);
    if (redraw) {
      detailCanvas.startRefresh();
    } else {
      detailCanvas.repaint();
    }
  }

  // 7. A keresett állomás középre és a térkép (képernyő) szélébe kerülés elkerülése.
  // Ha nincs meg az állomás, a térkép részlet csak újrarajzolódik.
  public final void showPlace(String name, int screenWidth, int screenHeight) {
    Station place;
    int x0 = 0, y0 = 0;
    int x1, y1; // A képernyő fele.
    x1 = screenWidth / 2;
    y1 = screenHeight / 2;
    if (name.length() > 0) {
      // A station whose name is "???" counts as not found and only causes a plain repaint of the
      // detail screen.
      if (!(place = findPlace(name)).getName().equals("???")) {
        // On a 240-pixel wide screen, a station at x=300 gives x0=180 with x1 left at 120, which
        // centres it. A station at x=50 keeps x0=0 and sets x1=50, so the view stays at the map
        // edge and the marker sits on the station.
        if (place.getPosX() > screenWidth / 2) {
          x0 = place.getPosX() - screenWidth / 2;
        } else {
          x1 = place.getPosX();
        }
        if (place.getPosY() > screenHeight / 2) {
          y0 = place.getPosY() - screenHeight / 2;
        } else {
          y1 = place.getPosY();
        }
        // Eltérés ellenőrzése a térkép szélétől ha kell középre helyezés.
        if (x0 > 0) {
          x0 = x0;
        } else {
          x0 = 0;
        }
        if (y0 > 0) {
          y0 = y0;
        } else {
          y0 = 0;
        }
        detailCanvas.showPosition(x0, y0, x1, y1, true);
        // A térkép részlet megjelenítése...
        showDetail(true);
      } else {
        showDetail(false);
      }
    }
  }

  // 8. Térkép részletének megjelenítése az útvonal utolsó állomásánál.
  public final void showRoute(int[] route, int screenWidth, int screenHeight) {
    // routeIndices comes back ordered from the last requested station to the first, so its last
    // element is route[0], the starting station.
    ShortestPath shortestPath = new ShortestPath(Station.getDistances());
    // Kiszámítjuk az útvonal állomásait...
    routeIndices = shortestPath.findRoute(route);
    // ... majd lekérjük az útvonal egyes szakaszainak költségét.
    routeCosts = shortestPath.getPathCosts();
    int x0, y0;
    int length;
    if ((length = routeIndices.length) > 0) {
      x0 = places[routeIndices[length - 1]].getPosX();
      // As in showPlace, coordinates beyond half the screen are centred and the others keep the
      // view at the map edge. On a 240-wide screen x=300 becomes 180, while x=100 becomes 0.
      if (x0 > screenWidth / 2) {
        x0 = x0 - screenWidth / 2;
      } else {
        x0 = 0;
      }
      y0 = places[routeIndices[length - 1]].getPosY();
      if (y0 > screenHeight / 2) {
        y0 = y0 - screenHeight / 2;
      } else {
        y0 = 0;
      }
      // Zero marker offsets and false are passed here, unlike the call in showPlace.
      detailCanvas.showPosition(x0, y0, 0, 0, false);
      showDetail(true);
    } else {
      // An empty result means some leg could not be reached, so the detail view is only repainted.
      showDetail(false);
    }
  }

  // 9. Keresés a térkép állomásai között. Ha nincs találat, üres állomást ad vissza.
  public final Station findPlace(String name) {
    int i = 0;
    int all = places.length;

    // Tömbbejárás a térkép pontjain a megadott állomás megtalálására.
    while (i < all) {
      // Case-insensitive prefix match, so the first station in file order whose name starts with
      // the text wins.
      if (places[i].getName().toLowerCase().startsWith(name.toLowerCase())) {
        return places[i];
      }
      i++;
    }
    // A miss returns a new Station built from an empty line rather than null, so callers can call
    // methods on it.
    return new Station("");
  }

  // 10. A térkép pontjai az útvonalban.
  public final Point[] getRouteItems() {
    // Points keep the routeIndices order, from the last requested station back to the first, so
    // they line up index for index with getRouteCosts.
    Point[] point = new Point[routeIndices.length];
    for (int i = 0; i < routeIndices.length; i++) {
      point[i] = new Point(places[routeIndices[i]].getPosition());
    }
    return point;
  }

  // 11. Az útvonal szakaszainak megfelelő érték.
  public final int[] getRouteCosts() {
    // Returns the shared field itself, which stays empty until showRoute has run.
    return routeCosts;
  }
}
