/*
 * Runs the game as a MIDlet: it shows the canvas and drives one GameLoop thread through the shared
 * static running flag. The first startApp starts the loop, and a later startApp after pauseApp
 * resumes the canvas timer. pauseApp clears running and pauses the canvas timer. quit releases the
 * vibration device, when available, before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet {
  public Display display;
  private BobbyCanvas canvas;
  private GameLoop timer;
  private boolean started = false;
  private boolean paused = false;
  /**
   * GameLoop reads this on every pass; while false, frames and secondsElapsed stop advancing, but
   * the canvas still ticks.
   */
  public static boolean running = true;
  public static int tickInterval = 25;

  public Bobby() {
    display = Display.getDisplay(this);
    canvas = new BobbyCanvas(this);
  }

  public final void startApp() {
    running = true;
    display.setCurrent(canvas);
    canvas.clearKeys();
    if (!started) {
      startTimer();
      started = true;
    }
    if (paused) {
      canvas.resumeTimer();
      paused = false;
    }
  }

  public final void pauseApp() {
    if (started) {
      canvas.clearKeys();
      suspendTimer();
      canvas.pauseTimer();
      started = true;
      paused = true;
    }
  }

  public final void resumeGame() {
    if (started) {
      running = true;
      canvas.clearKeys();
      canvas.resumeTimer();
      paused = false;
    }
  }

  public final void destroyApp(boolean unconditional) {
    if (VibeEffect.available) {
      VibeDevice.release();
    }
  }

  public final void quit() {
    destroyApp(true);
    notifyDestroyed();
  }

  public final void startTimer() {
    // Only one loop thread is ever created, and later calls just set running again.
    if (timer == null) {
      timer = new GameLoop(canvas, tickInterval);
      new Thread(timer).start();
    } else {
      running = true;
    }
  }

  public final void suspendTimer() {
    running = false;
  }
}
