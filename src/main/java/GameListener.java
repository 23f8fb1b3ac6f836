/**
 * A screen of the game: GameScreen (menus) and GameBoard (a round). Dice drives the current one
 * through these calls, and NetworkClient hands it the link's events.
 */
public interface GameListener {

	// entering the screen
	void enterScreen();

	// the canvas is shown again
	void show();

	// the canvas is hidden or the MIDlet paused
	void interrupt();

	// the MIDlet resumes
	void resume();

	void tick();

	void paint(SpriteDrawer drawer);

	void keyPressed(int keyCode);

	void keyReleased();

	/**
	 * The link's events: 0 waiting for an opponent, 1 and 5 back to the Host/Join menu, 2 the link
	 * was lost, 3 connected, 4 a message from the other phone (data).
	 */
	void notifyState(int state, byte[] data);
}
