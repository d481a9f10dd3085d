/*
 * Computes a multi-stop route over a weighted adjacency matrix by running Dijkstra's algorithm
 * once for each leg. findRoute calls computeDistances from each leg's start; that method keeps
 * taking the node from findClosestUnvisited and calls relaxNeighbors on it. findRoute then walks
 * the previous links back from the leg's end. Each leg's nodes and running costs are put in front
 * of pathNodes and pathCosts, so getPathCosts only means something after findRoute. The distances,
 * previous and visited arrays are rebuilt on every computeDistances call and shared by the helper
 * methods.
 */
package app.weltanex;

public final class ShortestPath {

  private int[]     previous;   // Az előző értékeket tartalmazó tömb.
  private int[]     distances;  // A távolságokat tartalmazó tömb.
  private int[]     pathCosts;  // A követett útvonal költségei.
  private int[]     pathNodes;  // Az útvonal állomásai.
  /**
   * A positive graph[a][b] is the weight of the edge from a to b. Zero or negative means there is
   * no edge.
   */
  private int[][]   graph;      // A csomópontokat összekötő gráf.
  private boolean[] visited;    // A bejárt elemeket jelölő tömb.

  /** Konstruktor a gráf beolvasásához.
   * @param graph A gráf.
   */
  ShortestPath( int[][] graph ) {
    this.graph = graph;
  }

  /** A legrövidebb út meghatározása egy csomópontból.
   * @param node A legrövidebb utak csomópontja.
   */
  private void computeDistances( int node ) {

    // Inicializálás: minden bejáratlan (ref-by: visited), el nem jutott
    // és teljes hosszal bíró - azaz kezdésnek az összes node -
    // csomópontot konfigurálunk. (ref-by: previous)
    distances  = new int[graph.length];
    previous   = new int[graph.length];
    visited    = new boolean[graph.length];
    for( int i = 0; i < distances.length; i++ ) {
      // MAX_VALUE marks an unreached node. findClosestUnvisited never picks such a node, so the
      // sum in relaxNeighbors cannot overflow.
      distances[i] = Integer.MAX_VALUE;
      previous[i] = -1;
      visited[i] = false;
    }
    distances[node] = 0;

    // A legközelebbi bejáratlan csomópontot bejártnak jelöljük,
    // majd frissítjük a szomszédai távolságát.
    int smallest;
    // Each pass settles one node, which costs O(n²) in total for n nodes. The loop ends when every
    // reachable node is visited, and unreachable nodes are left at MAX_VALUE with previous -1.
    while( ( smallest = findClosestUnvisited() ) != -1 ) {
      visited[smallest] = true;
      relaxNeighbors( smallest );
    }
  }

  /** A szomszédok távolságának frissítése az adott csomópontból.
   * @param closest A legközelebbi bejáratlan csomópont.
   */
  private void relaxNeighbors( int closest ) {
    for( int neighbor = 0; neighbor < distances.length; neighbor++ ) {
      // Visited neighbours are not skipped, but because weights are positive their settled
      // distance is never larger than the new sum.
      if( graph[closest][neighbor] > 0 ) {
        int distance = distances[closest] + graph[closest][neighbor];
        if( distances[neighbor] > distance ) {
          distances[neighbor] = distance;
          previous[neighbor] = closest;
        }
      }
    }
  }

  /** A legközelebbi bejáratlan csomópont indexe, vagy -1, ha nincs ilyen. */
  private int findClosestUnvisited() {
    int smallest = Integer.MAX_VALUE;
    int closest = -1;
    for( int i = 0; i < distances.length; i++ ) {
      // The strict comparison gives ties to the lowest index and never selects a node still at
      // MAX_VALUE.
      if( !visited[i] && distances[i] < smallest ) {
        smallest = distances[i];
        closest = i;
      }
    }
    return closest;
  }

