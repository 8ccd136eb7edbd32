/**
 * Holds constant tables of three-integer rows, six in rows and four in thresholds; started is set
 * true by start.
 */
interface ValueTable {
  int[][] rows = {{1655, 1680, 3860}, {1081, 1102, 2131}, {1582, 1606, 3682}, {1819, 1835, 3604}, {2470, 2493, 3520}, {1315, 1329, 2575}};
  int[][] thresholds = {{0, 0, 0}, {1582, 1607, 3787}, {1819, 1835, 3604}, {2470, 2493, 3520}};
  boolean started = start();

  static boolean start() {
    (new int[1][])[0] = new int[] {421, 559, 5530};
    return true;
  }
}
