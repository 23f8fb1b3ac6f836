import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: the phone loads this MIDlet, which creates the game's canvas and sets it going.
public final class GameMIDlet extends MIDlet {

	private Dice dice;

	protected void startApp() {
		if (dice == null) {
			dice = new Dice(this);
			Display.getDisplay(this).setCurrent(dice);
			dice.start();
		} else {
			dice.resume();
		}
	}

	protected void pauseApp() {
		dice.pause();
	}

	protected void destroyApp(boolean unconditional) {
		dice.stop();
	}
}