 /** Fő eljárás,  amikor az útvonal valamennyi állomása ismert.
  * <br> 1. Minden szakasz kezdőpontjából kiszámítja a legrövidebb utakat.
  * <br> 2. Az állomáshalmazon végig sétálva a legrövidebb utat számolja.
  * <br> 3. A pathCosts változóban a halmozott útköltségeket gyűjti.
  * <br> 4. Visszatér az útvonal állomásaival a végponttól kezdve.
  * @param array Az állomások indexét tartalmazó tömb.
  * @return Itinerár állomásai, vagy üres tömb, ha egy állomás nem elérhető.
  */
  public final int[] findRoute( int[] array ) {

    pathNodes = new int[0];
    pathCosts = new int[0];
    // No station at all gives an empty route, as an unreachable leg does.
    if( array.length == 0 ) {
      return new int[0];
    }
    int startSequence = 0, i;
    // Each iteration is one leg from array[i] to array[i+1]. With a single station the loop is
    // skipped, and the result is that station with cost 0.
    for( i = 0; i < array.length - 1; i++ )  {
      int stopNode = array[i];
      int startNode = array[i + 1];
      computeDistances( stopNode );
      int[] pathBuffer = new int[graph.length];
      int[] costBuffer = new int[graph.length];
      int counter = 0;
      // The walk runs backward from the leg's end, so the buffers hold the end first. They leave
      // out the leg's start, which comes from the previous leg or the final append.
      int current = startNode;
      int cost;
      while( current != stopNode ) {
        // startSequence adds the cost of all earlier legs, which makes the stored costs
        // cumulative.
        cost = distances[current] + startSequence;
        costBuffer[counter] = cost;
        pathBuffer[counter++] = current;
        current = previous[current];

        // Nem elérhető állomás: üres útvonalat adunk vissza.
        if( current == -1 ) {
          // previous is -1 when the leg's end was never reached from its start.
          return new int[0];
        }
      }
      // costBuffer[0] holds the leg end's cumulative cost, which is carried into the next leg. A
      // leg from a station to itself fills no entry and leaves the running cost as it is.
      if( counter > 0 ) {
        startSequence = costBuffer[0];
      }
      // Later legs are placed in front. For example, A→x→B with weights 2 and 3, then B→C with
      // weight 4, gives nodes [C,B,x,A] and costs [9,5,2,0].
      pathNodes = concat( copyRange( pathBuffer, counter, false ), pathNodes );
      pathCosts = concat( copyRange( costBuffer, counter, false ), pathCosts );
    }
    pathNodes = appendValue( pathNodes, array[0] );
    pathCosts = appendValue( pathCosts, 0 );
    return pathNodes;
  }

  /** Két tömb összefuttatása, azaz együvé vonása.
   * @param firstArray Az első tömb értéke.
   * @param lastArray A második tömb értéke.
   * @return A két tömb egymás után fűzve.
   */
  private static int[] concat( int[] firstArray, int[] lastArray ) {
    // Always returns a new array and leaves both inputs untouched.
    int[] result = new int[firstArray.length + lastArray.length];
    System.arraycopy( firstArray, 0, result, 0, firstArray.length );
    System.arraycopy( lastArray, 0, result, firstArray.length, lastArray.length );
    return result;
  }

  /** Az útvonal állomásaihoz tartozó halmozott költségeket adja vissza.
   * @return Az útvonal állomásainak halmozott költségei.
   */
  public final int[] getPathCosts() {
    // Returns the internal array itself, not a copy.
    return pathCosts;
  }

  /** Az itinerár új értéke hozzáfűzése az eddigiekhez.
   * @param array Itineráriumot tartalmazó tömb.
   * @param value Az állomás száma.
   * @return Itineráriumot magába foglaló tömb.
   */
  private static int[] appendValue( int[] array, int value ) {
    return concat( array, new int[] {
        value
    } );
  }

  /** Új tömb létrehozása meglévő tömb elejéről vagy végéről.
   * @param source A forrás tömb.
   * @param count A másolandó elemek száma.
   * @param fromEnd Ha igaz, a forrás tömb végéről másol.
   * @return A másolt elemek tömbje.
   */
  private static int[] copyRange( int[] source, int count, boolean fromEnd ) {
    int[] result = new int[count];
    if( !fromEnd ) {
      // findRoute uses this branch to take the first count filled entries of a buffer.
      System.arraycopy( source, 0, result, 0, count );
    } else {
      // Copies the last count elements of the source.
      System.arraycopy( source, source.length - count, result, 0, count );
    }
    return result;
  }
}
