/**
 * Thread that runs the canvas's initialize method once, away from the caller's thread.
 */
public final class CanvasRunner extends Thread {
  private BobbyCanvas canvas;

  public CanvasRunner(BobbyCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    this.canvas.initialize();
  }
}
