/*
 * Runs the game from a background thread that repaints about every 25 ms. Each paint lets the
 * active menu or game screen update. A nonzero state it returns swaps in a new screen: 3 builds a
 * game screen, and any other value builds a menu. Key events go to whichever screen is active.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas: update/paint loop on a frame timer
public final class GameCanvas extends Canvas implements Runnable {

	private static int frameDelay = 25; // ms per frame

	/**
	 * Volatile so run() sees a change made from another thread; the loop exits once this field no
	 * longer refers to the running thread.
	 */
	private volatile Thread thread = null;
	private int screenState;
	private Menu menu = null;
	private GameScreen gameScreen = null;

	public GameCanvas(int startState) {
		screenState = startState;
		thread = new Thread(this);
		thread.start();
		setFullScreenMode(true);
	}

	protected final void hideNotify() {
		Main.paused = true;
	}

	protected final void paint(Graphics g) {
		try {
			// current screen does the actual update
			if (menu != null) screenState = menu.update();
			if (gameScreen != null) screenState = gameScreen.update();

			// On a switch, both screens are dropped before the new one is built, and nothing is
			// painted this frame.
			if (screenState != 0) {
				gameScreen = null;
				menu = null;
				Main.collectGarbage();
				if (screenState == 3) gameScreen = new GameScreen();
				else menu = new Menu(screenState);
			} else if (menu == null) {
				// tell level to paint itself
				gameScreen.paint(g);
				gameScreen.frame++;
			} else {
				// tell menu to paint itself
				menu.paint(g);
				menu.tick++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void keyPressed(int keyCode) {
		int gameKey = 0;
		try {
			// Unmapped key codes can throw here; gameKey then stays 0.
			gameKey = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		if (menu != null) menu.pressKey(keyCode, gameKey);
		else if (gameScreen != null) gameScreen.pressKey(keyCode, gameKey);
	}

	protected final void keyReleased(int keyCode) {
		int gameKey = 0;
		try {
			gameKey = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		if (menu != null) menu.releaseKey(keyCode, gameKey);
		else if (gameScreen != null) gameScreen.releaseKey(keyCode, gameKey);
	}

	// main game loop: keep repainting until the thread is stopped
	public final void run() {
		Thread thisThread = Thread.currentThread();
		try {
			while (thisThread == thread) {
				repaint();
				serviceRepaints();
				synchronized (this) {
					// Waiting requires holding this object's monitor; the delay adds to paint
					// time.
					wait(frameDelay);
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
