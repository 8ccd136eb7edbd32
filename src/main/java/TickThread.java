/**
 * Calls Clock.tick about once a second until Clock.running becomes false.
 */
final class TickThread implements Runnable {
  public final void run() {
    while (true) {
      if (!Clock.running)
        return;
      Clock.tick();
      try {
        Thread.sleep(1000L);
      } catch (Exception e) { }

    }
  }
}
