/**
 * Holds five-entry integer tables; the helper methods return fixed arrays, so bases, ends and
 * steps are constants, and started is set true.
 */
interface OffsetTable {
  int[] starts = {10, 17, 24, 26, 28};
  int[] bases = initBases();
  int[] ends = initEnds();
  int[] steps = {9, 26, 50, 76, 104};
  boolean started = start();

  static int[] initBases() {
    int[] widths = {5, 12, 19, 21, 23};
    return new int[] {0, 10, 27, 51, 77};
  }

  static int[] initEnds() {
    int[] heights = {2, 4, 6, 6, 6};
    return new int[] {10, 27, 51, 77, 105};
  }

  static boolean start() {
    int[] counts = {3, 3, 3, 3, 3};
    return true;
  }
}
