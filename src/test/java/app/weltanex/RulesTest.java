/*
 * Checks ShortestPath on a five-station cost matrix, and the parsing of station lines by Station
 * and LineReader, without starting the MIDlet.
 */
package app.weltanex;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the route search and of the station table's lines. */
public class RulesTest {

  private static int[][] graph() {
    // The edges run both ways: 0-1 costs 2, 1-2 costs 3, 2-3 costs 4 and 0-2 costs 9. Station 4
    // has no edge, and a 0 means no link.
    int[][] graph = new int[5][5];
    int[][] edges = {{0, 1, 2}, {1, 2, 3}, {2, 3, 4}, {0, 2, 9}};
    for (int i = 0; i < edges.length; i++) {
      graph[edges[i][0]][edges[i][1]] = graph[edges[i][1]][edges[i][0]] = edges[i][2];
    }
    return graph;
  }

  @Test
  public void findRouteComesBackFromTheLastStationWithRunningCosts() {
    ShortestPath path = new ShortestPath(graph());
    // Going 0-1-2 costs 5, less than the direct 9. The route is listed from station 3 back to
    // station 0, and each cost is the distance from 0, for example 9 = 2 + 3 + 4.
    assertArrayEquals(new int[] {3, 2, 1, 0}, path.findRoute(new int[] {0, 2, 3}));
    assertArrayEquals(new int[] {9, 5, 2, 0}, path.getPathCosts());
    assertArrayEquals(new int[] {4}, path.findRoute(new int[] {4}));
    assertArrayEquals(new int[] {0}, path.getPathCosts());
  }

  @Test
  public void findRouteWithALegThatCannotBeReachedOrNoStationIsEmpty() {
    // Station 4 cannot be reached, so the whole route comes back empty.
    assertEquals(0, new ShortestPath(graph()).findRoute(new int[] {0, 3, 4}).length);
    assertEquals(0, new ShortestPath(graph()).findRoute(new int[0]).length);
  }

  @Test
  public void stationLinesAndTheirFields() {
    // After x and y, "10:9" sets the distance from 11 to 10 to 9, and "bad" leaves no trace. A
    // line with too few fields gives the name "???".
    Station deva = new Station("11,Deva,288,564,10:9,bad");
    assertEquals("11,Deva,288,564", deva.toString());
    assertEquals(9, Station.getDistances()[11][10]);
    assertEquals("???", new Station("11,Deva,288").getName());

    assertArrayEquals(new String[] {"a", "", "b:1"}, LineReader.split("a,,b:1", ','));
    assertEquals(42, LineReader.toInt("42"));
    // Negative and non-numeric text both read as 0.
    assertEquals(0, LineReader.toInt("-3"));
    assertEquals(0, LineReader.toInt("x"));
  }
}
