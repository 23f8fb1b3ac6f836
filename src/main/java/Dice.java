/*
 * Runs a fixed-rate loop on its own thread: each pass ticks the current screen, repaints, and
 * sleeps out the rest of the tick delay. Ticks, paints, key events, pause and resume all lock on
 * the canvas, so a screen handles one of them at a time. The state byte picks the target screen on
 * every call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and loop. It holds the screens and hands each tick, paint, key and lifecycle
 * event to the current one: screen 15 is a round (GameBoard), every other screen is GameScreen's.
 */
public final class Dice extends Canvas implements Runnable {

	public static int frameCount;
	private static final Random random = new Random();
	private final MIDlet midlet;
	private final SpriteDrawer drawer;
	private final GameListener menus;
	private final GameListener board;
	private byte state;
	private byte resumeState;
	private int tickDelay = 100;
	private volatile boolean running;

	public Dice(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		drawer = new SpriteDrawer((short) 278);
		new SoundEffects((short) 13, Display.getDisplay(midlet));
		GameRecords records = new GameRecords();
		menus = new GameScreen(this, records);
		board = new GameBoard(this, records);
		// Both screens must exist by now, because entering state 0 calls into the menus screen.
		setState((byte) 0);
	}

	// a uniform int in 0..n-1
	public static int roll(int n) {
		return random.nextInt(n);
	}

	private GameListener current() {
		return state == 15 ? board : menus;
	}

	public byte getState() {
		return state;
	}

	// switches the screen, enters it and shows it with no key held
	public void setState(byte screen) {
		state = screen;
		// Reset so that each newly entered screen counts its frames from zero.
		frameCount = 0;
		current().enterScreen();
		current().show();
	}

	public byte getResumeState() {
		return resumeState;
	}

	public void setResumeState(byte value) {
		resumeState = value;
	}

	public void setTickDelay(int delay) {
		tickDelay = delay;
	}

	public String getProperty(String name) {
		return midlet.getAppProperty(name);
	}

	public void start() {
		// Set before the thread starts, so the loop's first check passes.
		running = true;
		new Thread(this).start();
	}

	public void exitApp() {
		running = false;
		SoundEffects.stopAll();
		midlet.notifyDestroyed();
	}

	public void stop() {
		running = false;
	}

	public void pause() {
		synchronized (this) {
			current().interrupt();
		}
	}

	public void resume() {
		synchronized (this) {
			current().resume();
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				synchronized (this) {
					current().tick();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// With tickDelay 100, a pass of 30 ms sleeps 70; a pass of 120 ms gives -20, so it
			// sleeps 1 ms and the rate drops.
			long wait = tickDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			drawer.setGraphics(g);
			try {
				current().paint(drawer);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (this) {
			current().keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (this) {
			current().keyReleased();
		}
	}

	protected void showNotify() {
		current().show();
	}

	protected void hideNotify() {
		// Hiding the canvas is handled like a MIDlet pause.
		pause();
	}
}
