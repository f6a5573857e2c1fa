package app.pet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless device (240x320), and
 * drives it through the canvas's keys, as a player does.
 */
public abstract class GameHarness {
	protected static GameUtil canvas;
	/** The messages MicroEmulator reports, e.g. platformRequest URLs. */
	protected static final Vector messages = new Vector();
	/** The direction keys by direction: 0 down, 1 right, 2 up, 3 left. */
	protected static final int[] DIR_KEYS = { -2, -4, -1, -3 };
	/** The frames the host has painted: the game loop paints once a tick, after the tick's update. */
	private static volatile int painted;
	/** The last painted frame before which the game had taken every pressed key. */
	private static volatile int keysTaken;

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
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			painted++;
			if (pressedKey() == 0) {
				keysTaken = painted;
			}
		});
	}

	protected interface Condition {
		boolean holds();
	}

	protected static void waitUntil(String what, Condition condition) {
		waitUntil(what, condition, 10000);
	}

	/** waitUntil with its own time limit, for what takes longer than 10 s. */
	protected static void waitUntil(String what, Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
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

	/** Waits until the game loop has run n more ticks, each painted after its update. */
	protected static void ticks(int n) {
		int from = painted;
		waitUntil(n + " ticks", () -> painted - from >= n, 10000 + 1000L * n);
	}

	/** The key pressed and not yet taken by the game loop, 0 for none. */
	private static int pressedKey() {
		try {
			return ((Integer) field(canvas, "pressedKey")).intValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits for the first frame painted after the game loop took the key just pressed. */
	private static void taken() {
		int from = painted;
		waitUntil("the game takes the key", () -> keysTaken > from);
	}

	/**
	 * Presses and releases a key once the game takes keys again, then waits for the tick that
	 * handled it and the next one, which opens a screen the key asked for.
	 */
	protected static void press(int key) {
		waitUntil("the game takes keys", () -> canvas.commandCooldown == 0);
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		taken();
		ticks(1);
	}

	/** Holds a key down for n ticks, as a player holding a direction. */
	protected static void hold(int key, int n) {
		waitUntil("the game takes keys", () -> canvas.commandCooldown == 0);
		canvas.keyPressed(key);
		taken();
		ticks(n - 1);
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

	/** The billing stand-in answers unpaid again after every test, and nothing stays bought. */
	@After
	public void unpaid() throws Exception {
		setPaid(false);
		java.util.Arrays.fill(canvas.purchases, 0);
	}

	/** Holds the key until the condition holds; the latched key and the stride carry him on a little. */
	protected static void holdUntil(int key, String what, Condition reached) {
		waitUntil("the game takes keys", () -> canvas.commandCooldown == 0);
		canvas.keyPressed(key);
		try {
			waitUntil(what, reached);
		} finally {
			canvas.keyReleased(key);
		}
		ticks(4);
	}

	/** From the town's start: east to the gate, through it to the field's west entry. */
	protected static void toField() {
		holdUntil(-4, "the player gets there", () -> world().player.state[0] >= 18);
		hold(-1, 20);
		waitUntil("the field", () -> world().mapId == 1);
		settle();
	}

	/** Holds key until the player stops: a unit or a wall is in the way. */
	protected static void walkInto(int key) {
		GameContext w = world();
		int[] last = { -1, 0 };
		holdUntil(key, "the player stops", () -> {
			ticks(1);
			int now = w.player.attributes[0] << 16 | w.player.attributes[1];
			last[1] = now == last[0] ? last[1] + 1 : 0;
			last[0] = now;
			return last[1] >= 3;
		});
	}

	/** Opens the menu from the map and moves to that tab the short way round the ring. */
	protected static void openTab(int tab) {
		press(-6);
		for (int i = 0; i < (tab <= 4 ? tab : 9 - tab); i++) {
			press(tab <= 4 ? -4 : -3);
		}
		org.junit.Assert.assertEquals(tab + 6, world().accessState(0, 0, false));
	}

	/** The screen on top of the menu's screen stack, or null. */
	protected static Object topScreen() {
		Vector screens = world().screens;
		return screens.size() == 0 ? null : screens.lastElement();
	}

	/** The map unit with id (state[13]); the pet is left out. */
	protected static Unit unit(int id) {
		return unitWith(13, id);
	}

	/** The map unit whose state[slot] is value (13 its id, 8 its script); the pet is left out. */
	protected static Unit unitWith(int slot, int value) {
		Vector units = world().units;
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u != world().companion && u.state[slot] == value) {
				return u;
			}
		}
		throw new AssertionError("no unit with state[" + slot + "] = " + value);
	}

	/** A private field of o, read by reflection. */
	protected static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The wrapped lines of the message box. */
	protected static String[] lines() {
		try {
			return (String[]) field(world().dialogManager, "lines");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** The text of the message box that waits for the player ("" when none). */
	protected static String dialogText() {
		if (!dialogOpen()) {
			return "";
		}
		String[] lines = lines();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	/** The screen as the canvas paints it now, RGB by row. */
	protected static int[] screen() {
		Image image = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[GameUtil.screenWidth * GameUtil.screenHeight];
		image.getRGB(rgb, 0, GameUtil.screenWidth, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		return rgb;
	}

	/** How many pixels of the rectangle have the colour. */
	protected static int pixels(int[] rgb, int x, int y, int w, int h, int colour) {
		int n = 0;
		for (int yy = Math.max(0, y); yy < Math.min(GameUtil.screenHeight, y + h); yy++) {
			for (int xx = Math.max(0, x); xx < Math.min(GameUtil.screenWidth, x + w); xx++) {
				if ((rgb[yy * GameUtil.screenWidth + xx] & 0xFFFFFF) == colour) {
					n++;
				}
			}
		}
		return n;
	}

	/** Pixels of an RGB colour on the whole painted screen. */
	protected static int pixels(int colour) {
		return pixels(screen(), 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, colour);
	}
}
