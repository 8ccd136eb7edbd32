/**
 * Supplies one shared zero-length int array constant.
 */
interface EmptyArrays {
  int[] empty = new int[0];
}
