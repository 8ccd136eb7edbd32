final class TickThread implements Runnable {
  public final void run() {
    while (true) {
      Clock clock = Clock.instance;
      if (!Clock.running)
        return;
      Clock clock2 = Clock.instance;
      // Ticks once a second until Clock.running goes false; an interrupted sleep just continues
      // the loop.
      Clock.tick();
      try {
        Thread.sleep(1000L);
      } catch (Exception e) { }

    }
  }
}
