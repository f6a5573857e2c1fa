package app.pet;

import java.util.Vector;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless device (240x320), and
 * drives it through the canvas's keys, as a player does.
 */
public abstract class GameHarness {
	protected static GameUtil canvas;
	/** The messages MicroEmulator reports, e.g. platformRequest URLs. */
	protected static final Vector messages = new Vector();

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (canvas != null) {
			return;
		}
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		Headless.main(new String[] { "--appclassloader", "system", "--device",
				"org/microemu/device/large/device.xml", "app.pet.MainMIDlet" });
		waitUntil("the canvas has loaded its data", () -> GameUtil.instance != null && GameUtil.instance.texts != null);
		canvas = GameUtil.instance;
	}

	protected interface Condition {
		boolean holds();
	}

	protected static void waitUntil(String what, Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			sleep(10);
		}
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits n ticks of the game loop. */
	protected static void ticks(int n) {
		sleep(n * GameUtil.TICK + 20);
	}

	/** Presses and releases a key, then lets the game handle it. */
	protected static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		ticks(2);
	}
}
