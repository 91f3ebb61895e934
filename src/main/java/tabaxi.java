/*
 * Starts the game once: the first startApp builds GameScreen, shows it and starts a thread whose
 * run calls runLoop, so the loop runs apart from the handset's event thread. The tests reach the
 * running screen through instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows GameScreen and runs its loop on a thread of its own.
 */
public class tabaxi extends MIDlet implements Runnable {

	public static tabaxi instance;
	
	public GameScreen screen;
	
	public tabaxi(){
		instance = this;
	}
	
	public final void startApp(){
		// The handset calls startApp again after a pause. The game and its loop start once.
		if (this.screen == null) {
			this.screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(this.screen);
			new Thread(this).start();
		}
	}
	
	public final void run(){
		this.screen.runLoop();
	}
	
	/**
	 * Nothing is done here, so the loop thread is not stopped by a pause.
	 */
	public final void pauseApp(){
	}
	
	public final void destroyApp(boolean unconditional){
		notifyDestroyed();
	}
}
