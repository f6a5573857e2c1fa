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

	/** Presses and releases a key once the game takes keys again, then lets the game handle it. */
	protected static void press(int key) {
		waitUntil("the game takes keys", () -> canvas.inputCooldown == 0);
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		ticks(2);
	}

	/** Holds a key down for n ticks, as a player holding a direction. */
	protected static void hold(int key, int n) {
		waitUntil("the game takes keys", () -> canvas.inputCooldown == 0);
		canvas.keyPressed(key);
		ticks(n);
		canvas.keyReleased(key);
		ticks(2);
	}

	protected static GameContext world() {
		return canvas.world;
	}

	/** Whether a message box waits for the player. */
	protected static boolean dialogOpen() {
		return world().dialogManager != null && world().dialogManager.active;
	}

	/** Answers every message with fire until no script runs and the map is back in control. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 30000;
		while (world().accessState(0, 0, false) != 0 || world().scriptQueue.size() > 0 || dialogOpen()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the scripts did not end");
			}
			if (dialogOpen()) {
				press(-5);
			}
			ticks(1);
		}
	}

	/**
	 * Starts a new game as a player does: the title's new game, or in a game the system tab's
	 * new game (menu, left to the system tab, down, new game), then lets the intro play out.
	 */
	protected static void newGame() {
		waitUntil("the canvas is shown", () -> MainMIDlet.instance != null && canvas.isShown());
		GameContext old = canvas.world;
		if (GameUtil.state == GameUtil.SCENE_TITLE) {
			while (canvas.menuIndex != 1) {
				press(-2);
			}
			press(-5);
		} else {
			press(-6);
			press(-3);
			press(-2);
			press(-2);
			press(-5);
		}
		waitUntil("a new world", () -> canvas.world != null && canvas.world != old && GameUtil.state == GameUtil.SCENE_GAME);
		settle();
	}

	/** Sets the answer of the billing stand-in (unpaid unless a test says otherwise). */
	protected static void setPaid(boolean paid) throws Exception {
		java.lang.reflect.Field answer = unnamed.Purchase.class.getDeclaredField("paid");
		answer.setAccessible(true);
		answer.setBoolean(null, paid);
	}
}
