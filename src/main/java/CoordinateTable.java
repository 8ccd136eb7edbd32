/**
 * Holds five fixed coordinate pairs and one separate origin pair.
 */
interface CoordinateTable {
  int[][] points = {{1480, 850}, {936, 389}, {135, 190}, {640, 345}, {1025, 685}};
  int[] origin = {1150, 520};
}
