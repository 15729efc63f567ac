/**
 * Runs forever on its own thread, sleeping interval milliseconds per pass, then calling tick on
 * the canvas and repainting when tick returns true. While Bobby.running is set, frame cycles
 * through 1 to 1001, and secondsElapsed grows when frame is 1 modulo 12, for example at 997 and
 * then at 1 after the wrap. In canvas state 4 it keeps lastTime to push long gaps onto timerStart.
 * Any exception in a pass is caught, so the loop keeps going.
 */
public final class GameLoop implements Runnable {
  private BobbyCanvas canvas;
  public static int interval = 25;
  private int frame;
  private long lastTime = 0L;

  public GameLoop(BobbyCanvas canvas, int interval) {
    this.canvas = canvas;
    GameLoop.interval = interval;
  }

  public final void run() {
    long now = System.currentTimeMillis();

    while(true) {
      try {
        try {
          Thread.sleep(interval);
        } catch (Exception e) {
        }

        if (Bobby.running) {
          if (this.frame > 1000) {
            this.frame = 0;
          }

          ++this.frame;
          if (this.frame % 12 == 1) {
            ++BobbyCanvas.secondsElapsed;
          }
        } else {
          this.lastTime = 0L;
        }

        if (this.canvas.tick()) {
          this.canvas.repaint();
        }

        if (this.canvas.state == 4 && Bobby.running) {
          now = System.currentTimeMillis();
          // a gap of more than a second between ticks is pushed onto the start time
          if (this.canvas.soundMode == 1 && this.lastTime != 0L && now - this.lastTime > 1000L) {
            this.canvas.clearKeys();
            this.canvas.timerStart += now - this.lastTime;
          }

          this.lastTime = now;
        } else {
          this.lastTime = 0L;
        }
      } catch (Exception e) {
        now = System.currentTimeMillis();
      }
    }
  }
}
